/*
 * Lists the user's trainings in a pull-to-refresh list with load-more, backed by a CMMyTrainList
 * created on the first refresh. The first load is started by showing the list's refresh header
 * rather than by calling StartLoad directly. Results arrive in OnUpdateDataFinish, which stops the
 * header and footer and redraws the rows. Clicking a row parks the item in CMGlobal and pushes
 * CMMyTrainTabStripFragment. An empty list shows a view that, like the right title button, opens
 * CMApplyListFragment, and in exam-list mode the title bar is hidden.
 */
package com.soldenor.mlplayer.train;

import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvoza.app.elearning.R;
import com.soldenor.mlplayer.BaseActivity;
import com.soldenor.mlplayer.BaseFragment;
import com.soldenor.mlplayer.CMGlobal;
import com.soldenor.mlplayer.CMMainUI;
import com.soldenor.mlplayer.business.CMMyTrainList;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TMyTrainItem;

import java.lang.ref.WeakReference;

import me.maxwin.view.XListView;

public class CMMyTrainListFragment extends BaseFragment implements IMCommon.IMUpdateDataListener,AdapterView.OnItemClickListener
{
	
	/**
	 * Creates the fragment in train-list mode with the given title.
	 */
	public static CMMyTrainListFragment newInstance(String title) {
		CMMyTrainListFragment f=new CMMyTrainListFragment();
		Bundle bd=new Bundle();
		bd.putInt("mode", TRAINLIST_MODE);
		bd.putString("title", title);
		f.setArguments(bd);
    	return f;
	}
	
		
	public static CMMyTrainListFragment newInstance(int mode,String title){
		CMMyTrainListFragment f=new CMMyTrainListFragment();
		Bundle bd=new Bundle();
		bd.putInt("mode", mode);
		bd.putString("title", title);
		f.setArguments(bd);
    	return f;
	}
	
	XListView mlistView=null;
	TrainListAdapter mAdapter=null;
	CMMyTrainList mTrainList=null;
	View titleView;
	
	/**
	 * Holds TRAINLIST_MODE (0) or EXAMLIST_MODE (1), read from the arguments. Only exam mode
	 * changes anything, by hiding the title bar.
	 */
	private int mode;
	private final static int TRAINLIST_MODE=0;
	private final static int EXAMLIST_MODE=1;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v=inflater.inflate(R.layout.ui_list, container, false);
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		mode=getArguments().getInt("mode", TRAINLIST_MODE);
		
		String mTitle = null;
    	
    	if (getArguments() != null) {
			mTitle = getArguments().getString("title");
		}
    	
    	// A missing or empty title falls back to the my-training title.
    	if(mTitle == null || mTitle.length() == 0)
    		setTitle(R.string.my_train);
    	else
    		setTitle(mTitle);
    	
    	// Main UI hosts get no left button; everywhere else gets a back button.
    	if (getActivity() instanceof CMMainUI){
			setLeftNavNone();
		}else{
			setLeftBack();
		}
    	
    	titleView=getView().findViewById(R.id.titlebar);
    	
    	if(mode == EXAMLIST_MODE){
    		titleView.setVisibility(View.GONE);
    	}

		setRightNaviTxt(getString(R.string.train_right_apply));
		setRightOnClick(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				BaseFragment fragment=CMApplyListFragment.newInstance(new Bundle());
				((BaseActivity)getActivity()).PushFragmentToDetails(fragment);
			}
		});
    	
		mlistView=(XListView) getView().findViewById(R.id.list);
		mAdapter=new TrainListAdapter(getActivity());
		mlistView.setAdapter(mAdapter);
		mlistView.setOnItemClickListener(this);
		mlistView.setXListViewListener(mAdapter);
		mlistView.setPullRefreshEnable(true);
		mlistView.setPullLoadEnable(true);
		initEmptyView();
		
		// On a fresh view mTrainList is still null, so the count is 0 and the refresh is
		// scheduled. Posting waits until the list is laid out, and the null check covers a view
		// destroyed first.
		if (mAdapter!=null&&mAdapter.getCount()==0)
		{
			mlistView.post(new Runnable() {
				
				@Override
				public void run() {
					if(mlistView != null)
						mlistView.showHeadViewForRefresh();
				}
			});
		}
	}
	
	/**
	 * A ListView only shows an empty view that sits in the layout, so it is added to the list's
	 * parent. It starts gone, and the list toggles it as the adapter empties or fills.
	 */
	private void initEmptyView(){
		LinearLayout emptyview = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.ui_emptytrain, mlistView, false);
		emptyview.setVisibility(View.GONE);
		((ViewGroup) mlistView.getParent()).addView(emptyview);
		mlistView.setEmptyView(emptyview);
		
		TextView textToApply=(TextView) emptyview.findViewById(R.id.nowtoapply);
		// Underlining and anti-aliasing make the apply prompt look like a link.
		textToApply.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); 
		textToApply.getPaint().setAntiAlias(true);
		textToApply.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				BaseFragment fragment=CMApplyListFragment.newInstance(new Bundle());
				((BaseActivity)getActivity()).PushFragmentToDetails(fragment);
			}
		});
	}
	
	@Override
	protected void emptyRefresh() {
		// The empty-state refresh goes through the same header as the first load.
		mlistView.showHeadViewForRefresh();
		super.emptyRefresh();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
	}
	
	@Override
	public void onDestroyView() {
		if(mlistView != null){
			mlistView.setAdapter(null);
			mlistView = null;
		}
		
		if (mTrainList!=null)
			mTrainList.Cancel();
		
		super.onDestroyView();
	}
	
	@Override
	public void OnUpdateDataFinish(int Result) {
		// The wait indicator is dismissed before the view check, so a late callback still clears
		// it.
		cancelWait();
		if (getView() == null)
			return;
		
		// The list reference is nulled in onDestroyView, so it needs its own check.
		if(mlistView != null){
			mlistView.setDividerHeight(1);
			mlistView.stopLoadMore();
			mlistView.stopRefresh();
		}
		mAdapter.notifyDataSetChanged();
		showCallbackMsg(Result);
	}

	@Override
	public void OnUpdateDataProgress(int nPercent) { }
	
	public static class ViewHolder {
		TextView textTitle;
	}
	
	/**
	 * A non-static inner class, so it reads the fragment's mTrainList directly; getCount reports 0
	 * until the first load creates that list.
	 */
	private class TrainListAdapter extends BaseAdapter implements XListView.IXListViewListener
	{
		private WeakReference<Context> mWeakCxt = null;
		
		public TrainListAdapter(Context context) {
			mWeakCxt = new WeakReference<Context>(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(mWeakCxt.get()).inflate(R.layout.li_train,
						parent, false);
				holder = new ViewHolder();
				holder.textTitle = (TextView) convertView.findViewById(R.id.traintitle);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			TMyTrainItem item = (TMyTrainItem) getItem(position);	
			holder.textTitle.setText(item.GetTitle());
			return convertView;
		}

		@Override
		public int getCount() {
		    return mTrainList == null ? 0 : mTrainList.size();
		}

		@Override
		public Object getItem(int position) {
			return mTrainList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public void onRefresh(){
			StartLoad();
		}

		@Override
		public void onLoadMore() {
			// Asks the existing list for its next page; the result comes back through
			// OnUpdateDataFinish.
			mTrainList.RequestMore();
		}

		@Override
		public boolean hasMore() {
			return mTrainList != null && !mTrainList.IsEnd();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id)
	{
		TMyTrainItem item=(TMyTrainItem) mlistView.getAdapter().getItem(position);
		if ( item != null )
		{
			// CMMyTrainInfoFragment reads this item back from CMGlobal.
			CMGlobal.getInstance().mTrainUIData.mytrainItem=item;
			
			CMMyTrainTabStripFragment fragment = CMMyTrainTabStripFragment.newInstance(item.GetID(), 0,false);
				((BaseActivity)getActivity()).PushFragmentToDetails(fragment);
				
		}
	}

	/**
	 * Creates the list on first use and reuses it on later refreshes. The listener is set on every
	 * call before the request is sent.
	 */
	public void StartLoad() {
		if (mTrainList == null) {
			mTrainList = new CMMyTrainList();
		}
		mTrainList.SetListener(this);
		mTrainList.RequestTrainApplyList();
	}

	@Override
	public void selectFirstOfList() {
		super.selectFirstOfList();
		// There is nothing to scroll when the list is gone or empty.
		if (mlistView==null||mlistView.getAdapter().getCount()<=0)
			return;
		mlistView.smoothScrollBy(30,200);
		mlistView.smoothScrollToPosition(0);
	}

}
