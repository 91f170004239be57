/*
 * Shows a ranking list from CMRankList in a pull-to-refresh XListView, titled from the "title"
 * argument. The inner adapter reads its rows straight from cmRankList and also serves as the
 * list's refresh, load-more and item-click listener, so pulling calls GetRankList and reaching the
 * end calls RequestMore. When the adapter is empty on creation, the refresh header is shown in
 * code to start the first load. CMRankList reports back through OnUpdateDataFinish, which stops
 * the indicators, redraws the rows and toggles the empty layout.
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
import com.soldenor.mlplayer.business.CMRankList;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TRankItem;

import java.lang.ref.WeakReference;

import me.maxwin.view.XListView;

public class CMMyRankFragment extends BaseFragment implements IMCommon.IMUpdateDataListener
{
    private CMRankList cmRankList;//我的排行
    
	XListView mlistView = null;
	MyAdapter mAdapter = null;
	private static final String ARGS_TITLE = "title";
	private String mTitle = null;
	
	/**
	 * The bundle is stored as arguments, and its "title" entry becomes the screen title.
	 */
	public static CMMyRankFragment newInstance(Bundle bd) {
	    CMMyRankFragment f = new CMMyRankFragment();
	      f.setArguments(bd);
	      return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState) ;
		if(getArguments() != null){
	        mTitle = getArguments().getString(ARGS_TITLE);
	    }
	}
	  
	@Nullable
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) 
	{
		View v= inflater.inflate(R.layout.ui_rank_liat, container, false);
        return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		setLeftBack();
		setTitle(mTitle);
		
		// Hidden until a finished update leaves the list empty.
		emptyLayout = (LinearLayout)getView().findViewById(R.id.emptyLayout);
		emptyLayout.setVisibility(View.GONE);
		
		mlistView = (XListView)getView().findViewById(R.id.list);
		
		mAdapter = new MyAdapter(getActivity());
		
		mlistView.setAdapter(mAdapter);
		
		// The adapter handles clicks, refresh and load-more, so every request goes through
		// cmRankList.
		mlistView.setOnItemClickListener(mAdapter);
		mlistView.setXListViewListener(mAdapter);
		mlistView.setPullRefreshEnable(true);
		mlistView.setPullLoadEnable(true);
		
		// Created once and kept, so a recreated view reuses the data already loaded.
		if(cmRankList == null) {
		    cmRankList = new CMRankList();
		}
		cmRankList.SetListener(this);
		
		// Only an empty list triggers the automatic refresh, so returning with data does not
		// request again.
		if(mAdapter != null && mAdapter.getCount() == 0) {
        	// Posting waits until the list has been laid out before the header is shown.
        	mlistView.post(new Runnable(){
   			 @Override
   			 public void run() {
   				 if(mlistView != null) {
   					mlistView.showHeadViewForRefresh(); 
   				 }    				 
   			 }
   		 });
        }
	}
	
	@Override
	public void OnUpdateDataProgress(int nPercent){}
	@Override
	public void OnUpdateDataFinish(int Result){
	    // Callbacks arriving after the view is gone are ignored.
	    if (getView() != null){
	    	if(mlistView != null)
            {
            	mlistView.setDividerHeight(1);
            	// The result carries no request type, so both the load-more and refresh indicators
            	// are stopped.
            	mlistView.stopLoadMore();
            	mlistView.stopRefresh();
            }
            mAdapter.notifyDataSetChanged();
            // For example, a refresh that returns no entries leaves getCount at 0, so the empty
            // layout shows.
            if (mAdapter.getCount() == 0){
        		emptyLayout.setVisibility(View.VISIBLE);
        	} else {
        		emptyLayout.setVisibility(View.GONE);
        	}
            
	    	showCallbackMsg(Result);
	    }
	}
	
	private class MyAdapter extends BaseAdapter implements XListView.IXListViewListener,AdapterView.OnItemClickListener
	{
		private WeakReference<Context> 	mWeakCxt = null;
		private LayoutInflater 			mInflater = null;
	    Context mContext = null; //上下文
	    
	    public MyAdapter(Context context) 
	    {
	    	mContext = context;
	        mWeakCxt = new WeakReference<Context>(context);
	        mInflater = LayoutInflater.from(context) ;
	    }

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {}
		
		@Override
	    public int getCount() 
	    {
	        // Returns 0 until cmRankList exists.
	        return (cmRankList == null)?0:cmRankList.size();
	    }
		
		@Override
	    public Object getItem(int position)
		{
	        return cmRankList.get(position);
	    }
		
		@Override
	    public long getItemId(int position)
	    {
	        return position;
	    }

		@Override
	    public View getView(int position, View convertView, ViewGroup parent)
	    {
	    	RankViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.li_rank_item, parent, false);
				holder = new RankViewHolder();
				
				holder.ranksecondname = (TextView) convertView.findViewById(R.id.ranksecondname);
				holder.rankfirstname = (TextView) convertView.findViewById(R.id.rankfirstname);
				holder.rankthirdname = (TextView) convertView.findViewById(R.id.rankthirdname);
				holder.rankflag = (TextView) convertView.findViewById(R.id.learn_total_rank);
				holder.ranklist = (TextView) convertView.findViewById(R.id.learn_rank_look);
				
				convertView.setTag(holder);
			} else {
				holder = (RankViewHolder) convertView.getTag();
			}
			// Final so the click handler below can read this row's item.
			final TRankItem item = (TRankItem) getItem(position);
			
			// Empty names are shown as "--".
			holder.rankfirstname.setText(item.GetFirst().equals("")?"--":item.GetFirst());
			holder.ranksecondname.setText(item.GetSecond().equals("")?"--":item.GetSecond());
			holder.rankthirdname.setText(item.GetThird().equals("")?"--":item.GetThird());
			// Any flag other than "person" gets the department label.
			if (item.GetFlag().equals("person")) {
				holder.rankflag.setText(getString(R.string.learntotal_myperson));
			}else {
				holder.rankflag.setText(getString(R.string.learntotal_mydepart));
			}
			// A new listener is set each time the row is bound, so a recycled view opens the item
			// it currently shows.
			holder.ranklist.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CMLearnRankFragment f = CMLearnRankFragment.newInstance(item.GetTitle(),item.GetId(),item.GetFlag());
					((BaseActivity)getActivity()).PushFragmentToDetails(f);
				}
			});
			
			return convertView;
	    }
		
		@Override
		public void onRefresh() 
		{
			cmRankList.GetRankList();
		}
		
		@Override
		public void onLoadMore() 
		{
			cmRankList.RequestMore();
		}
		
		@Override
		public boolean hasMore() 
		{
			// Load-more is offered while cmRankList has not reached its end.
			return !cmRankList.IsEnd();
		}
	}
	
	/**
	 * Holds the views of one rank row, so recycled rows skip the lookups.
	 */
	public static class RankViewHolder {
		TextView ranksecondname = null;			//二级部门名称
		TextView rankfirstname = null;			//一级部门名称
		TextView rankthirdname = null;			//三级部门名称
		TextView rankflag = null;					//人或部门的标记 
		TextView ranklist = null;				//查看排行
	}
}
