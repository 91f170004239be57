/*
 * Left-side menu that shows the user's avatar, name, credit, rank progress and a list of entries,
 * built from the top-level category at the index passed to newInstance. onCreate resolves that
 * category, and onActivityCreated registers with the CMMyInfo singleton, starts a data update and
 * finds the views. onResume and the update-finished callback both rebuild the list with loadList
 * and refresh the header with updateMyView. Each entry's type string picks an icon resource, and
 * that icon id is then the key for both click navigation and the count badge drawn by
 * MyCenterAdapter.
 */
package com.soldenor.mlplayer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorvoza.app.elearning.R;
import com.soldenor.mlplayer.business.CMCategory;
import com.soldenor.mlplayer.business.CMCategoryItem;
import com.soldenor.mlplayer.business.CMCourseDownload;
import com.soldenor.mlplayer.business.CMFavorites;
import com.soldenor.mlplayer.business.CMMyInfo;
import com.soldenor.mlplayer.business.CMUnDone;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TUnDoneItem;
import com.soldenor.mlplayer.hudong.CMChatList;
import com.soldenor.mlplayer.train.CMMyTrainListFragment;
import com.soldenor.mlplayer.train.CMSignListFragment;
import com.soldenor.mlplayer.ui.RoundImageView;
import com.soldenor.mlplayer.ui.WebImageCache;

/**
 * description: mainLayout左侧添加fragment, 显示菜单
 *
 */
public class MainMenuFragment extends BaseFragment implements IMCommon.IMUpdateDataListener {
    RoundImageView headImg = null;
    TextView textName = null;
    TextView rankTitle = null;
    ProgressBar rankBar = null;
    ProgressBar myRankBar = null;
    TextView rankBarText = null;
    /**
     * Shows the rank title from GetTitle; textcredit below shows the numeric credit.
     */
    TextView textCredit = null;
    ListView listView = null;
    TextView textcredit = null;

    /**
     * Assigned in onActivityCreated; loadList and the adapter both read counts from it.
     */
    CMMyInfo mInfo = null;

    /**
     * Category whose children become the menu entries; it is filled in place by GetTopItem in
     * onCreate.
     */
    private CMCategoryItem mItem = null;
    /**
     * Replaced with a new adapter on every loadList call.
     */
    private MyCenterAdapter mAdapter = null;
    private LinearLayout centerLayout = null;

    //根据不同index构造不同菜单列表结构
    public static MainMenuFragment newInstance(int index) {
        MainMenuFragment f = new MainMenuFragment();
        Bundle bd = new Bundle();
        // The index is stored in the arguments bundle so onCreate can read it back.
        bd.putInt("index", index);
        f.setArguments(bd);
        return f;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CMCategory pCat = CMCategory.GetInstance();
        mItem = new CMCategoryItem();
        // Fills mItem in place with the top-level category at the requested index.
        pCat.GetTopItem(getArguments().getInt("index"), mItem);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.ui_main_left_menu, container, false);
        return v;
    }

    @Override
    public void onDestroyView() {
        if (mInfo != null) {
            // Cancels the profile request that was started in onActivityCreated.
            mInfo.Cancel();
        }

        if (listView != null) {
            // Detaches the adapter and drops the list reference before the view hierarchy is
            // destroyed.
            listView.setAdapter(null);
            listView = null;
        }

        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mInfo = CMMyInfo.GetInstance();
        // The listener is registered before UpdateData so that completion reaches
        // OnUpdateDataFinish on this fragment.
        mInfo.SetListener(this, null);
        mInfo.UpdateData();

        textcredit = (TextView) this.getView().findViewById(R.id.textcredit);

        headImg = (RoundImageView) this.getView().findViewById(R.id.headimage);

        centerLayout = (LinearLayout) this.getView().findViewById(R.id.center_layout);
        // Tapping the header area opens the personal center screen in the details pane.
        centerLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                BaseFragment fragment = CMMyCenterNewFragment.newInstance();
                ((BaseActivity) getActivity()).PushFragmentToDetails(fragment);
            }
        });

        textName = (TextView) this.getView().findViewById(R.id.name);
        myRankBar = (ProgressBar) this.getView().findViewById(R.id.myprbar_a);
        rankBarText = (TextView) this.getView().findViewById(R.id.my_text_bar);
        textCredit = (TextView) this.getView().findViewById(R.id.credit);
        listView = (ListView) this.getView().findViewById(R.id.list);


    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the entries on each resume so that counts changed on other screens are picked
        // up.
        this.loadList();
        this.updateMyView();
    }

    public void updateUndo() {
        if (mAdapter != null) {
            // Redrawing makes each row read its badge count again from the singletons.
            mAdapter.notifyDataSetChanged();
        }
    }

    public void updateMyView() {
        // Until the profile has been fetched, the header keeps the defaults from the layout.
        if (CMMyInfo.GetInstance().isFetched()) {
            WebImageCache.getInstance().loadBitmap(headImg, mInfo.GetHeadimage(), R.drawable.image_defuserround_fg);
            textName.setText(mInfo.GetFullName());

            textcredit.setText(getString(R.string.credit_d) + " " + String.valueOf(mInfo.GetCredit()));

            // The bar spans the current rank band. With a minimum of 100, a next value of 300 and
            // a value of 250, the max is 200, the progress is 150 and the text reads "250/300".
            myRankBar.setMax(mInfo.GetNextvalue() - mInfo.GetCurrentminvalue());
            myRankBar.setProgress(mInfo.GetValue() - mInfo.GetCurrentminvalue());
            rankBarText.setText(String.valueOf(mInfo.GetValue()) + "/" + String.valueOf(mInfo.GetNextvalue()));
            textCredit.setText(mInfo.GetTitle());
            // Redraws the rows so their badges pick up the new profile counts.
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * description: 加载菜单各项item, 每个item图标，有无显示标记圆圈
     */
    private void loadList() {
        // A fresh adapter on each call means repeated calls never duplicate entries. It also
        // resets isEnter on every entry.
        mAdapter = new MyCenterAdapter(getActivity(), 0);
        if (mItem == null) {
            return;
        }
        int count = mItem.ChildItemCount();
        for (int i = 0; i < count; i++) {
            CMMyCenterItem item = new CMMyCenterItem();
            CMCategoryItem pItem = new CMCategoryItem();
            // Children that GetChildItem cannot fill are skipped.
            if (mItem.GetChildItem(i, pItem)) {
                item.title = pItem.GetTitle();
                String type = pItem.GetType();
                // Types are matched by substring in this order, and the first match wins; for
                // example, a type containing both "mytrain" and "exam" gets the train icon. A type
                // that matches nothing is still added, with icon 0 and an empty value.
                if (type.contains("postscourses")) {
                    item.icon = R.drawable.left_menu_workcouser;
                    item.value = String.valueOf(mInfo.GetPositionCourseCount());
                } else if (type.contains("learnrecord")) {
                    item.icon = R.drawable.left_menu_recent;
                    item.value = String.valueOf(mInfo.GetStudyrecord());
                } else if (type.contains("mysignin")) {
                    item.icon = R.drawable.left_menu_mysignin;
                    // "0" is non-empty, so the badge logic still runs for this entry; the real
                    // count comes from CMUnDone in getView.
                    item.value = "0";
                } else if (type.contains("mytrain")) {
                    item.icon = R.drawable.left_menu_train;
                    item.value = "";
                } else if (type.contains("myqa")) {
                    item.icon = R.drawable.left_menu_myqa;
                    item.value = "";
                } else if (type.contains("download")) {
                    item.icon = R.drawable.left_menu_download;
                    item.value = String.valueOf(CMCourseDownload.GetInstance().GetItemCount());
                } else if (type.contains("collect")) {
                    item.icon = R.drawable.left_menu_favorite;
                    item.value = "";
                } else if (type.contains("exam")) {
                    item.icon = R.drawable.left_menu_myexam;
                    item.value = String.valueOf(mInfo.GetUndoExam());
                } else if (type.contains("setting")) {
                    item.icon = R.drawable.left_menu_setting;
                    item.value = "";
                } else if (type.contains("feedback")) {
                    item.icon = R.drawable.left_menu_myfeedback;
                    item.value = "";
                }
                mAdapter.add(item);
            }
        }
        if (listView != null && mAdapter != null) {
            listView.setAdapter(mAdapter);
        }
        // Clicks are routed through mClicklistener, which dispatches on the entry's icon id.
        listView.setOnItemClickListener(mClicklistener);
    }

    /**
     * description: 设置item 点击事件，不同icon对应不同操作
     */
    private AdapterView.OnItemClickListener mClicklistener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            CMMyCenterItem item = (CMMyCenterItem) listView.getAdapter().getItem(position);
            if (item != null) {
                // Each branch pushes a screen into the details pane, using the entry's title as
                // the screen title.
                if (item.icon == R.drawable.left_menu_workcouser) {//岗位课程
                    BaseFragment fragment = CMBrowserNewFragment.newInstance(-2, item.title, true);
                    ((BaseActivity) getActivity()).PushFragmentToDetails(fragment);
                } else if (item.icon == R.drawable.left_menu_recent) {//最近学习
                    BaseFragment fragment = CMRecentContentFragment.newInstance(item.title);
                    ((BaseActivity) getActivity()).PushFragmentToDetails(fragment);
                } else if (item.icon == R.drawable.left_menu_mysignin) {//签到
                    Bundle bd = new Bundle();
                    bd.putString("title", item.title);
                    BaseFragment fragment = CMSignListFragment.newInstance(bd);
                    // Marks sign-in as visited, which hides its badge until loadList builds new
                    // entries, for example on the next resume.
                    item.isEnter = true;
                    ((BaseActivity) getActivity()).PushFragmentToDetails(fragment);
                } else if (item.icon == R.drawable.left_menu_train) { //我的培训
                    BaseFragment fragment = CMMyTrainListFragment.newInstance(item.title);
                    ((BaseActivity) getActivity()).PushFragmentToDetails(fragment);
                } else if (item.icon == R.drawable.left_menu_myqa) {  //我的问答
                    BaseFragment fragment = CMQAListFragment.newInstance(CMQAListFragment.TYPE_MY, null, item.title);
                    ((BaseActivity) getActivity()).PushFragmentToDetails(fragment);
                } else if (item.icon == R.drawable.left_menu_download) { //我的下载
                    Bundle bd = new Bundle();
                    bd.putString("title", item.title);
                    BaseFragment fragment = CMCourseDownloadFragment.newInstance(bd);
                    ((BaseActivity) getActivity()).PushFragmentToDetails(fragment);
                } else if (item.icon == R.drawable.left_menu_favorite) { //我的收藏
                    BaseFragment fragment = CMFavoriteFragment.newInstance(item.title);
                    ((BaseActivity) getActivity()).PushFragmentToDetails(fragment);
                } else if (item.icon == R.drawable.left_menu_myexam) { //我的考试
                    Bundle bd = new Bundle();
                    bd.putString("title", item.title);
                    BaseFragment fragment = CMExamCenterFragment.newInstance(-10, bd);
                    ((BaseActivity) getActivity()).PushFragmentToDetails(fragment);
                } else if (item.icon == R.drawable.left_menu_setting) { //设置
                    Bundle bd = new Bundle();
                    bd.putString("title", item.title);
                    BaseFragment fragment = CMSettingFragment.newInstance(bd);
                    ((BaseActivity) getActivity()).PushFragmentToDetails(fragment);
                } else if (item.icon == R.drawable.left_menu_myfeedback) {  //我的反馈
                    Bundle bd = new Bundle();
                    bd.putString("title", item.title);
                    BaseFragment fragment = CMFeedbackFragment.newInstance(bd);
                    ((BaseActivity) getActivity()).PushFragmentToDetails(fragment);
                }
                // Redraws the rows so the sign-in badge disappears right after the tap.
                mAdapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    public void OnUpdateDataProgress(int nPercent) {

    }

    @Override
    public void OnUpdateDataFinish(int Result) {
        // A late callback after the view has been destroyed is ignored.
        if (getView() == null) {
            return;
        }
        if (Result == 0) {
            // Passes the new avatar to the chat list before the menu is rebuilt.
            CMChatList.getInstance().updateMeIcon(mInfo.GetHeadimage());
            //更新加载列表
            loadList();
            updateMyView();
        }
    }

    /**
     * One menu entry. The icon resource id also identifies the kind of entry, value decides
     * whether a badge may appear, and isEnter records a sign-in tap.
     */
    public static class CMMyCenterItem {
        String title = "";
        int icon = 0;
        String value = "";
        boolean isEnter = false;

    }


    /**
     * Inner class, so it can read mInfo from the fragment when computing badges.
     */
    public class MyCenterAdapter extends ArrayAdapter<CMMyCenterItem> {
        private LayoutInflater mInflater = null;

        public MyCenterAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
            mInflater = LayoutInflater.from(context);
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewApp app = null;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.li_main_head, null);
                app = new ViewApp();
                // The label view id comes from the com.emm.sdk R class; the other ids come from
                // the app's own R class.
                app.txt = (TextView) convertView.findViewById(com.emm.sdk.R.id.text);
                app.icon = (ImageView) convertView.findViewById(R.id.leftimage);
                app.value = (TextView) convertView.findViewById(R.id.value);
                app.right = (ImageView) convertView.findViewById(R.id.rightimage);

                convertView.setTag(app);
            } else {
                app = (ViewApp) convertView.getTag();
            }

            CMMyCenterItem pItem = getItem(position);
            if (pItem == null) {
                convertView = null;
            } else {
                // Passing a null URL means only the local icon resource is shown.
                WebImageCache.getInstance().loadBitmap(app.icon, null, pItem.icon);
                app.txt.setText(pItem.title);

                //设置item各项对应bubble标记圆圈数量
                if (!TextUtils.isEmpty(pItem.value) && (pItem.value.length() > 0)) {
                    app.value.setVisibility(View.VISIBLE);
                    if (pItem.icon == R.drawable.left_menu_workcouser) {
                        if (mInfo.GetPositionCourseCount() == 0) {
                            app.value.setVisibility(View.GONE);
                        } else {
                            app.value.setText(String.valueOf(mInfo.GetPositionCourseCount()));
                        }
                    } else if (pItem.icon == R.drawable.left_menu_recent) {
                        if (mInfo.GetStudyrecord() == 0) {
                            app.value.setVisibility(View.GONE);
                        } else {
                            app.value.setText(String.valueOf(mInfo.GetStudyrecord()));
                        }
                    } else if (pItem.icon == R.drawable.left_menu_mysignin) {
                        // Scans every undone item; the last one whose type contains "train_signin"
                        // sets the value. For example, an item count of 3 shows a badge of "3"
                        // until the entry is tapped. With no match, the value stays at its
                        // previous text, "0" at first.
                        int count = CMUnDone.GetInstance().size();
                        int i = 0;
                        while (i < count) {
                            TUnDoneItem und = CMUnDone.GetInstance().get(i);
                            if (und.GetType().contains("train_signin")) {
                                pItem.value = "" + und.GetItemCount();
                            }
                            ++i;
                        }
                        int c = Integer.parseInt(pItem.value);
                        if (c > 0 && !pItem.isEnter) {
                            app.value.setText(pItem.value);
                        } else {
                            app.value.setVisibility(View.GONE);
                        }
                    } else if (pItem.icon == R.drawable.left_menu_download) {
                        if (CMCourseDownload.GetInstance().GetItemCount() == 0) {
                            app.value.setVisibility(View.GONE);
                        } else {
                            app.value.setText(String.valueOf(CMCourseDownload.GetInstance().GetItemCount()));
                        }
                    } else if (pItem.icon == R.drawable.left_menu_favorite) {
                        if (CMFavorites.GetInstance().size() == 0) {
                            app.value.setVisibility(View.GONE);
                        } else {
                            app.value.setText(String.valueOf(CMFavorites.GetInstance().size()));
                        }
                    } else {
                        // Any other kind, including the exam entry whose value is non-empty, has
                        // its badge hidden.
                        app.value.setVisibility(View.GONE);
                    }

                } else {
                    app.value.setVisibility(View.GONE);
                }

            }
            return convertView;
        }

        class ViewApp {
            TextView txt;
            ImageView icon;
            TextView value;
            ImageView right;
        }
    }

    @Override
    public void selectFirstOfList() {
        super.selectFirstOfList();

        // When the list has rows, it first scrolls 30 pixels over 200 ms and then scrolls smoothly
        // back to the first position.
        if (listView != null && listView.getAdapter().getCount() > 0) {
            listView.smoothScrollBy(30, 200);
            listView.smoothScrollToPosition(0);
        }
    }

}
