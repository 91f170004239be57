/*
 * Shows a pull-to-refresh list of training rank rows for the ID passed in the fragment arguments.
 * onActivityCreated binds the header and list views, attaches MyAdapter as the list's adapter and
 * its refresh/load-more listener, creates CMLearnDetailList once, and registers the fragment as
 * its update listener. Pull gestures call GetTrainRank(mID) or RequestMore on that list, and each
 * load ends in OnUpdateDataFinish. That method stops the list's indicators, redraws the rows and
 * switches between the empty layout and the column header. Tapping a row's course or exam count
 * pushes a CMLearnDetailsFragment for that row.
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
import com.soldenor.mlplayer.business.CMLearnDetailList;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TLearnDeatilItem;

import java.lang.ref.WeakReference;

import me.maxwin.view.XListView;

public class CMRankTrainFragment extends BaseFragment implements IMCommon.IMUpdateDataListener {
    /**
     * Bundle keys that newInstance writes and onCreate reads back, so the ID and flag survive
     * fragment re-creation.
     */
    private static final String ARGS_ID = "ARGS_ID";
    private static final String ARGS_FLAG = "ARGS_FLAG";

    private String mTitle = null;
    private String mID = null;
    private String mFlag = null;
    XListView mlistView = null;
    TextView title1;
    TextView title2;
    TextView title3;
    TextView title4;
    TextView title5;
    TextView title6;
    /**
     * Column header row, shown only once a load has returned at least one row.
     */
    LinearLayout titlelayout;
    MyAdapter mAdapter = null;
    /**
     * Data source shared by the adapter and the fragment; it is created only when null, so rows
     * already loaded are kept if the view is rebuilt.
     */
    private CMLearnDetailList cmDetailList;

    /**
     * Caches a row's eight TextViews in the view's tag, so a recycled row skips findViewById; this
     * screen hides text4 to text6.
     */
    public static class LearnRankViewHolder {
        TextView text1 = null;
        TextView text2 = null;
        TextView text3 = null;
        TextView text4 = null;
        TextView text5 = null;
        TextView text6 = null;
        TextView text7 = null;
        TextView text8 = null;
    }

    /**
     * Reads rows straight from cmDetailList and also serves as the XListView refresh/load-more
     * listener and item click listener, whose click handler does nothing.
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
            // Returns 0 while cmDetailList is null, because the adapter is attached to the list
            // before cmDetailList is created in onActivityCreated.
            return cmDetailList == null ? 0 : cmDetailList.size();
        }

        @Override
        public Object getItem(int position) {
            // Called only for positions below getCount, which is nonzero only once cmDetailList
            // exists.
            return cmDetailList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LearnRankViewHolder holder = null;
            // Inflates and caches views only for a new row; a recycled row reuses the holder
            // stored in its tag.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.li_learbdetail_item, parent, false);
                holder = new LearnRankViewHolder();
                holder.text1 = (TextView) convertView.findViewById(R.id.text1);
                holder.text2 = (TextView) convertView.findViewById(R.id.text2);
                holder.text3 = (TextView) convertView.findViewById(R.id.text3);
                holder.text4 = (TextView) convertView.findViewById(R.id.text4);
                holder.text5 = (TextView) convertView.findViewById(R.id.text5);
                holder.text6 = (TextView) convertView.findViewById(R.id.text6);
                holder.text7 = (TextView) convertView.findViewById(R.id.text7);
                holder.text8 = (TextView) convertView.findViewById(R.id.text8);
                convertView.setTag(holder);
            } else {
                holder = (LearnRankViewHolder) convertView.getTag();
            }
            final TLearnDeatilItem item = (TLearnDeatilItem) getItem(position);
            // Visibility is reset on every bind because a recycled row may carry any state; the
            // row shows title, manager, time, course count and exam count.
            holder.text4.setVisibility(View.GONE);
            holder.text5.setVisibility(View.GONE);
            holder.text6.setVisibility(View.GONE);
            holder.text7.setVisibility(View.VISIBLE);
            holder.text8.setVisibility(View.VISIBLE);

            holder.text1.setText(item.GetTitle());
            holder.text2.setText(item.GetManager());
            holder.text3.setText(item.GetPublicTime());
            holder.text7.setText(String.valueOf(item.GetCourseCount()));
            holder.text8.setText(String.valueOf(item.GetExamCount()));
            // A zero count disables the cell and uses the state_null colour, so its click listener
            // does not fire; for example, a course count of 3 gives an enabled,
            // static_item-coloured, clickable cell.
            holder.text7.setEnabled(item.GetCourseCount() > 0);
            holder.text7.setTextColor(item.GetCourseCount() > 0 ? getActivity().getResources().getColor(R.color.static_item) : getActivity().getResources().getColor(R.color.state_null));//文本颜色
            holder.text8.setEnabled(item.GetExamCount() > 0);
            holder.text8.setTextColor(item.GetExamCount() > 0 ? getActivity().getResources().getColor(R.color.static_item) : getActivity().getResources().getColor(R.color.state_null));

            // Listeners are set again on each bind so a recycled row captures its current item;
            // the cast requires the host activity to be a BaseActivity.
            holder.text7.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CMLearnDetailsFragment cdFragment = CMLearnDetailsFragment
                            .newInstance(mID, item.GetId(), "course");
                    ((BaseActivity) getActivity()).PushFragmentToDetails(cdFragment);
                }
            });

            // Same as the course cell, but opens the details with the "exam" type.
            holder.text8.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CMLearnDetailsFragment cdFragment = CMLearnDetailsFragment
                            .newInstance(mID, item.GetId(), "exam");
                    ((BaseActivity) getActivity()).PushFragmentToDetails(cdFragment);
                }
            });

            return convertView;
        }

        @Override
        public void onRefresh() {
            // Reloads the rank for mID; the result arrives through OnUpdateDataFinish.
            cmDetailList.GetTrainRank(mID);
        }

        @Override
        public void onLoadMore() {
            // Requests the next page; it is also reported through OnUpdateDataFinish.
            cmDetailList.RequestMore();
        }

        @Override
        public boolean hasMore() {
            // More pages are offered until the data list reports its end.
            return !cmDetailList.IsEnd();
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        }
    }

    public static CMRankTrainFragment newInstance(String id, String flag) {
        CMRankTrainFragment f = new CMRankTrainFragment();
        Bundle args = new Bundle();
        args.putString(ARGS_ID, id);
        args.putString(ARGS_FLAG, flag);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mID = getArguments().getString(ARGS_ID);
        // The flag defaults to an empty string when absent; the ID has no default.
        mFlag = getArguments().getString(ARGS_FLAG, "");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.ui_learndetail, container, false);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setLeftBack();
        setTitle(getString(R.string.my_train));

        // The empty layout stays hidden until the first load finishes, so it does not appear
        // before any data is asked for.
        emptyLayout = (LinearLayout) getView().findViewById(R.id.emptyLayout);
        emptyLayout.setVisibility(View.GONE);

        titlelayout = (LinearLayout) getView().findViewById(R.id.titlelayout);
        title1 = (TextView) getView().findViewById(R.id.title1);
        title2 = (TextView) getView().findViewById(R.id.title2);
        title3 = (TextView) getView().findViewById(R.id.title3);
        title4 = (TextView) getView().findViewById(R.id.title4);
        title5 = (TextView) getView().findViewById(R.id.title5);
        title6 = (TextView) getView().findViewById(R.id.title6);

        mlistView = (XListView) getView().findViewById(R.id.list);
        // The adapter is built anew with each view and wired as adapter, click listener and pull
        // listener.
        mAdapter = new MyAdapter(getActivity());
        mlistView.setAdapter(mAdapter);
        mlistView.setOnItemClickListener(mAdapter);
        mlistView.setXListViewListener(mAdapter);
        mlistView.setPullRefreshEnable(true);
        mlistView.setPullLoadEnable(true);

        if (null == cmDetailList) {
            cmDetailList = new CMLearnDetailList();
        }

        // Registered on every view creation so finish callbacks reach this fragment.
        cmDetailList.SetListener(this);
        // Only when no rows are loaded yet; the post defers the call until the list is attached,
        // and mlistView is checked again when it runs.
        if (null != mAdapter && 0 == mAdapter.getCount()) {
            mlistView.post(new Runnable() {
                @Override
                public void run() {
                    if (null != mlistView)
                        mlistView.showHeadViewForRefresh();
                }
            });
        }
    }

    @Override
    public void OnUpdateDataProgress(int nPercent) {

    }

    @Override
    public void OnUpdateDataFinish(int Result) {
        // Skips all view work if the callback arrives while the fragment has no view.
        if (this.getView() != null) {
            if (null != mlistView) {
                mlistView.setDividerHeight(1);
                mlistView.stopLoadMore();
                mlistView.stopRefresh();
            }
            mAdapter.notifyDataSetChanged();
            // An empty result shows the empty layout and hides the header; otherwise five column
            // titles are set and title6 is hidden, matching the five visible row cells.
            if (mAdapter.getCount() == 0) {
                emptyLayout.setVisibility(View.VISIBLE);
                titlelayout.setVisibility(View.GONE);
            } else {
                emptyLayout.setVisibility(View.GONE);
                titlelayout.setVisibility(View.VISIBLE);
                title1.setText(getString(R.string.traintitle));
                title2.setText(getString(R.string.trainmanager));
                title3.setText(getString(R.string.traintime));
                title4.setText(getString(R.string.staticcourse));
                title5.setText(getString(R.string.staticexam));
                title6.setVisibility(View.GONE);
            }
            showCallbackMsg(Result);
        }
    }
}
