/*
 * Shows the user's recently viewed content as a pull-to-refresh list. RecentContentAdapter both
 * draws the rows and owns the data flow: its first refresh creates CMRecentContent as
 * mContenthandler with itself as the listener, refresh calls Update, and load-more calls
 * RequestMore. Each load ends in OnUpdateDataFinish, which stops the list's indicators, redraws
 * the rows and shows a toast for error codes. onActivityCreated wires the list and posts a request
 * for the refresh header, tapping a row navigates through CMGlobal, and onDestroyView detaches the
 * list and cancels any pending request.
 */
package com.soldenor.mlplayer;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvoza.app.elearning.R;
import com.soldenor.mlplayer.business.CMContenthandler;
import com.soldenor.mlplayer.business.CMRecentContent;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TBrowserItem;

import me.maxwin.view.XListView;

public class CMRecentContentFragment extends BaseFragment {

    /**
     * The title is stored under "title" and read back in onActivityCreated to set the screen
     * title.
     */
    public static CMRecentContentFragment newInstance(String title) {
        CMRecentContentFragment f = new CMRecentContentFragment();
        Bundle b = new Bundle();
        b.putString("title", title);
        f.setArguments(b);
        return f;
    }

    /**
     * Caches a row's views in its tag so recycled rows skip findViewById.
     */
    static class ViewHolder {
        TextView titlename;
        TextView textdate;
        TextView texttime;
        ImageView rightimage;
    }

    static class ViewMore {
        public ProgressBar pbar;
        public TextView txt;
        public Button Btnmore;
    }

    /**
     * Created only when null, so the adapter, and through it the loaded items, outlive a destroyed
     * and recreated view.
     */
    private RecentContentAdapter mRecentContentAdapter = null;
    private XListView mlistView = null;
    /**
     * Null until the first LoadData; until then getCount returns 0 and hasMore returns false.
     */
    private CMContenthandler mContenthandler = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.ui_list, container, false);
        return v;
    }

    /**
     * Looks the item up through the list's own adapter with the raw click position, so any header
     * rows the list adds are handled by that adapter; a null item is ignored.
     */
    private AdapterView.OnItemClickListener mClicklistener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (mRecentContentAdapter != null) {
                final TBrowserItem item = (TBrowserItem) mlistView
                        .getAdapter().getItem(position);
                if (item != null) {
                    mRecentContentAdapter.SelectItem(item);
                }
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle extras = getArguments();
        // Without arguments the title is left unchanged.
        if (extras != null) {
            setTitle(extras.getString("title"));
        }
        setLeftBack();
        setRightNaviNone();
        if (mRecentContentAdapter == null) {
            mRecentContentAdapter = new RecentContentAdapter(getActivity());
        }
        mlistView = (XListView) getView().findViewById(R.id.list);
        mlistView.setAdapter(mRecentContentAdapter);
        mlistView.setOnItemClickListener(mClicklistener);
        mlistView.setPullLoadEnable(true);
        mlistView.setPullRefreshEnable(true);
        // The list shows the base fragment's empty layout whenever the adapter has no rows.
        mlistView.setEmptyView(getEmptyLayout(1));
        // Dividers stay hidden until the first load finishes, when OnUpdateDataFinish sets them to
        // 1.
        mlistView.setDividerHeight(0);
        // Pull gestures now call the adapter's onRefresh and onLoadMore.
        mlistView.setXListViewListener(mRecentContentAdapter);

        // Posted so the header is requested after the view is attached; this runs on every view
        // creation, and mlistView is checked again when the runnable runs.
        getView().post(new Runnable() {
            @Override
            public void run() {
                if (mlistView != null)
                    mlistView.showHeadViewForRefresh();
            }
        });
    }

    @Override
    protected void emptyRefresh() {
        mlistView.showHeadViewForRefresh();
        super.emptyRefresh();
    }

    @Override
    public void onDestroyView() {
        // The adapter is detached and the list reference cleared, so the posted runnable does
        // nothing after this.
        if (mlistView != null) {
            mlistView.setAdapter(null);
            mlistView = null;
        }
        super.onDestroyView();
        // Cancels an outstanding request once the view is gone; the handler itself is kept for
        // reuse with the next view.
        if (mContenthandler != null)
            mContenthandler.Cancel();
    }

    /**
     * Holds the data handler and receives its update callbacks.
     */
    class RecentContentAdapter extends BaseAdapter implements
            IMCommon.IMUpdateDataListener, XListView.IXListViewListener {
        LayoutInflater mInflater = null;

        public RecentContentAdapter(Context c) {
            mInflater = LayoutInflater.from(c);
        }

        public void LoadData() {
            // CMRecentContent is created lazily with this adapter as listener; this is the only
            // place mContenthandler is assigned, so the casts to CMRecentContent hold.
            if (mContenthandler == null)
                mContenthandler = new CMRecentContent(this);
            CMRecentContent mRecent = (CMRecentContent) mContenthandler;
            mRecent.Update();
        }

        @Override
        public void OnUpdateDataProgress(int nPercent) {
        }

        @Override
        public void OnUpdateDataFinish(int Result) {
            // Skips view work when the callback arrives after the view is destroyed.
            if (CMRecentContentFragment.this.getView() != null) {
                cancelWait();
                mlistView.setDividerHeight(1);
                mlistView.stopLoadMore();
                mlistView.stopRefresh();
                notifyDataSetChanged();
                // Codes 0 and 4 show nothing; code 8 formats networkerr with the mylearnfile name;
                // any other code shows networkerr unformatted. Toasts use the context the adapter
                // was built with.
                if (Result == 0 || Result == 4) {
                    // success or invalid user: no message
                } else if (Result == 8) {
                    Toast.makeText(
                            mInflater.getContext(),
                            String.format(mInflater.getContext().getString(R.string.networkerr), mInflater.getContext().getString(R.string.mylearnfile)),
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mInflater.getContext(),
                            mInflater.getContext().getString(R.string.networkerr),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        public int getCount() {
            return mContenthandler == null ? 0 : mContenthandler.size();
        }

        @Override
        public Object getItem(int position) {
            return mContenthandler.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                // Inflates with a null parent and keeps the holder in the view's tag.
                convertView = mInflater.inflate(R.layout.li_course_favorite,
                        null);
                holder = new ViewHolder();
                holder.titlename = (TextView) convertView
                        .findViewById(R.id.textname);
                holder.textdate = (TextView) convertView
                        .findViewById(R.id.textdate);
                holder.texttime = (TextView) convertView
                        .findViewById(R.id.texttime);
                holder.rightimage = (ImageView) convertView
                        .findViewById(R.id.rightimage);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            TBrowserItem item = (TBrowserItem) getItem(position);
            holder.titlename.setText(item.GetTitle());
            holder.textdate.setText(item.GetPubdate());
            // Shows the courese_learned label, a space and the study duration.
            holder.texttime.setText(getString(R.string.courese_learned) + " "
                    + item.GetStudyDuration());
            holder.texttime.setVisibility(View.VISIBLE);
            // Model 1 clears the date's drawables; any other model puts li_curriculumtag on the
            // right of the date.
            if (item.GetModel() == 1)
                holder.textdate
                        .setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            else
                holder.textdate.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                        R.drawable.li_curriculumtag, 0);
            return convertView;
        }

        public void SelectItem(TBrowserItem item) {
            CMGlobal.getInstance().NavgateItem(mInflater.getContext(), item,
                    -1);
        }

        /**
         * Redraws only when Result is 0.
         */
        public void OnFinish(int Result, int nID) {
            if (Result == 0) {
                notifyDataSetChanged();
            }
        }

        @Override
        public void onRefresh() {
            LoadData();
        }

        @Override
        public void onLoadMore() {
            // While mContenthandler is null, hasMore returns false and no more is offered.
            CMRecentContent mBrowser = (CMRecentContent) mContenthandler;
            mBrowser.RequestMore();
        }

        @Override
        public boolean hasMore() {
            return mContenthandler != null ? !mContenthandler.IsEnd() : false;
        }

    }
}
