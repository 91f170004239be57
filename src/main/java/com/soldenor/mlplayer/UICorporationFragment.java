/*
 * Shows a schedule of activities fetched for one related id as a timeline list: a header row, then
 * a group row and a child row for each time slot, then a footer row. After the view is created,
 * the fragment starts a request through TActivityItem. OnRequestFinish converts each returned
 * entry into a ParseDataItem with parsed timestamps and display strings, and tracks the earliest
 * and latest time. It then calls initData and initViews on the UI thread. initData folds adjacent
 * entries that share a date-and-half-day label into one group row plus one child row, whose nested
 * list holds those entries; corpList is the adapter's own list, so it is rebuilt in place and
 * followed by notifyDataSetChanged.
 */
package com.soldenor.mlplayer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvoza.app.elearning.R;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TActivityItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Gets the activity request result through OnRequestFinish. The whole list is then rebuilt from
 * allList into corpList, and CorporationAdapter reads corpList by position.
 */
public class UICorporationFragment extends BaseFragment implements IMCommon.IMSimpleResultListener {

    private static final String TAG = "UICorporationFragment";

    /**
     * These view types are stored in CorporationResultVo.viewType and switched on by
     * CorporationAdapter.onCreateViewHolder; only these four values map to a layout and holder.
     */
    private static final int TYPE_HEADER = 1;

    private static final int TYPE_GROUP = 2;

    private static final int TYPE_CHILD = 3;

    private static final int TYPE_FOOTER = 4;

    /**
     * Outer timeline list, bound to adapter in findViews and fed from corpList.
     */
    RecyclerView rv_list;

    private TextView tv_time;

    /**
     * Created once in onActivityCreated. It issues GetActivityList, holds the returned entries
     * that OnRequestFinish reads back by index, and is cancelled in onDestroyView.
     */
    private TActivityItem cmActivityList;
    private String relatedId;
    /**
     * Flattened rows in display order: one header, then a group row and a child row per slot, then
     * one footer. The same instance is held by adapter, so it must be cleared and refilled, never
     * replaced.
     */
    private List<CorporationResultVo> corpList;  //日期和活动
    private CorporationAdapter adapter;  //适配器

    /**
     * Stays null until the first non-empty response; initData and initViews treat null or empty as
     * nothing to show.
     */
    private List<ParseDataItem> allList; //从接口返回解析得到的列表
    /**
     * Earliest and latest of every begin and end timestamp; meaningful only after OnRequestFinish
     * has filled allList.
     */
    private long minDateTime; //起始时间
    private long maxDateTime; //截止时间

    /**
     * Stores the id and title under "id" and "stitle", the same keys onActivityCreated reads back.
     */
    public static UICorporationFragment newInstance(String sId, String stitle) {
        UICorporationFragment f = new UICorporationFragment();
        Bundle bd = new Bundle();
        bd.putString("id", sId);
        bd.putString("stitle", stitle);
        f.setArguments(bd);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.ui_corporation, container, false);
        tv_time = (TextView) v.findViewById(R.id.mytextview);
        rv_list = (RecyclerView) v.findViewById(R.id.myviewlist);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Log.e(TAG, "onActivityCreated() Begin");

        setTitle(getArguments().getString("stitle"));
        setLeftBack();
        setRightNaviNone();

        // The four setup calls that follow must keep their order: init creates corpList and the
        // adapter that findViews attaches. At this point allList is still null, so initData only
        // clears corpList and initViews returns without setting the title.
        relatedId = getArguments().getString("id");

        //初始化赋值
        init();
        //绑定控件
        findViews();
        //数据
        initData();
        //控件处理
        initViews();

        // Built only when absent, so a second onActivityCreated on the same fragment reuses the
        // request object and its listener.
        if (cmActivityList == null) {
            cmActivityList = new TActivityItem();
            cmActivityList.SetListener(this);
        }

        if (getView() != null) {
            // Posted to the view so the request starts after this callback has returned. Its
            // result arrives later through OnRequestFinish, and the list stays empty until then.
            getView().post(new Runnable() {
                @Override
                public void run() {
                    //获取活动列表
                    cmActivityList.GetActivityList(relatedId);
                }
            });
        }

        Log.e(TAG, "onActivityCreated() End");
    }

    //初始化赋值
    protected void init() {
        Log.e(TAG, "init() Begin");
        // corpList is handed to the adapter by reference; every later rebuild mutates this same
        // list.
        corpList = new ArrayList<>();
        adapter = new CorporationAdapter(getActivity(), corpList);
    }

    //绑定控件
    protected void findViews() {
        Log.e(TAG, "findViews() Begin");
        //设置活动列表
        if (rv_list != null) {
            // The list does not take part in nested scrolling with a scrolling parent.
            rv_list.setNestedScrollingEnabled(false);
            rv_list.setLayoutManager(new LinearLayoutManager(getActivity()));
            rv_list.setAdapter(adapter);
            rv_list.setItemAnimator(new DefaultItemAnimator());
            rv_list.addItemDecoration(new ItemDividerLine());
        }
    }

    /*
     * description:  初始化测试用的假数据
    */
    protected void initDefaultData(){
        // Refills allList with twelve fixed entries of course, live and exam types. allList must
        // already exist. Only the raw fields are set here, not the timestamps and display texts
        // that OnRequestFinish derives.
        allList.clear();
        ParseDataItem p1 = new ParseDataItem();
        p1.itemId = "0001";
        p1.title = "新员工学习课程001";
        p1.begin = "2020-04-24T08:30:00";
        p1.end = "2020-04-27T17:00:00";
        p1.url = "";
        p1.type = "course";
        p1.status = 1;
        allList.add(p1);


        ParseDataItem p2 = new ParseDataItem();
        p2.itemId = "0002";
        p2.title = "直播001";
        p2.begin = "2020-04-28T09:00:00";
        p2.end = "2020-04-28T09:45:00";
        p2.url = "https://meeting.tencent.com/s/5pj5TvT6f792";
        p2.type = "live";
        p2.status = 0;
        allList.add(p2);


        ParseDataItem p3 = new ParseDataItem();
        p3.itemId = "0003";
        p3.title = "直播002";
        p3.begin = "2020-04-28T09:45:00";
        p3.end = "2020-04-28T10:30:00";
        p3.url = "https://meeting.tencent.com/s/5pj5TvT6f792";
        p3.type = "live";
        p3.status = 0;
        allList.add(p3);


        ParseDataItem p4 = new ParseDataItem();
        p4.itemId = "0004";
        p4.title = "直播003";
        p4.begin = "2020-04-28T10:45:00";
        p4.end = "2020-04-28T12:00:00";
        p4.url = "https://meeting.tencent.com/s/5pj5TvT6f792";
        p4.type = "live";
        p4.status = 0;
        allList.add(p4);


        ParseDataItem p5 = new ParseDataItem();
        p5.itemId = "0005";
        p5.title = "新员工考试001";
        p5.begin = "2020-04-28T14:00:00";
        p5.end = "2020-04-28T16:00:00";
        p5.url = "https://meeting.tencent.com/s/5pj5TvT6f792";
        p5.type = "exam";
        p5.status = 0;
        allList.add(p5);


        ParseDataItem p6 = new ParseDataItem();
        p6.itemId = "0006";
        p6.title = "新员工学习课程001";
        p6.begin = "2020-04-28T16:00:00";
        p6.end = "2020-04-28T16:30:00";
        p6.url = "";
        p6.type = "course";
        p6.status = 0;
        allList.add(p6);


        ParseDataItem p7 = new ParseDataItem();
        p7.itemId = "0007";
        p7.title = "新员工考试001";
        p7.begin = "2020-04-29T09:00:00";
        p7.end = "2020-04-29T09:30:00";
        p7.url = "";
        p7.type = "exam";
        p7.status = 0;
        allList.add(p7);

        ParseDataItem p8 = new ParseDataItem();
        p8.itemId = "0008";
        p8.title = "新员工考试001";
        p8.begin = "2020-04-29T09:30:00";
        p8.end = "2020-04-29T10:00:00";
        p8.url = "";
        p8.type = "exam";
        p8.status = 0;
        allList.add(p8);


        ParseDataItem p9 = new ParseDataItem();
        p9.itemId = "0009";
        p9.title = "新员工考试001";
        p9.begin = "2020-04-29T10:15:00";
        p9.end = "2020-04-29T10:45:00";
        p9.url = "";
        p9.type = "exam";
        p9.status = 0;
        allList.add(p9);

        ParseDataItem p10 = new ParseDataItem();
        p10.itemId = "0009";
        p10.title = "新员工考试001";
        p10.begin = "2020-04-29T10:45:00";
        p10.end = "2020-04-29T11:15:00";
        p10.url = "";
        p10.type = "exam";
        p10.status = 0;
        allList.add(p10);

        ParseDataItem p11 = new ParseDataItem();
        p11.itemId = "0010";
        p11.title = "新员工考试001";
        p11.begin = "2020-04-29T14:00:00";
        p11.end = "2020-04-29T14:30:00";
        p11.url = "";
        p11.type = "exam";
        p11.status = 0;
        allList.add(p11);

        ParseDataItem p12 = new ParseDataItem();
        p12.itemId = "0011";
        p12.title = "新员工考试001";
        p12.begin = "2020-04-29T14:30:00";
        p12.end = "2020-04-29T15:00:00";
        p12.url = "";
        p12.type = "exam";
        p12.status = 0;
        allList.add(p12);
    }

    //数据 初始化 创建
    protected void initData() {
        Log.e(TAG, "initData() Begin");

        // Clearing first makes every call rebuild the rows from scratch. If allList is null or
        // empty, corpList stays empty and the adapter is not notified.
        corpList.clear();
        //可用
        if (allList != null && allList.size() > 0) {

            //初始化 header
            CorporationResultVo headerVo = new CorporationResultVo();
            // Only one header is added, and it is always at position 0.
            headerVo.setViewType(TYPE_HEADER);
            corpList.add(headerVo);  //header 只加入一个

            // timeTemp holds the label of the group being built. An entry whose beginTimeText
            // equals it has already been placed in that group's child list.
            String timeTemp = null;
            //第一层循环
            for (int i = 0; i < allList.size(); i++) {
                // Entries are grouped only when they are adjacent in allList. The same label
                // reappearing after a different one starts a new group row.
                ParseDataItem parseItem = allList.get(i);

                //如果时间发生了改变
                if (!parseItem.beginTimeText.equals(timeTemp)) {
                    timeTemp = parseItem.beginTimeText;

                    //同一天, group 只显示开始时间，child 只显示 时间段
                    if (parseItem.beginText.equals(parseItem.endText)) {
                        // group 显示
                        CorporationResultVo vo = new CorporationResultVo();
                        // The first entry of the slot starts and ends on the same day, so the
                        // group row shows beginTimeText, such as M月d日（上午）, and the children show
                        // only clock ranges. The label is decided by this first entry alone; later
                        // entries join by start label whatever their end day.
                        vo.setViewType(TYPE_GROUP);
                        CorporationItem corpItem = new CorporationItem();
                        corpItem.id = parseItem.itemId;
                        corpItem.setContent(parseItem.beginTimeText);
                        vo.setItem(corpItem);
                        corpList.add(vo); //结果集追加数据  第一个

                        //child 显示
                        CorporationResultVo childVO = new CorporationResultVo();
                        childVO.setViewType(TYPE_CHILD);
                        CorporationItem childItem = new CorporationItem();
                        childItem.id = parseItem.itemId;
                        // getTime prints clock time only, so an entry running from 09:00 to 09:45
                        // shows 09:00—09:45 with no date.
                        childItem.setTime(getTime(parseItem.beginTimestamp) + "—" + getTime(parseItem.endTimestamp));
                        childItem.setContent(parseItem.title);
                        childItem.setStatus(parseItem.status);
                        childItem.setType(parseItem.type);
                        childItem.setUrl(parseItem.url);
                        //childItem 赋值完了，放列表
                        List<CorporationItem> tempList = new ArrayList<>();
                        tempList.add(childItem);

                        //第二层循环  -----放子项
                        for (int j = i + 1; j < allList.size(); j++) {

                            // Scans forward from i+1 and collects entries with the same label. On
                            // the first different label, i is set to j-1 so that the outer loop's
                            // i++ resumes exactly at j. Example: labels A,A,A,B,B. At i=0 the scan
                            // stops at j=3 and i becomes 2. The outer loop continues at 3 and
                            // builds group B from indices 3 and 4.
                            ParseDataItem parseItemTemp = allList.get(j);
                            //时间不同时结束子项，并从该下标继续第一层循环
                            if (!parseItem.beginTimeText.equals(parseItemTemp.beginTimeText)) {
                                i = j - 1;
                                break;
                            }


                            //为了添加到子项去
                            CorporationItem childItemTemp = new CorporationItem();
                            childItemTemp.id = parseItemTemp.itemId;
                            childItemTemp.setTime(getTime(parseItemTemp.beginTimestamp) + "—" + getTime(parseItemTemp.endTimestamp));
                            childItemTemp.setContent(parseItemTemp.title);
                            childItemTemp.setStatus(parseItemTemp.status);
                            childItemTemp.setType(parseItemTemp.type);
                            childItemTemp.setUrl(parseItemTemp.url);
                            tempList.add(childItemTemp);
                        }


                        // If the scan reached the end without a break, i was not advanced. The
                        // outer loop then revisits the collected entries but skips each one,
                        // because its label equals timeTemp.
                        childVO.setItemList(tempList); //把结果子项 加入到结果集
                        //childVo 赋值完了， 把上层的 设置到结果集
                        corpList.add(childVO); //结果集追加数据  第二个
                    } else {
                        // group 显示
                        CorporationResultVo vo = new CorporationResultVo();
                        // The first entry spans different days, so the group row shows the day
                        // span beginText—endText. Grouping still uses beginTimeText, and the child
                        // rows are built exactly as in the same-day branch.
                        vo.setViewType(TYPE_GROUP);
                        CorporationItem item = new CorporationItem();
                        item.id = parseItem.itemId;
                        item.setContent(parseItem.beginText + "—" + parseItem.endText); //显示时间从开始日期到结束日期
                        vo.setItem(item); //结果集 第一个
                        corpList.add(vo); //结果集追加数据   第一个

                        //child 显示
                        CorporationResultVo childVo = new CorporationResultVo();
                        childVo.setViewType(TYPE_CHILD);
                        CorporationItem childItem = new CorporationItem();
                        childItem.id = parseItem.itemId;
                        childItem.setTime(getTime(parseItem.beginTimestamp) + "—" + getTime(parseItem.endTimestamp));
                        childItem.setContent(parseItem.title);
                        childItem.setStatus(parseItem.status);
                        childItem.setType(parseItem.type);
                        childItem.setUrl(parseItem.url);
                        //childItem 赋值完了，放列表
                        List<CorporationItem> tempList = new ArrayList<>();
                        tempList.add(childItem);

                        //第二层循环  -----放子项
                        for (int j = i + 1; j < allList.size(); j++) {

                            // Same forward scan and index hand-off as in the same-day branch.
                            ParseDataItem parseItemTemp = allList.get(j);
                            //时间不同时结束子项，并从该下标继续第一层循环
                            if (!parseItem.beginTimeText.equals(parseItemTemp.beginTimeText)) {
                                i = j - 1;
                                break;
                            }


                            //为了添加到子项去
                            CorporationItem childItemTemp = new CorporationItem();
                            childItemTemp.id = parseItemTemp.itemId;
                            childItemTemp.setTime(getTime(parseItemTemp.beginTimestamp) + "—" + getTime(parseItemTemp.endTimestamp));
                            childItemTemp.setContent(parseItemTemp.title);
                            childItemTemp.setStatus(parseItemTemp.status);
                            childItemTemp.setType(parseItemTemp.type);
                            childItemTemp.setUrl(parseItemTemp.url);
                            tempList.add(childItemTemp);
                        }


                        childVo.setItemList(tempList); //把结果子项 加入到结果集
                        //childVo 赋值完了， 把上层的 设置到结果集
                        corpList.add(childVo); //结果集追加数据  第二个


                    }

                }

            }

            //初始化 Footer
            CorporationResultVo footerVo = new CorporationResultVo();
            // The footer is always last. CorporationAdapter relies on this fixed tail, treating
            // getItemCount()-2 as the last child row and getItemCount()-3 as the last group row.
            footerVo.setViewType(TYPE_FOOTER);
            corpList.add(footerVo);

            // One full refresh after the whole list is rebuilt; no data is passed because the
            // adapter reads corpList directly.
            adapter.notifyDataSetChanged();
        }

        Log.e(TAG, "initData() End");
    }

    //控件相关
    protected void initViews() {
        // Returns while there is no data, so the title keeps its layout text until a response has
        // been converted.
        if (allList == null || allList.isEmpty()) {
            return;
        }
        //标题时间显示
        String titleTimeText = "培训时间：" + getDateTime(minDateTime) + "至" + getDateTime(maxDateTime);

        // The title spans minDateTime to maxDateTime at day precision, in the form
        // 培训时间：yyyy年M月d日至yyyy年M月d日; clock times are dropped.
        if (tv_time != null) {
            tv_time.setText(titleTimeText);
        }
    }

    @Override
    public void OnRequestFinish(int Result) {
        Log.e(TAG, "OnRequestFinish() Begin");
        try {

            // A missing or empty result returns early and leaves the rows already shown untouched.
            if (cmActivityList == null || cmActivityList.GetItemCount() == 0) {
                return;
            }

            if (allList == null) {
                allList = new ArrayList<>();
            }

            // Cleared rather than reallocated, so each response replaces the previous entries.
            allList.clear();

            for (int i = 0; i < cmActivityList.GetItemCount(); i++) {
                // Each entry is copied out of cmActivityList into a fresh TActivityItem by index
                // before it is converted.
                TActivityItem item = new TActivityItem();
                cmActivityList.GetItem(i, item);

                ParseDataItem parseItem = new ParseDataItem();
                // replaceTime changes the T between date and time into a space, to match
                // getTimestamp's yyyy-MM-dd HH:mm:ss pattern. If parsing fails, getTimestamp
                // returns null, and unboxing that into the long field throws. The catch below
                // absorbs it, so for that response the UI is not refreshed and allList holds only
                // the entries before the failing one.
                parseItem.begin = replaceTime(item.GetBeginDate());
                parseItem.beginTimestamp = getTimestamp(parseItem.begin);
                // beginTimeText is the grouping key used by initData. beginText and endText decide
                // whether a group shows one label or a day span.
                parseItem.beginTimeText = getMonthDayTime(parseItem.beginTimestamp);
                parseItem.beginText = getMonthDay(parseItem.beginTimestamp);
                parseItem.end = replaceTime(item.GetEndDate());
                parseItem.endTimestamp = getTimestamp(parseItem.end);
                parseItem.endTimeText = getMonthDayTime(parseItem.endTimestamp);
                parseItem.endText = getMonthDay(parseItem.endTimestamp);
                parseItem.itemId = item.GetID();
                parseItem.status = item.GetStatus();
                parseItem.title = item.GetTitle();
                parseItem.type = item.GetFlag();
                parseItem.url = item.GetUrl();


                allList.add(parseItem);

                // The first entry seeds both bounds from its begin time, and every entry then
                // widens them with both its begin and its end. Example: entries 09:00–09:45 and
                // 08:30–17:00 on one day give a minimum of 08:30 and a maximum of 17:00.
                if (i == 0) {
                    minDateTime = parseItem.beginTimestamp;
                    maxDateTime = parseItem.beginTimestamp;
                }

                //顺便把最大时间和最小时间分别获取到---用来显示标题用
                if (minDateTime > parseItem.beginTimestamp) {
                    minDateTime = parseItem.beginTimestamp;
                }
                if (minDateTime > parseItem.endTimestamp) {
                    minDateTime = parseItem.endTimestamp;
                }
                if (maxDateTime < parseItem.beginTimestamp) {
                    maxDateTime = parseItem.beginTimestamp;
                }
                if (maxDateTime < parseItem.endTimestamp) {
                    maxDateTime = parseItem.endTimestamp;
                }
            }

            //控件处理
            getActivity().runOnUiThread(new Runnable() {
                // runOnUiThread makes the rebuild and the title update run on the UI thread,
                // whichever thread delivered this callback, because both touch the adapter and
                // views.
                @Override
                public void run() {
                    Log.e(TAG, "OnRequestFinish() run() Begin");
                    initData();
                    initViews();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.e(TAG, "OnRequestFinish() End");
    }

    /*
     * description:  转成大写后将字符串中的T替换成空格
    */
    private String replaceTime(String text){
        // Upper-casing first means a lower-case t separator is replaced too. Every T in the string
        // becomes a space, not only the separator, and a null text throws.
        return text.toUpperCase().replace("T"," ");
    }

    /*
     * description:  将字符串装换成时间戳
    */
    private Long getTimestamp(String text){
        // Returns null for null or empty text and for text that does not parse with yyyy-MM-dd
        // HH:mm:ss. Parsing uses the device's default time zone, and the formatters below use the
        // same zone, so displayed times round-trip.
        Long timereturn = null;
        if(text != null && text.length() != 0){
            SimpleDateFormat format =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                timereturn = format.parse(text).getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return timereturn;
    }

    /*
     * description:  将时间戳转换为 yyyy年M月d日
    */
    public String getDateTime(Long timestamp){
        // Format.format rejects null, so a null timestamp throws here and in the other formatters
        // below.
        SimpleDateFormat format =  new SimpleDateFormat("yyyy年M月d日");
        return format.format(timestamp);

    }
    /*
     * description:  将时间戳转换为 M月d日
    */
    public String getMonthDay(Long timestamp){
        SimpleDateFormat format =  new SimpleDateFormat("M月d日");
        return format.format(timestamp);

    }

    /*
     * description:  将时间戳转换为 M月d日（a）
    */
    public String getMonthDayTime(Long timestamp){
        SimpleDateFormat format =  new SimpleDateFormat("M月d日（a）");
        // The a field yields the locale's AM/PM marker, and upper-casing then replacing AM and PM
        // maps English markers to 上午 and 下午. So 09:00 and 14:00 on the same day give different
        // labels and fall into different groups in initData.
        return format.format(timestamp).toUpperCase().replace("AM","上午").replace("PM","下午");

    }

    /*
     * description:  将时间戳转换为 HH:mm
    */
    public String getTime(Long timestamp){
        // Uses the 24-hour clock, so 14:00 prints as 14:00, not 02:00.
        SimpleDateFormat format =  new SimpleDateFormat("HH:mm");
        return format.format(timestamp);

    }

    private int dpToPx(Context context, float dp) {
        // Scales by display density and truncates toward zero: 18dp gives 36 px at a density of
        // 2.0 and 27 px at 1.5.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the row list when the fragment is destroyed; the adapter still holds its own
        // reference.
        corpList = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the request held by cmActivityList when the view is torn down. The object itself
        // is kept, so a recreated view reuses it in onActivityCreated.
        if(cmActivityList!=null){
            cmActivityList.Cancel();
        }
    }

    /**
     * Draws one mSize-pixel line per visible child after the children are drawn. It reserves no
     * item offsets, so the line overlaps the next child's first pixel row. The paint is
     * transparent, so the rect is drawn but shows nothing.
     */
    private class ItemDividerLine extends RecyclerView.ItemDecoration {

        public static final int HORIZONTAL = LinearLayoutManager.HORIZONTAL;

        public static final int VERTICAL = LinearLayoutManager.VERTICAL;

        private int mOrientation = HORIZONTAL;

        private int mColor = Color.TRANSPARENT;

        private Paint mPaint;

        // divider的宽度（如果是水平画，则为高度）
        private int mSize = 1;

        /**
         * Orientation selects which draw method onDrawOver runs; the paint takes mColor once,
         * here.
         */
        public ItemDividerLine(int orientation) {
            mOrientation = orientation;
            mPaint = new Paint();
            mPaint.setColor(mColor);
        }

        /**
         * Defaults to VERTICAL, the orientation of the LinearLayoutManager used by both lists.
         */
        public ItemDividerLine() {
            this(VERTICAL);
        }

        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
            super.onDrawOver(c, parent, state);
            // A VERTICAL list stacks children top to bottom, so the separators between them are
            // horizontal lines drawn by drawHorizontal.
            if (mOrientation == VERTICAL) {
                drawHorizontal(c, parent);
            } else {
                drawVertical(c, parent);
            }
        }

        protected void drawVertical(Canvas canvas, RecyclerView parent) {
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();

            final int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                // Each line starts at the child's right edge plus its right margin, is mSize wide,
                // and spans the parent's padded height.
                final int left = child.getRight() + params.rightMargin;
                final int right = left + mSize;
                canvas.drawRect(left, top, right, bottom, mPaint);
            }
        }

        protected void drawHorizontal(Canvas canvas, RecyclerView parent) {
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                // Each line starts just below the child's bottom margin, is mSize tall, and spans
                // the padded width. For example, a child with bottom 120 and margin 0 gets a rect
                // from y 120 to 121.
                final int top = child.getBottom() + params.bottomMargin;
                final int bottom = top + mSize;
                canvas.drawRect(left, top, right, bottom, mPaint);
            }
        }
    }

    /*
     * description:  列表项点击事件
    */
    public interface OnRecyclerViewItemClickListener {
        void onItemClick(int position);
    }

    /**
     * 功能：构成这个页面中的基本数据结果
     */
    private class CorporationItem {
        /**
         * content is a group label or an entry title, and time is the HH:mm—HH:mm text used only
         * by entries in a child row. A status of 0 blocks the click action, type picks what a
         * click opens, and url is used only for live entries.
         */
        private String id; //id
        private String content; //主要内容
        private String time; //时间
        private int status; //状态
        private String url; //webview地址
        private String type; //类型

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public String getTime() {
            return time;
        }

        public void setTime(String time) {
            this.time = time;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }
    }

    /**
     * 功能：构成这个页面中的基本数据结果
     */
    private class CorporationResultVo {
        /**
         * Header and footer rows use only viewType. Group rows use item, and child rows use
         * itemList, which initData always fills with at least one entry.
         */
        private int viewType;
        private List<CorporationItem> itemList;
        private CorporationItem item;

        public int getViewType() {
            return viewType;
        }

        public void setViewType(int viewType) {
            this.viewType = viewType;
        }

        public List<CorporationItem> getItemList() {
            return itemList;
        }

        public void setItemList(List<CorporationItem> itemList) {
            this.itemList = itemList;
        }

        public CorporationItem getItem() {
            return item;
        }

        public void setItem(CorporationItem item) {
            this.item = item;
        }
    }

    /***
     * 这个是 child 的 adapter
     *
     */
    private class CorporationItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private LayoutInflater mInflater;

        /**
         * Holds the entries of one child row. The list given to the constructor is used as is, so
         * it is the same list stored in that row's CorporationResultVo.
         */
        private List<CorporationItem> mDataList;

        private Context mContext;

        public CorporationItemAdapter(Context context, List<CorporationItem> dataList) {
            mContext = context;
            mDataList = dataList;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemCount() {
            return mDataList.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            return super.getItemViewType(position);
        }

        public CorporationItem getItem(int position) {
            return mDataList.get(position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // Every row uses one layout, because getItemViewType returns the default single type.
            return new ViewHolderItem(mInflater.inflate(R.layout.ui_corporation_item, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            try {
                if (holder instanceof ViewHolderItem) {
                    ViewHolderItem item = (ViewHolderItem) holder;
                    // Final so that the click listener captures the entry bound at this position.
                    final CorporationItem vo = mDataList.get(position);
                    item.tv_time.setText(vo.getTime());
                    item.tv_title.setText(vo.getContent());

                    // A new listener is set on each bind, so a recycled row acts on the entry it
                    // currently shows.
                    item.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A status of 0 shows the tasknostart toast and stops; any other
                            // status goes on to the type check.
                            if(vo.status == 0){
                                Toast.makeText(getActivity(),R.string.tasknostart, Toast.LENGTH_SHORT).show();
                                return;
                            }
                            if ("exam".equals(vo.type)) {//考试
                                // For an exam, the exam data held in CMGlobal is cleared before
                                // the exam fragment is pushed for this entry's id.
                                CMGlobal.getInstance().mExamExeciseUIData.examitem = null;
                                CMGlobal.getInstance().mExamExeciseUIData.examelist = null;
                                CMSurveyMedelFragment mf = CMSurveyMedelFragment.newInstance( 1, 3, vo.id, null );
                                ((BaseActivity)getActivity()).PushFragmentToDetails(mf);

                            } else if ("course".equals(vo.type)) { //课程
                                // For a course, the browser data held in CMGlobal is cleared
                                // before the course info fragment is pushed for this entry's id.
                                CMGlobal.getInstance().mBrowserUIData.browser = null;
                                CMGlobal.getInstance().mBrowserUIData.item = null;
                                CMCourseInfoFragment ui = CMCourseInfoFragment.newInstance( -1, vo.id, 0 );
                                ((BaseActivity)getActivity()).PushFragmentToDetails(ui);

                            } else if ("live".equals(vo.type)) { //直播
                                // For a live entry, url is opened with ACTION_VIEW. Any other type
                                // value does nothing on tap.
                                Intent intent = new Intent();
                                intent.setData(Uri.parse(vo.url));
                                intent.setAction(Intent.ACTION_VIEW);
                                startActivity(intent);
                            }

                        }
                    });
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private class ViewHolderItem extends RecyclerView.ViewHolder {

            TextView tv_time;
            TextView tv_title;

            ViewHolderItem(View itemView) {
                super(itemView);
                tv_time = itemView.findViewById(R.id.ui_event_item_time);
                tv_title = itemView.findViewById(R.id.ui_event_item_title);
            }
        }

    }

    /**
     * 这个是 外层列表的 adapter
     *
    */
    private class CorporationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private LayoutInflater mInflater;

        private List<CorporationResultVo> mDataList;

        private Context mContext;

        public CorporationAdapter(Context context, List<CorporationResultVo> dataList) {
            mContext = context;
            mDataList = dataList;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemCount() {
            return mDataList.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // The row type comes straight from the viewType that initData set on each row.
            return mDataList.get(position).getViewType();
        }

        public CorporationResultVo getItem(int position) {
            return mDataList.get(position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            // Each of the four TYPE_ constants maps to its own layout and holder.
            switch (viewType) {
                case TYPE_HEADER:
                    holder = new ViewHolderHeader(mInflater.inflate(R.layout.ui_corporation_item_header, parent, false));
                    break;
                case TYPE_GROUP:
                    holder = new ViewHolderGroup(mInflater.inflate(R.layout.ui_corporation_item_group, parent, false));
                    break;
                case TYPE_CHILD:
                    holder = new ViewHolderChild(mInflater.inflate(R.layout.ui_corporation_item_child, parent, false));
                    break;
                case TYPE_FOOTER:
                    holder = new ViewHolderFooter(mInflater.inflate(R.layout.ui_corporation_item_footer, parent, false));
                    break;
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            try {
                if (holder instanceof ViewHolderHeader) {

                } else if (holder instanceof ViewHolderGroup) {
                    ViewHolderGroup item = (ViewHolderGroup) holder;
                    CorporationResultVo vo = mDataList.get(position);
                    item.tv_title.setText(vo.getItem().getContent());

                    // Every group row shows tv_line_max except the last one, which shows tv_line
                    // instead. The last group sits at getItemCount()-3 because its child row and
                    // the footer follow it. Example: three groups give 1+6+1=8 rows (header 0,
                    // groups 1, 3, 5, children 2, 4, 6, footer 7), so the last group is at 5.
                    item.tv_line_max.setVisibility(View.VISIBLE);
                    item.tv_line.setVisibility(View.INVISIBLE);
                    if( position == getItemCount()-3){ //group 倒一 ，是最后一个根组件 ， 最后两个 一个是 child footer
                        item.tv_line_max.setVisibility(View.INVISIBLE);
                        item.tv_line.setVisibility(View.VISIBLE);
                    }

                } else if (holder instanceof ViewHolderChild) {
                    final ViewHolderChild item = (ViewHolderChild) holder;
                    CorporationResultVo vo = mDataList.get(position);

                    // A new inner adapter and layout manager are built on every bind, so a
                    // recycled row always shows this position's itemList.
                    CorporationItemAdapter itemAdapter = new CorporationItemAdapter(mContext, vo.getItemList());
                    item.rv_list.setLayoutManager(new LinearLayoutManager(mContext));
                    item.rv_list.setAdapter(itemAdapter);
                    item.rv_list.setItemAnimator(new DefaultItemAnimator());
                    item.rv_list.addItemDecoration(new ItemDividerLine());

                    // With more than two entries, iv_right is replaced by iv_right_max.
                    if (mDataList.get(position).getItemList().size() > 2) {
                        item.iv_right.setVisibility(View.GONE);
                        item.iv_right_max.setVisibility(View.VISIBLE);
                    } else {
                        item.iv_right_max.setVisibility(View.GONE);
                        item.iv_right.setVisibility(View.VISIBLE);
                    }
                    itemAdapter.notifyDataSetChanged();
                    item.tv_line.setVisibility(View.VISIBLE);

                    // The connector line is sized after layout, once the nested list has its real
                    // height: the line becomes that height plus 18dp. Both posts compute the same
                    // value from the same views.
                    item.rv_list.post(new Runnable() {
                        @Override
                        public void run() {
                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) item.tv_line.getLayoutParams();
                            layoutParams.height = item.rv_list.getHeight() + dpToPx(mContext, 18.0f);
                            item.tv_line.setLayoutParams(layoutParams);
                        }
                    });

                    item.tv_line.post(new Runnable() {
                        @Override
                        public void run() {
                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) item.tv_line.getLayoutParams();
                            layoutParams.height = item.rv_list.getHeight() + dpToPx(mContext, 18.0f);
                            item.tv_line.setLayoutParams(layoutParams);
                        }
                    });

                    // The last child row sits at getItemCount()-2, just before the footer, and its
                    // connector line is hidden; in the eight-row example that is position 6.
                    if( position == getItemCount()-2){  //底部组件数量为两个， 最后一个底部组件的上一个，说明时间段最后要隐藏
                        item.tv_line.setVisibility(View.INVISIBLE);
                    }

                } else if (holder instanceof ViewHolderFooter) {

                }

            }

            catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * The header and footer holders show only their inflated layouts, and onBindViewHolder
         * sets nothing on them.
         */
        private class ViewHolderHeader extends RecyclerView.ViewHolder {//header

            ViewHolderHeader(View itemView) {
                super(itemView);

            }
        }

        /**
         * tv_line and tv_line_max are the two connector variants, toggled in onBindViewHolder
         * according to whether this is the last group.
         */
        private class ViewHolderGroup extends RecyclerView.ViewHolder {
            TextView tv_title;
            TextView tv_line;
            TextView tv_line_max;

            ViewHolderGroup(View itemView) {
                super(itemView);
                tv_title = itemView.findViewById(R.id.ui_event_item_group_title);
                tv_line = itemView.findViewById(R.id.ui_event_item_group_line);
                tv_line_max = itemView.findViewById(R.id.ui_event_item_group_line_max);
            }
        }

        /**
         * rv_list nests the entries of one time slot. tv_line is resized to follow its height, and
         * iv_right or iv_right_max is chosen by entry count.
         */
        private class ViewHolderChild extends RecyclerView.ViewHolder {
            RecyclerView rv_list;
            ImageView iv_right;
            ImageView iv_right_max;
            TextView tv_line;

            ViewHolderChild(View itemView) {
                super(itemView);

                rv_list = itemView.findViewById(R.id.ui_event_item_child_recycler_view);
                iv_right = itemView.findViewById(R.id.ui_event_item_child_right);
                iv_right_max = itemView.findViewById(R.id.ui_event_item_child_right_max);
                tv_line = itemView.findViewById(R.id.ui_event_item_child_line);
            }
        }

        private class ViewHolderFooter extends RecyclerView.ViewHolder {

            ViewHolderFooter(View itemView) {
                super(itemView);
            }
        }
    }


    /**
     * 功能：保存从接口数据解析得到的活动
     */
    private class ParseDataItem{
        /**
         * One converted entry. Every text field below begin and end is derived from beginTimestamp
         * and endTimestamp in OnRequestFinish, so they must be set together.
         */
        String itemId;      //id
        String title;       //主要内容
        String type;        //类型
        String begin;       //时间
        String end;         //时间
        long beginTimestamp;//开始时间的时间戳
        long endTimestamp;  //结束时间的时间戳
        /**
         * beginTimeText is the grouping key: the month and day plus 上午 or 下午.
         */
        String beginTimeText;//用于group显示  开始日期的显示
        String endTimeText;  //用于group显示  结束日期的显示
        /**
         * beginText and endText hold only M月d日; equal values mean the entry starts and ends on the
         * same day.
         */
        String beginText; //用于group显示    --同一天，只显示一个
        String endText;  //用于group显示     --同一天，只显示一个
        String url;         //url
        int status;         //状态

        @Override
        public String toString() {
            // Lists every field, including the derived texts, for logging.
            return "ParseDataItem{" +
                    "itemId='" + itemId + '\'' +
                    ", title='" + title + '\'' +
                    ", type='" + type + '\'' +
                    ", begin='" + begin + '\'' +
                    ", end='" + end + '\'' +
                    ", beginTimestamp=" + beginTimestamp +
                    ", endTimestamp=" + endTimestamp +
                    ", beginTimeText='" + beginTimeText + '\'' +
                    ", endTimeText='" + endTimeText + '\'' +
                    ", beginText='" + beginText + '\'' +
                    ", endText='" + endText + '\'' +
                    ", url='" + url + '\'' +
                    ", status=" + status +
                    '}';
        }
    }

}
