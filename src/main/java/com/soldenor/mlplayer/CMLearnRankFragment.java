/*
 * Shows a paged ranking list, either per person or per department, whose rows live in a
 * CMLearnRankList owned by this fragment. The three values passed to newInstance are read back in
 * onCreate. onActivityCreated wires an XListView to the inner adapter, which is the row source,
 * the pull-to-refresh and load-more listener, and the click listener. Each request to the list
 * ends in OnUpdateDataFinish, which stops the list's spinners, redraws the rows and switches
 * between the empty view and the ranking header. A flag of "person" selects personal requests and
 * rows; any other flag selects department requests scoped by mOrgId, which a tap on a department
 * row with children changes before reloading.
 */
package com.soldenor.mlplayer;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvoza.app.elearning.R;
import com.soldenor.mlplayer.business.CMLearnRankList;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TLearnRankItem;

import java.lang.ref.WeakReference;

import me.maxwin.view.XListView;

/**
 * Registers itself as the CMLearnRankList listener, so every load result arrives in
 * OnUpdateDataFinish on this instance.
 */
public class CMLearnRankFragment extends BaseFragment implements IMCommon.IMUpdateDataListener {
    /**
     * Bundle keys shared by newInstance, which writes them, and onCreate, which reads them.
     */
    private static final String ARGS_TITLE = "ARGS_TITLE";
    private static final String ARGS_ID = "ARGS_ID";
    private static final String ARGS_FLAG = "ARGS_FLAG";

    private String mTitle = null;
    private String mID = null;
    private String mFlag = null;
    /**
     * Starts empty, so the first department refresh passes "" to GetDepartmentList until a
     * department row is tapped.
     */
    private String mOrgId = "";
    /**
     * Created lazily in onActivityCreated and kept when the view is rebuilt, so rows already
     * loaded stay on screen.
     */
    private CMLearnRankList cmLearnList;

    XListView mlistView = null;
    MyAdapter mAdapter = null;

    LinearLayout titlelayout;
    TextView rankname;

    /**
     * Creates a new instance of this fragment.
     *
     * @param title title shown in the title bar
     * @param id    rank id
     * @param flag  "person" for the personal ranking, otherwise the department ranking
     * @return A new instance of fragment CMLearnRankFragment.
     */
    public static CMLearnRankFragment newInstance(String title, String id, String flag) {
        // The values go into the arguments bundle rather than fields, because the framework
        // restores arguments when it re-creates the fragment through the empty constructor.
        CMLearnRankFragment f = new CMLearnRankFragment();
        Bundle args = new Bundle();
        args.putString(ARGS_TITLE, title);
        args.putString(ARGS_ID, id);
        args.putString(ARGS_FLAG, flag);
        f.setArguments(args);
        return f;
    }

    public CMLearnRankFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTitle = getArguments().getString(ARGS_TITLE);
        mID = getArguments().getString(ARGS_ID);
        // The two-argument getString returns "" when the key is absent or holds null, so the
        // equals("person") checks below always have a non-null receiver.
        mFlag = getArguments().getString(ARGS_FLAG, "");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.ui_list_rank, container, false);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setLeftBack();
        setTitle(mTitle);
        // Starts hidden; OnUpdateDataFinish decides whether it shows once a result is in.
        emptyLayout = (LinearLayout)getView().findViewById(R.id.emptyLayout);
        emptyLayout.setVisibility(View.GONE);
        mlistView = (XListView) getView().findViewById(R.id.list);
        mAdapter = new MyAdapter(getActivity()); //建立一个MyAdapter的对象
        mlistView.setAdapter(mAdapter);
        // The same adapter takes row clicks and the pull and load-more gestures, so onRefresh and
        // onLoadMore reach the data list through it.
        mlistView.setOnItemClickListener(mAdapter);
        mlistView.setXListViewListener(mAdapter);
        mlistView.setPullRefreshEnable(true);
        mlistView.setPullLoadEnable(true);

        rankname = (TextView) getView().findViewById(R.id.rankname);
        titlelayout = (LinearLayout) getView().findViewById(R.id.titlelayout);

        if (cmLearnList == null) {
            cmLearnList = new CMLearnRankList();
        }
        // Re-registered on each view creation so callbacks reach this fragment even when the list
        // object was kept from an earlier view.
        cmLearnList.SetListener(this);
        // With no rows yet, showing the refresh header is how a load is asked for, the same call
        // the department click handler uses. post defers it until the list is attached, and the
        // null check covers a view that is gone by the time the runnable runs.
        if (mAdapter != null && mAdapter.getCount() == 0) {
            mlistView.post(new Runnable() {
                @Override
                public void run() {
                    if (mlistView != null) {
                        mlistView.showHeadViewForRefresh();
                    }
                }
            });
        }
    }

    /**
     * Only stores the id; it takes effect on the next onRefresh in department mode.
     */
    public void setOrgId(String mId) {
        this.mOrgId = mId;
    }

    @Override
    public void OnUpdateDataProgress(int nPercent) {

    }

    /**
     * The getView check skips all UI work when the result arrives after the view is destroyed.
     * Both stopLoadMore and stopRefresh are called because one callback ends either kind of
     * request.
     */
    @Override
    public void OnUpdateDataFinish(int Result) {
        if (getView() != null) {
            if (mlistView != null) {
                mlistView.setDividerHeight(1);
                mlistView.stopLoadMore();
                mlistView.stopRefresh();
            }
            mAdapter.notifyDataSetChanged();
            // No rows shows the empty view and hides the ranking header. Otherwise the header
            // label follows the flag, for example "person" selects the rankname string.
            if (mAdapter.getCount() == 0) {
                emptyLayout.setVisibility(View.VISIBLE);
                titlelayout.setVisibility(View.GONE);
            } else {
                emptyLayout.setVisibility(View.GONE);
                titlelayout.setVisibility(View.VISIBLE);
                if (mFlag.equals("person")) {
                    rankname.setText(getString(R.string.rankname));
                } else {
                    rankname.setText(getString(R.string.rankdepart));
                }
            }
            showCallbackMsg(Result);
        }
    }

    /**
     * Caches a row's child views in the row's tag, so findViewById runs only when a row is first
     * inflated.
     */
    public static class LearnRankViewHolder {
        TextView rank = null;
        LinearLayout personlayout = null;
        TextView rankname = null;
        TextView rankdepart = null;
        TextView departmentlayout = null;
        TextView rankcridet = null;
    }

    /**
     * Reads rows straight from the fragment's cmLearnList and keeps no copy, so
     * notifyDataSetChanged after each load is enough to show new data.
     */
    private class MyAdapter extends BaseAdapter implements XListView.IXListViewListener, AdapterView.OnItemClickListener {
        private WeakReference<Context> mWeakCxt = null;
        private LayoutInflater mInflater = null;
        Context mContext = null;

        public MyAdapter(Context context) {
            mContext = context;
            mWeakCxt = new WeakReference<Context>(context);
            mInflater = LayoutInflater.from(context);
        }


        @Override
        public int getCount() {
            // Reports 0 until the list exists, so the list view never asks for rows before
            // onActivityCreated.
            return cmLearnList == null ? 0 : cmLearnList.size();
        }


        @Override
        public Object getItem(int position) {
            // Called only for positions below getCount, so the list exists here.
            return cmLearnList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LearnRankViewHolder holder;
            // A recycled row reuses its cached holder; only a new row is inflated and has its
            // views looked up.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.li_learnrank_item, parent, false);
                holder = new LearnRankViewHolder();
                holder.rank = (TextView) convertView.findViewById(R.id.rank);

                holder.personlayout = (LinearLayout) convertView.findViewById(R.id.personlayout);
                holder.rankname = (TextView) convertView.findViewById(R.id.name);
                holder.rankdepart = (TextView) convertView.findViewById(R.id.department);

                holder.departmentlayout = (TextView) convertView.findViewById(R.id.departmentlayout);

                holder.rankcridet = (TextView) convertView.findViewById(R.id.cridet);

                convertView.setTag(holder);
            } else {
                holder = (LearnRankViewHolder) convertView.getTag();
            }

            final TLearnRankItem item = (TLearnRankItem) getItem(position);


            holder.rank.setText(item.GetRank());

            // Person rows show name and department; other rows hide that block and show the
            // department in the single text view.
            if (mFlag != null && mFlag.equals("person")) {
                holder.personlayout.setVisibility(View.VISIBLE);
                holder.departmentlayout.setVisibility(View.GONE);
                holder.rankname.setText(item.GetName());
                holder.rankdepart.setText(item.GetDepartment());
            } else {
                holder.personlayout.setVisibility(View.GONE);
                holder.departmentlayout.setVisibility(View.VISIBLE);
                holder.departmentlayout.setText(item.GetDepartment());
                // A department with no children is disabled and drawn dark. Disabling also stops a
                // click listener left by an earlier binding of a recycled row from firing.
                if (item.GetHaschildren() == 0) {
                    holder.departmentlayout.setEnabled(false);
                    holder.departmentlayout.setTextColor(getActivity().getResources().getColor(R.color.text_dark));
                } else {
                    holder.departmentlayout.setEnabled(true);
                    holder.departmentlayout.setTextColor(getActivity().getResources().getColor(R.color.theme_normal));
                    // Tapping a department with children makes its id the org id and starts a
                    // refresh, so the list reloads scoped to that department.
                    holder.departmentlayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            setOrgId(item.GetId());
                            mlistView.showHeadViewForRefresh();
                        }
                    });
                }
            }
            holder.rankcridet.setText(item.GetCredit());

            return convertView;
        }

        // 下拉刷新
        @Override
        public void onRefresh() {

            // Pull-to-refresh reloads from the first page: the personal ranking, or the department
            // ranking for the current mOrgId.
            if (mFlag.equals("person")) {
                cmLearnList.GetPersonList();
            } else {
                cmLearnList.GetDepartmentList(mOrgId);
            }
        }

        // 加载更多
        @Override
        public void onLoadMore() {
            // Asks the list for its next page; the rows appear through OnUpdateDataFinish.
            cmLearnList.RequestMore();
        }

        // 是否需要加载下一页
        @Override
        public boolean hasMore() {
            // The list view asks this to decide whether to offer loading another page; it is true
            // until the list reports its end.
            return !cmLearnList.IsEnd();
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        }
    }
}
