/*
 * Shows a paged list of a user's learning records, as courses when the flag argument is "course"
 * and as exams otherwise. onCreate reads the arguments, and onActivityCreated connects an
 * XListView to MyAdapter, which is the adapter, click listener and pull listener at once. It also
 * registers this fragment as the listener of CMLearnDetailList. A pull to refresh calls
 * GetRankListByFlag and loading more calls RequestMore. CMLearnDetailList then calls
 * OnUpdateDataFinish, which stops the indicators, redraws the rows, and shows either the empty
 * layout or column headers that match the flag.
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

public class CMLearnDetailsFragment extends BaseFragment 
	implements IMCommon.IMUpdateDataListener{
    private static final String ARGS_ID = "ARGS_ID";
    private static final String ARGS_TRAIN = "ARGS_TRAIN";
    private static final String ARGS_FLAG = "ARGS_FLAG";
    private String mID = "";
    private String mTrainID = "";
    /**
     * "course" selects the course columns; any other value selects the exam columns.
     */
    private String mFlag = null;
    XListView mlistView = null;
    MyAdapter mAdapter = null;
    private CMLearnDetailList cmDetailList;
    
    TextView title1;
	TextView title2;
	TextView title3;
	TextView title4;
	TextView title5;
	TextView title6;
	LinearLayout titlelayout;
	
    
    /**
     * This form leaves ARGS_TRAIN unset, so onCreate reads it as "".
     */
    public static CMLearnDetailsFragment newInstance(String userid,String flag) {
		CMLearnDetailsFragment f = new CMLearnDetailsFragment();
		Bundle args = new Bundle();
		args.putString(ARGS_ID, userid);
		args.putString(ARGS_FLAG, flag);
		f.setArguments(args);
		return f;
    }
    
    public static CMLearnDetailsFragment newInstance(String userid, String trainid,String flag) {
    	CMLearnDetailsFragment f = new CMLearnDetailsFragment();
    	Bundle args = new Bundle();
    	args.putString(ARGS_ID, userid);
    	args.putString(ARGS_TRAIN, trainid);
    	args.putString(ARGS_FLAG, flag);
    	f.setArguments(args);
    	return f;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// getArguments() must not be null, so instances come from newInstance; the "" defaults
    	// cover missing keys.
    	mID = getArguments().getString(ARGS_ID,"");
    	mTrainID = getArguments().getString(ARGS_TRAIN,"");
    	mFlag = getArguments().getString(ARGS_FLAG,"");
    }
    
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    	View v = inflater.inflate(R.layout.ui_learndetail, container,false);
    	return v;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	setLeftBack();
    	// Any flag other than "course" gets the exam title.
    	setTitle(mFlag.equals("course")? getString(R.string.staticcourse):getString(R.string.staticexam));
    	emptyLayout = (LinearLayout)getView().findViewById(R.id.emptyLayout);
    	emptyLayout.setVisibility(View.GONE);
    	titlelayout = (LinearLayout)getView().findViewById(R.id.titlelayout);
    	title1 = (TextView) getView().findViewById(R.id.title1);
    	title2 = (TextView) getView().findViewById(R.id.title2);
    	title3 = (TextView) getView().findViewById(R.id.title3);
    	title4 = (TextView) getView().findViewById(R.id.title4);
    	title5 = (TextView) getView().findViewById(R.id.title5);
    	title6 = (TextView) getView().findViewById(R.id.title6);
    	mlistView = (XListView)getView().findViewById(R.id.list);
    	mAdapter = new MyAdapter(getActivity());
    	mlistView.setAdapter(mAdapter);
    	mlistView.setOnItemClickListener(mAdapter);
    	mlistView.setXListViewListener(mAdapter);
    	mlistView.setPullRefreshEnable(true);
    	mlistView.setPullLoadEnable(true);
    	
    	// Kept across view recreation so loaded rows stay; the listener is set again to this
    	// instance.
    	if ( cmDetailList == null)
    	{
    		cmDetailList = new CMLearnDetailList();
    	}
    	cmDetailList.SetListener(this);
    	
        // Only when no rows are loaded, the request to show the refresh header is posted, so it
        // runs after the list has been attached and laid out.
        if ( mAdapter != null && mAdapter.getCount() == 0 ) 
        {
        	mlistView.post(new Runnable()
            {
				@Override
				public void run() 
				{
					if ( mlistView != null )
						mlistView.showHeadViewForRefresh();
				}
            });
        }
    }
    
    private class MyAdapter extends BaseAdapter implements
	    XListView.IXListViewListener, AdapterView.OnItemClickListener{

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
			// Reports 0 rows until the list object exists.
			return cmDetailList==null?0:cmDetailList.size();
		}

		@Override
		public Object getItem(int position) {
			return cmDetailList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LearnRankViewHolder holder = null;
			// New rows inflate the item layout and cache their TextViews in a holder tag; recycled
			// rows reuse that holder.
			if (convertView == null )
			{
				convertView = mInflater.inflate(R.layout.li_learbdetail_item, parent, false);
				holder = new LearnRankViewHolder();
				//判断课程跟试卷
				holder.text1 = (TextView)convertView.findViewById(R.id.text1);  //如果是考试是试卷名称，课程的不显示
				holder.text2 = (TextView)convertView.findViewById(R.id.text2);	//如果是考试是试卷总分数，课程的不显示
				holder.text3 = (TextView)convertView.findViewById(R.id.text3);	//如果是考试是试卷时间，课程的不显示
				holder.text4 = (TextView)convertView.findViewById(R.id.text4);	//如果是考试是试卷得分，课程的是课程名称
				holder.text5 = (TextView)convertView.findViewById(R.id.text5);	//如果是考试是试卷状态，课程的是课程类型
				holder.text6 = (TextView)convertView.findViewById(R.id.text6);	//如果是考试是试卷提交，课程的是课程时间
				holder.text7 = (TextView)convertView.findViewById(R.id.text7);
				holder.text8 = (TextView)convertView.findViewById(R.id.text8);
				convertView.setTag(holder);
			}
			else
			{
				holder = (LearnRankViewHolder)convertView.getTag();
			}
			TLearnDeatilItem item = (TLearnDeatilItem) getItem(position);
			
			// mFlag is fixed per fragment, so every row takes the same branch and views hidden for
			// courses never need showing again; text7 and text8 are left unset.
			if(mFlag.equals("course")){	//课程
				holder.text1.setVisibility(View.GONE);
				holder.text2.setVisibility(View.GONE);
				holder.text3.setVisibility(View.GONE);
				holder.text4.setText(item.GetTitle());
				holder.text5.setText(item.GetCourseType());
				holder.text6.setText(item.GetStartDate());
			}else{
				holder.text1.setText(item.GetTitle());
				holder.text2.setText(item.GetTotalScore());
				holder.text3.setText(item.GetAnswerDate());
				// A user score of "-1" is shown as "*": "-1" becomes "*", while "85" stays "85".
				holder.text4.setText(item.GetUserScore().equals("-1") ? "*":item.GetUserScore());
				holder.text5.setText(item.GetState());
				holder.text6.setText(item.GetSubmitCount());
			}
			return convertView;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			
		}

		@Override
		public void onRefresh() {
			// Reloads from the start with the user id, training id and flag.
			cmDetailList.GetRankListByFlag(mID,mTrainID,mFlag);
		}

		@Override
		public void onLoadMore() {
			cmDetailList.RequestMore();
		}

		@Override
		public boolean hasMore() {
			// Tells the list whether load-more should stay available.
			return !cmDetailList.IsEnd();
		}

    }
    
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

	@Override
	public void OnUpdateDataProgress(int nPercent) {
		
	}

	@Override
	public void OnUpdateDataFinish(int Result) {
		// The callback may arrive after the view is destroyed; nothing is touched then.
		if (getView() == null) return;
		
		if ( mlistView != null )
		{
			// Both indicators are stopped whatever kind of request finished.
			mlistView.setDividerHeight(1);
			mlistView.stopLoadMore();
			mlistView.stopRefresh();
		}
		mAdapter.notifyDataSetChanged();
		
		// Headers show only when there are rows; for courses, title1 to title3 are hidden to match
		// the row layout.
		if(mAdapter.getCount() == 0){
			emptyLayout.setVisibility(View.VISIBLE);
			titlelayout.setVisibility(View.GONE);
		}else{
			emptyLayout.setVisibility(View.GONE);
			titlelayout.setVisibility(View.VISIBLE);
			if(mFlag.equals("course")){
				title1.setVisibility(View.GONE);
				title2.setVisibility(View.GONE);
				title3.setVisibility(View.GONE);
				title4.setText(getString(R.string.coursetitle));
				title5.setText(getString(R.string.coursetype));
				title6.setText(getString(R.string.coursetime));
			}else{
				title1.setText(getString(R.string.examtitle));
				title2.setText(getString(R.string.totalscore));
				title3.setText(getString(R.string.committime));
				title4.setText(getString(R.string.myscore));
				title5.setText(getString(R.string.mystaus));
				title6.setText(getString(R.string.submittimes));
			}
		}
		
		// Passes the result code to showCallbackMsg after the list has been updated.
		showCallbackMsg(Result);
	}

}
