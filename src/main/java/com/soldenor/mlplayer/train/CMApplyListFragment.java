/*
 * Shows training registrations in three swipeable tabs: not applied, applied and finished. The
 * outer fragment builds MyAdapter, binds it to the view pager and tab strip, and fills the shared
 * static STATE labels once. MyAdapter creates one CMApplyListInnerFragment per tab and passes it
 * the tab key from TABS as its flag. Each inner fragment owns a CMTrainApplyList and a
 * CMApplyAdapter, and both key their requests and row layout off that flag. Data arrives through
 * OnUpdateDataFinish, which ends the list's refresh or load-more and redraws the rows.
 */
package com.soldenor.mlplayer.train;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorvoza.app.elearning.R;
import com.soldenor.mlplayer.BaseActivity;
import com.soldenor.mlplayer.BaseFragment;
import com.soldenor.mlplayer.CMGlobal;
import com.soldenor.mlplayer.CMMainUI;
import com.soldenor.mlplayer.PageFragment;
import com.soldenor.mlplayer.business.CMTrainApplyList;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TTrainApplyItem;
import com.soldenor.mlplayer.ui.ViewPagerCustom;
import com.soldenor.mlplayer.ui.smarttablayout.SmartTabLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import me.maxwin.view.XListView;

public class CMApplyListFragment extends BaseFragment {
	/**
	 * Tab keys, index-aligned with TITLES; each key is the flag that an inner fragment passes to
	 * CMTrainApplyList and that CMApplyAdapter.getView compares.
	 */
	public static final String[] TABS=new String[] {"noapply", "applied", "over"};
	public static final int[] TITLES=new int[] {R.string.train_noapply, R.string.train_applied, R.string.train_over};
	
	/**
	 * Status labels shared by every CMApplyAdapter, indexed 0 auditing, 1 success, 2 not passed
	 * and 3 over. It stays null until the outer onActivityCreated fills it, and it is filled only
	 * once because it is static.
	 */
	public static ArrayList<String> STATE=null;
	
	public static CMApplyListFragment newInstance(Bundle bd)
	{
		CMApplyListFragment f=new CMApplyListFragment();
    	f.setArguments(bd);
    	return f;
	}
	
	private SmartTabLayout rbgTab=null;
	private ViewPagerCustom mViewPager=null;
	private MyAdapter mAdapter=null;
	private int mCurCheckPosition=0;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v=inflater.inflate(R.layout.ui_examcenter, container, false);
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The child fragment manager makes the tab pages belong to this fragment rather than to
		// the activity.
		mAdapter = new MyAdapter(getChildFragmentManager(), getActivity());
    	String mTitle = null;
    	if (getArguments() != null) {
			mTitle = getArguments().getString("title");
		}
    	// A missing or empty title argument falls back to the default train-apply title.
    	if(mTitle == null || mTitle.length() == 0)
    		setTitle(getString(R.string.train_apply));
    	else
    		setTitle(mTitle);
    	// When hosted in the main UI there is no left button; pushed anywhere else, it gets a back
    	// button.
    	if (getActivity() instanceof CMMainUI){
			setLeftNavNone();
		}else{
			setLeftBack();
		}
		
    	rbgTab=(SmartTabLayout) getView().findViewById(R.id.radiogroup);
    	mViewPager=(ViewPagerCustom) getView().findViewById(R.id.contentViewPagerExam);
		mViewPager.setAdapter(mAdapter);
		mViewPager.setCurrentItem(mCurCheckPosition);
		// The tab strip takes its titles from the pager's adapter, so the adapter is set before
		// this call.
		rbgTab.setViewPager(mViewPager);
    	if (STATE==null){
			STATE=new ArrayList<String>();
			STATE.add(getString(R.string.train_applied_auditing));
			STATE.add(getString(R.string.train_applied_success_tag));
			STATE.add(getString(R.string.train_applied_nopass1));
			STATE.add(getString(R.string.train_over));
		}
    		
	}
	
	/**
	 * Row adapter for one tab, which is also the XListView listener, so pull-to-refresh and
	 * load-more go straight to the CMTrainApplyList it wraps.
	 */
	public static class CMApplyAdapter extends BaseAdapter implements XListView.IXListViewListener
	{
		private CMTrainApplyList mApplylist = null;
		/**
		 * The context is held weakly so the adapter does not keep the activity alive.
		 */
		private WeakReference<Context> mWeakCxt = null;
		private String mFlag=null;
		
		public CMApplyAdapter( Context cxt,CMTrainApplyList applyList, String flag) {
			mApplylist = applyList;
			mWeakCxt = new WeakReference<Context>(cxt);
			mFlag=flag;
		}

		@Override
		public int getCount() {
			return mApplylist.size();
		}

		@Override
		public Object getItem(int position) {
			TTrainApplyItem item = mApplylist.get(position);
			return item;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(mWeakCxt.get()).inflate(R.layout.li_train_apply,
						parent, false);
				holder = new ViewHolder();
				holder.textTitle = (TextView) convertView.findViewById(R.id.title);
				holder.textTime = (TextView) convertView.findViewById(R.id.traintime);
				holder.textAddr = (TextView) convertView.findViewById(R.id.address);
				holder.textState= (TextView) convertView.findViewById(R.id.state);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			TTrainApplyItem item = (TTrainApplyItem) getItem(position);	
			holder.textTitle.setText(item.GetTitle());
			holder.textAddr.setText(item.GetAddress());
			// Recycled rows may have had these views hidden by another branch, so both are made
			// visible again before the flag decides.
			holder.textState.setVisibility(View.VISIBLE);
			holder.textAddr.setVisibility(View.VISIBLE);
			
			String time=item.GetApplyTime();
			// On the applied tab, GetIsPass picks the STATE label; for example, 1 gives the
			// success tag. The row then shows the applied time instead of the apply time and hides
			// the address.
			if (mFlag.equalsIgnoreCase("applied")){
				String stateMsg=STATE.get(item.GetIsPass());
				if (stateMsg!=null)
					holder.textState.setText(stateMsg);
				
				else
					holder.textState.setVisibility(View.GONE);
				time=item.GetAppliedTime();
				holder.textAddr.setVisibility(View.GONE);
			}
			else if (mFlag.equalsIgnoreCase("over")){
				// The over tab always shows STATE[3] together with the training time.
				holder.textState.setText(STATE.get(3));
				holder.textAddr.setVisibility(View.GONE);
				time=item.GetTrainTime();
			}
			else { 
				// On the not-applied tab, neither state nor address is shown, and the apply time
				// read above stays.
				holder.textState.setVisibility(View.GONE);
				holder.textAddr.setVisibility(View.GONE);
			}
			
			holder.textTime.setText(time);
			return convertView;
		}

		public static class ViewHolder {
			TextView textTitle;
			TextView textTime;
			TextView textAddr;
			TextView textState;
		}

		@Override
		public void onRefresh() {
			// Reloads from scratch for this tab's flag; the result comes back through the listener
			// set on the list.
			mApplylist.RequestTrainApplyList(mFlag);
		}

		@Override
		public void onLoadMore() {
			mApplylist.RequestMore();
			
		}

		@Override
		public boolean hasMore() {
			// Null-safe; this turns false once CMTrainApplyList reports that it has reached its
			// end.
			return mApplylist != null && !mApplylist.IsEnd();
		}
	}
	
	/**
	 * One tab's page: it builds its list and adapter from the flag argument, loads when the pager
	 * selects it, and removes entries that the detail dialog reports back.
	 */
	public static class CMApplyListInnerFragment extends PageFragment implements IMCommon.IMUpdateDataListener,AdapterView.OnItemClickListener, BaseActivity.OnFragmentResultListener
	{
		public static CMApplyListInnerFragment newInstance(String flag)
		{
			CMApplyListInnerFragment f=new CMApplyListInnerFragment();
			Bundle b=new Bundle();
			b.putString("flag", flag);
			f.setArguments(b);
			return f;
		}
		
		public CMApplyListInnerFragment()
		{
			
		}
		
		private XListView mListView=null;
		private String mFlag=null;
		private CMTrainApplyList mApplyList=null;
		private CMApplyAdapter mApplyAdapter=null;
		/**
		 * Set when onSelected runs before the view exists, so that onActivityCreated starts the
		 * refresh instead.
		 */
		private boolean mNeedLoad=false;
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View v=inflater.inflate(R.layout.list, container,false);
			return v;
		}
		
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			Bundle bd=getArguments();
			if (bd!=null)
				mFlag=bd.getString("flag");
			// A missing flag defaults to the not-applied tab.
			if (mFlag==null)
				mFlag="noapply";
			mApplyList=new CMTrainApplyList();
			mApplyList.SetListener(this);
			mListView=(XListView) getView().findViewById(R.id.list);
			mApplyAdapter=new CMApplyAdapter(getActivity(),mApplyList, mFlag);
			mListView.setAdapter(mApplyAdapter);
			mListView.setPullLoadEnable(true);
			mListView.setPullRefreshEnable(true);
			mListView.setXListViewListener(mApplyAdapter);
			mListView.setEmptyView(getEmptyLayout(1));
			mListView.setOnItemClickListener(this);
			if (mNeedLoad)
			{
				mNeedLoad=false;
				// Posting waits until layout before showing the refresh header; the null check
				// covers a view destroyed before the runnable runs.
				getView().post(new Runnable() {
					
					@Override
					public void run() {
						if(mListView != null)
							mListView.showHeadViewForRefresh();
					}
				});
			}
		}
		
		@Override
		public void onDestroyView() {
			// Cancels the pending list request as the view goes away. The list reference is then
			// nulled so that posted runnables skip it.
			if (mApplyList!=null){
				mApplyList.Cancel();
			}
			
			if(mListView != null)
			{
				mListView.setAdapter(null);
				mListView = null;
			}
			super.onDestroyView();
		}
		
		@Override
		protected void onSelected() {
			// If the view or adapter does not exist yet, the selection is remembered through
			// mNeedLoad for onActivityCreated.
			if (getView()!=null&&mApplyAdapter!=null)
			{
				mNeedLoad=false;
				getView().post(new Runnable() {
					
					@Override
					public void run() {
						if(mListView != null)
							mListView.showHeadViewForRefresh();
					}
				});
			}
			else
			{
				mNeedLoad=true;
			}
		}
		
		@Override
		public void OnUpdateDataProgress(int nPercent) {
			
		}

		@Override
		public void OnUpdateDataFinish(int Result) {
			// The callback can arrive after onDestroyView, and without a view there is nothing to
			// update.
			if (getView() == null)
				return;
			
			mListView.stopLoadMore();
			mListView.stopRefresh();
			mApplyAdapter.notifyDataSetChanged();
			mListView.setDividerHeight(1);
			showCallbackMsg(Result);
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The position is resolved through the list's own adapter, which on a ListView with
			// header rows wraps mApplyAdapter and accounts for their offset.
			TTrainApplyItem item=(TTrainApplyItem) mListView.getAdapter().getItem(position);
			if ( item != null )
			{
				// The selected item is parked in CMGlobal alongside the ID passed to
				// CMApplyInfoFragment.
				CMGlobal.getInstance().mTrainUIData.applyItem=item;
				CMApplyInfoFragment f=CMApplyInfoFragment.newInstance(item.GetID(),0,(int) id);
				((BaseActivity)getActivity()).startDialogFragmentForResult(f, REUQEST_TO_INFO, this);
			}
			
		}
		
		public static final int REUQEST_TO_INFO=1;

		@Override
		public void onFragmentResult(int requestCode, int resultCode, Intent data) {
			// A result whose index extra is not -1 removes that entry from the list; with no data
			// or no extra, nothing changes.
			if (requestCode==REUQEST_TO_INFO){
				int index=-1;
				if (data!=null){
					index=data.getIntExtra("index", -1);
				}
				if (index!=-1){
					mApplyList.RemoveSuccessItem(index);
				}
			}
			
		}
		
	}
	
	/**
	 * Pager adapter that creates each tab's inner fragment once and returns the same instance on
	 * later calls.
	 */
	public static class MyAdapter extends FragmentPagerAdapter {

		private ArrayList<Fragment> mFragments = new ArrayList<Fragment>();
		private ArrayList<String> mTitles = new ArrayList<String>();

		public MyAdapter(FragmentManager fm, Context cxt) {
			super(fm);
			// Titles are resolved once from TITLES up front, so getPageTitle needs no context.
			int count = TITLES.length;
			for (int i = 0; i < count; i++) {
				mTitles.add(cxt.getString(TITLES[i]));
			}
		}

		private Fragment newItem(int position) {
			Fragment fg = CMApplyListInnerFragment.newInstance(TABS[position]);
			return fg;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment f;

			if (mFragments.size() > position) {
				f = mFragments.get(position);
				if (f != null) {
					return f;
				}
			}

			// Pads the list with nulls up to the requested slot. For example, a first request for
			// position 2 on an empty list adds three nulls and then fills slot 2.
			while (mFragments.size() <= position) {
				mFragments.add(null);
			}

			f = newItem(position);
			mFragments.set(position, f);
			return f;
		}

		@Override
		public int getCount() {
			return TABS.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return mTitles.get(position);
		}
	}
}
