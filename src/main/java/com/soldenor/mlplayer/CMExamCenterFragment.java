/*
 * Shows the exam center as tabbed pages. The outer fragment picks its title from a top category
 * item or its arguments, and builds one inner list page per entry of a string-array resource. Each
 * page switches on that entry's string id to load and show either exam lists or exercise lists,
 * using pull-to-refresh and load-more. When a list object reports back through OnUpdateDataFinish,
 * the adapter is redrawn. Tapping a row puts the item and its list into a global UI data holder
 * and opens a dialog fragment for a result. On the uncompleted tab, when not offline, failed exam
 * submissions stored locally are offered for resubmission one at a time.
 */
package com.soldenor.mlplayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorvoza.app.elearning.R;
import com.soldenor.mlplayer.business.CMCategory;
import com.soldenor.mlplayer.business.CMCategoryItem;
import com.soldenor.mlplayer.business.CMExam;
import com.soldenor.mlplayer.business.CMExamFailedList;
import com.soldenor.mlplayer.business.CMExamFailedListItem;
import com.soldenor.mlplayer.business.CMExamList;
import com.soldenor.mlplayer.business.CMExerciseList;
import com.soldenor.mlplayer.business.CMGeneral;
import com.soldenor.mlplayer.business.CMMyInfo;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TExamListItem;
import com.soldenor.mlplayer.business.TExerciseListItem;
import com.soldenor.mlplayer.ui.ViewPagerCustom;
import com.soldenor.mlplayer.ui.alertdialog.SweetAlertDialog;
import com.soldenor.mlplayer.ui.smarttablayout.SmartTabLayout;

import java.util.ArrayList;

import me.maxwin.view.XListView;

public class CMExamCenterFragment extends BaseFragment
{
	/**
	 * Page selected when the pager is attached; nothing here changes it from 0, so the first tab
	 * opens.
	 */
	private int mCurCheckPosition = 0;
	private MyAdapter mAdapter = null;
	private CMCategoryItem mItem = null;
	private SmartTabLayout rbgTab = null;
	private ViewPagerCustom mViewPager = null;

	/**
	 * Writes "index" into the caller's own bundle and uses that bundle as the arguments, so the
	 * bundle must not be null; a "title" entry placed in it is read later as a fallback title.
	 */
	public static CMExamCenterFragment newInstance(int index, Bundle bundle)
	{
		CMExamCenterFragment f = new CMExamCenterFragment();
		bundle.putInt("index", index);
		f.setArguments(bundle);
		return f;
	}
	
	/**
	 * Singleton fetched lazily in onActivityCreated and cancelled when the view is torn down.
	 */
	private CMMyInfo m_pCategory;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		CMCategory pCat = CMCategory.GetInstance();
		mItem = new CMCategoryItem();
		// Fills mItem with the top category item at the "index" argument, so arguments must be set
		// before onCreate runs.
		pCat.GetTopItem(getArguments().getInt("index"), mItem);

		// The adapter is built once per fragment, so its cached pages outlive view recreation.
		mAdapter = new MyAdapter(getChildFragmentManager());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.ui_examcenter, container, false);
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (getArguments() != null)
		{
			String t = getArguments().getString("title");
		}

		String title = getArguments().getString("title");
		// Title precedence: a non-empty category title wins, then a non-empty "title" argument,
		// then the default exam center string.
		if (mItem != null && !mItem.GetTitle().equals(""))
			setTitle(mItem.GetTitle());
		else if (title != null && title.length() > 0)
			setTitle(title);
		else
			setTitle(getString(R.string.examcenter));

		// Inside the main UI the left nav button is hidden; anywhere else it acts as back.
		if (getActivity() instanceof CMMainUI)
		{
			setLeftNavNone();
		}
		else
		{
			setLeftBack();	
		}
		
		if (m_pCategory == null)
		{
			m_pCategory = CMMyInfo.GetInstance();
		}
		
		rbgTab = (SmartTabLayout) getView().findViewById(R.id.radiogroup);
		mViewPager = (ViewPagerCustom) getView().findViewById(R.id.contentViewPagerExam);
		
		// The pager gets its adapter before the tab strip binds to it, because the tab strip
		// builds its tabs from the pager's adapter and page titles.
		mViewPager.setAdapter(mAdapter);
		mViewPager.setCurrentItem(mCurCheckPosition);
		rbgTab.setViewPager(mViewPager);
		
		// With a single page the tab strip is hidden and only the list shows.
		if (mAdapter.getCount() == 1)
			rbgTab.setVisibility(View.GONE);
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onDestroyView() {
		if (mViewPager != null)
		{
			// Detaching the adapter lets the pager release its pages before the view goes away;
			// the adapter itself is kept for the next view.
			mViewPager.setAdapter(null);
			mViewPager = null;
		}
		if (m_pCategory != null)
		{
			m_pCategory.Cancel();
		}
		
		rbgTab = null;
		super.onDestroyView();
	}
	
	/**
	 * Each entry of the tab_exam_title array gives a string id that serves both as the tab title
	 * and as the page type passed to the inner fragment.
	 */
	private class MyAdapter extends FragmentPagerAdapter
	{
		private ArrayList<Fragment> mFragments = new ArrayList<Fragment>();
		private ArrayList<Integer> ids = null;

		public MyAdapter(FragmentManager fm) {
			super(fm);
			// The typed array is recycled once the ids are copied out; an entry that is not a
			// resource yields id 0.
			TypedArray menuArray = getResources().obtainTypedArray(R.array.tab_exam_title);
			int count = menuArray.length();
			ids = new ArrayList<Integer>();
			for (int i = 0; i < count; i++) {
				int strId = menuArray.getResourceId(i, 0);
				ids.add(strId);
			}
			menuArray.recycle();
		}
		
		private Fragment newItem(int position) {
			Fragment fg = CMEaxmCenterInnerFragment.newInstance(CMExamCenterFragment.this, ids.get(position));
			return fg;
		}
		
		/**
		 * Pages are created lazily and cached by position. The cache is padded with nulls so
		 * positions can be filled in any order: if position 2 is asked for first, the list becomes
		 * three nulls and only slot 2 is set.
		 */
		@Override
		public Fragment getItem(int position)
		{
			Fragment f;
			if (mFragments.size() > position) {
				f = mFragments.get(position);
				if (f != null) {
					return f;
				}
			}
	
			while (mFragments.size() <= position) {
				mFragments.add(null);
			}
	
			f = newItem(position);
			mFragments.set(position, f);
			return f;
		}

		@Override
		public int getCount() {
			return ids.size();
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			return CMExamCenterFragment.this.getString(ids.get(position));
		}
	}
	
	/**
	 * One list page. mType holds the string id from the tab array, and it decides which list
	 * object, row layout and detail text the page uses.
	 */
	public static class CMEaxmCenterInnerFragment extends PageFragment implements IMCommon.IMUpdateDataListener, BaseActivity.OnFragmentResultListener
	{
		private XListView mlistView = null;
		private CMExamListAdapter mEAdapter;
		/**
		 * Recomputed on every getCount call.
		 */
		private int	nCount = -1;
		private int mType;
		private CMExamList m_pExamList;
		private CMExerciseList m_Exercise;
		/**
		 * With mode 0 the page sits inside a tab with no title bar. Any other mode shows its own
		 * title bar and back button, and mode 1 loads lists scoped to sTrainId.
		 */
		private int mode = 0;
		private String mTitle = "";
		/**
		 * Set when the page is selected before its view or adapter exists, so that
		 * onActivityCreated starts the load later.
		 */
		private boolean mNeedLoad = false;
		private String sTrainId = "";
		/**
		 * Row id of the last tapped exam; it is removed from the uncompleted list after an OK
		 * result.
		 */
		private int currIndex = -1;

		public CMEaxmCenterInnerFragment()
		{
			
		}
		
		public CMEaxmCenterInnerFragment(BaseFragment parent)
		{
			super(parent);
		}
		
		/**
		 * Tab form: mode 0, with no id or title, so the page has no title bar of its own.
		 */
		public static CMEaxmCenterInnerFragment newInstance(BaseFragment parent, int nType) {
			CMEaxmCenterInnerFragment f = new CMEaxmCenterInnerFragment(parent);

			Bundle bd = new Bundle();
			bd.putInt("index", nType);
			bd.putInt("mode", 0);
			f.setArguments(bd);

			return f;
		}
		
		public static CMEaxmCenterInnerFragment newInstance(BaseFragment parent, int nType, int mode, String sid, String mtitle ) 
		{
			CMEaxmCenterInnerFragment f = new CMEaxmCenterInnerFragment(parent);

			Bundle bd = new Bundle();
			bd.putInt("index", nType);
			bd.putInt("mode", mode);
			bd.putString("id", sid);
			bd.putString("title", mtitle);
			f.setArguments(bd);

			return f;
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.list, container, false);

			return v;
		}
		
		@Override
		public void onDestroyView() {
			// Pending requests of both list objects are cancelled. The lists and the adapter stay
			// on the fragment, so their data survives view recreation.
			if (m_pExamList != null)
			{
				m_pExamList.Cancel();
			}
			if( m_Exercise != null )
			{
				m_Exercise.Cancel();
			}
			if (mlistView != null)
			{
				mlistView.setAdapter(null);
				mlistView = null;
			}
			
			super.onDestroyView();
		}
		
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			
			View title_layout = getView().findViewById(R.id.title_layout);

			Bundle bd = getArguments();
			if(bd != null)
			{
				sTrainId = bd.getString("id");
				// A missing "id" becomes an empty string, so the train requests always get a
				// non-null id.
				if(sTrainId ==  null )
				{
					sTrainId = "";
				}
				mode = getArguments().getInt("mode", 0);
				mType = bd.getInt("index");
				mTitle = bd.getString("title", "");
			}
			
			// A non-zero mode gives the page its own title bar and a back button that finishes it.
			if (mode != 0)
			{
				title_layout.setVisibility(View.VISIBLE);
				setTitle(mTitle);
				
				Button v = (Button) getView().findViewById(R.id.leftbutton);
				v.setVisibility(View.VISIBLE);
				v.setBackgroundResource(R.drawable.top_button_back);
				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
			}
			else
			{
				title_layout.setVisibility(View.GONE);
			}
			
			mlistView = (XListView)getView().findViewById(R.id.list);
			// The adapter is reused across view recreation, keeping rows already loaded.
			if (mEAdapter == null)
			{
				mEAdapter = new CMExamListAdapter(getActivity());
			}
			mlistView.setAdapter(mEAdapter);
			mlistView.setPullLoadEnable(true);
			mlistView.setPullRefreshEnable(true);
			// The adapter is also the list's pull-refresh, load-more and item-click listener.
			mlistView.setXListViewListener(mEAdapter);
			mlistView.setOnItemClickListener(mEAdapter);
			mlistView.setEmptyView(getEmptyLayout(1));

			// Outside tab mode loading starts at once by showing the refresh header, which is how
			// every reload in this file is started.
			if (mode != 0)
			{
				if (mlistView != null)
					mlistView.showHeadViewForRefresh();
			}
			else if (mNeedLoad && mEAdapter.getCount() <= 0)
			{
				mNeedLoad = false;
				getView().post(new Runnable() {
					@Override
					public void run() {
						if (mlistView != null)
							mlistView.showHeadViewForRefresh();
					}
				});
			}
		}
		
		@Override
		protected void emptyRefresh() {
			// A tap on the empty view reloads through the refresh header.
			mlistView.showHeadViewForRefresh();
			super.emptyRefresh();
		}
		
		@Override
		public void onResume() {
			super.onResume();
			// Redrawing makes getItem refresh each exam item from its list, so rows show changes
			// made on screens opened from this page.
			if (mEAdapter != null)
				mEAdapter.notifyDataSetChanged();
		}

		public static class ViewHolder 
		{
			TextView text;
			TextView detail;
			TextView tag;
		}
	
		/**
		 * Serves rows from m_pExamList or m_Exercise, chosen by mType, and handles refresh,
		 * load-more and clicks for the list.
		 */
		private class CMExamListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, XListView.IXListViewListener
		{		
			private LayoutInflater mInflater = null;
			public boolean isRefresh = false;
			
			public CMExamListAdapter(Context context) 
			{
				super();
				mInflater = LayoutInflater.from(context);
			}
			
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) 
			{
				ViewHolder holder;
				String string;
				if (convertView == null)
				{
					convertView = mInflater.inflate(R.layout.li_examlist, parent, false);

					holder = new ViewHolder();
					holder.text = (TextView)convertView.findViewById(com.emm.sdk.R.id.text);
					holder.detail = (TextView)convertView.findViewById(R.id.detail);
					holder.tag = (TextView)convertView.findViewById(R.id.tag);
					convertView.setTag(holder);
				}
				else
					holder = (ViewHolder)convertView.getTag();
				
				convertView.setVisibility(View.VISIBLE);
				// Recycled rows may still carry an old status tag, so the tag is cleared before
				// each bind; exercise rows and not-started exams leave it empty.
				holder.tag.setText("");
				
				switch(mType)
				{
						case R.string.examlist:
						case R.string.examlist_completed:
						case R.string.examlist_uncomplete:
						{
							//set Exam item
							TExamListItem exam = (TExamListItem)getItem(position);
							
							// A positive current number means the exam has been taken, so the row
							// shows score and completion time instead of progress.
							if (exam.GetCurrNumber() > 0)
							{
								String scores =  exam.GetTestscores();
							
								// An empty completion time is shown with the "just now" text.
								if(exam.GetCompletetime().equals("") )
								{
									string = "，" + 	getString(R.string.exam_examlist_detail3, getString(R.string.examjustnow) );	
								}
								else
								{
									string = "，" + 	getString(R.string.exam_examlist_detail3, exam.GetCompletetime() );			
								}
								// A score of "-1" is shown as "***". The score part is placed
								// before the time part, which begins with a full-width comma.
								if(scores.equals("-1"))
								{
									string =  getString(R.string.exam_examlist_detail2, "***" ) + string;
								}
								else
								{
									string =  getString(R.string.exam_examlist_detail2, scores  ) + string;
								}
							
								// The score string is parsed as a number. -1 selects the marking
								// tag; otherwise, for example, score 85 against pass mark 60 gets
								// the pass tag and 50 gets the fail tag.
								float testScores = Float.parseFloat(exam.GetTestscores());
								if( testScores == -1 )
								{
									holder.tag.setTextColor(getResources().getColor(R.color.text_important));
									holder.tag.setText(getString(R.string.exam_disable_marking));
								}
								else if( testScores >= exam.GetPassmark()) 
								{
									holder.tag.setTextColor(getResources().getColor(R.color.state_success));
									holder.tag.setText(getString(R.string.exam_disable_pass));
								}
								else
								{
									holder.tag.setTextColor(getResources().getColor(R.color.state_error));
									holder.tag.setText(getString(R.string.train_applied_nopass1));
								}
								
							} 
							
							//未开始考试
							else 
							{
								// For an exam not yet started, the text gets the required count
								// and the completed count (required minus uncompleted). For
								// example, 5 required with 3 uncompleted gives 5 and 2.
								string = getString(R.string.exam_examlist_detail1, exam.GetRequirecount(), exam.GetRequirecount() - exam.GetUncompletecount() );
							}
						
							holder.text.setText(exam.GetTitle());
							holder.detail.setText(Html.fromHtml(string));
								
							break;
						}
						case R.string.exercisecategory:
						{
							TExerciseListItem item = (TExerciseListItem) getItem(position);
							
							// Exercise rows show completed versus total questions; the text passes
							// through Html.fromHtml like the exam rows, so the resource strings
							// may carry markup.
							string = String.format(getString(R.string.exam_exercise_detail),
							item.GetCompleteCount(), item.GetQuestioncount() );
							holder.text.setText(item.GetTitle());
							holder.detail.setText(Html.fromHtml(string));
							
							break;
						}
				}
				
				return convertView;
			}
			
			@Override
			public int getCount() 
			{
				// Gives 0 until LoadData has created the matching list object, and for any type
				// not handled here.
				nCount = 0;
			
				switch(mType)
				{
					case R.string.examlist:
					case R.string.examlist_completed:	
					case R.string.examlist_uncomplete:
						if (m_pExamList != null)
							nCount = m_pExamList.size();
						break;
					case R.string.exercisecategory:
						if( m_Exercise != null )
							nCount = m_Exercise.size();
						break;
				}
				
				return nCount;
			}
	
			@Override
			public Object getItem(int position) {
				Object o = null;
			
				switch(mType)
				{
					case R.string.examlist:
					case R.string.examlist_completed:
					case R.string.examlist_uncomplete:
							// Every exam item fetched, for drawing or for a click, is refreshed
							// from its list first.
							TExamListItem ite = m_pExamList.get(position);
							m_pExamList.Refresh(ite);
							o = ite;
						break;
					case R.string.exercisecategory:
						o = m_Exercise.get(position);
						break;
				}
				
				return o;
			}
	
			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public void onRefresh() 
			{
				// Reloads from the start through LoadData and marks the adapter as refreshing.
				LoadData(true);
				isRefresh = true;
			}
	
			@Override
			public void onLoadMore() 
			{
				// Asks the list object for the next page only while it reports more.
				if (hasMore()) 
				{
					switch(mType)
					{
						case R.string.examlist:
						case R.string.examlist_completed:
						case R.string.examlist_uncomplete:
							if (m_pExamList != null)
							{
								m_pExamList.RequestMore();
							}
							break;
						case R.string.exercisecategory:
							if( m_Exercise != null )
							{
								m_Exercise.RequestMore();
							}
							break;
					}
				}
			}

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) 
			{	
				// The item is read through the list's own adapter, so the header row is accounted
				// for: a header yields a null item and is ignored. With one header, a tap at
				// position 3 gives id 2, the data row index.
				Object item = mlistView.getAdapter().getItem(position);
				if (item != null)
				{
					switch ( mType )
					{
						case R.string.examlist:
						case R.string.examlist_completed:
						case R.string.examlist_uncomplete:
								currIndex = (int)id;
								TExamListItem examitem = (TExamListItem)item;
								// The tapped item and its whole list go into the global UI data
								// holder before the dialog fragment opens. Its result comes back
								// to onFragmentResult with request code 1.
								CMGlobal.getInstance().mExamExeciseUIData.examitem = examitem;
								CMGlobal.getInstance().mExamExeciseUIData.examelist  = m_pExamList;
								CMSurveyMedelFragment frag = CMSurveyMedelFragment.newInstance(0, 3, examitem.GetID(), null);
								((BaseActivity)getActivity()).startDialogFragmentForResult(frag, 1, CMEaxmCenterInnerFragment.this);
							break;
						case R.string.exercisecategory:
							TExerciseListItem execise = (TExerciseListItem )item;
							CMGlobal.getInstance().mExamExeciseUIData.exciseitem = execise;
							CMGlobal.getInstance().mExamExeciseUIData.exexiselist  = m_Exercise;
							CMSurveyMedelFragment fragment = CMSurveyMedelFragment.newInstance(0, 2, execise.GetID(), null);
							((BaseActivity)getActivity()).startDialogFragmentForResult(fragment, 1, CMEaxmCenterInnerFragment.this);
							
							break;
					}
				}
			}

			@Override
			public boolean hasMore() 
			{
				// Remains false until a list object exists.
				boolean hasMore = false;
				switch(mType)
				{
					case R.string.examlist:
					case R.string.examlist_completed:
					case R.string.examlist_uncomplete:
						if (m_pExamList != null)
						{
							hasMore = !m_pExamList.IsEnd();
						}
						break;
					case R.string.exercisecategory:
						if( m_Exercise != null )
						{
							hasMore = !m_Exercise.IsEnd();
						}	
						break;
				}
				
				return hasMore;
			}	
		}

		@Override
		public void OnUpdateDataProgress(int nPercent) {

		}

		@Override
		public void OnUpdateDataFinish(int Result) 
		{
			// The wait indicator is cancelled even when the view is gone. After that, both the
			// footer and header spinners are stopped and the rows redrawn.
			cancelWait();
			if (getView() == null)
				return;
			
			mlistView.stopLoadMore();
			mlistView.stopRefresh();
			mEAdapter.notifyDataSetChanged();
			if (mlistView != null)
				mlistView.setDividerHeight(1);
			showCallbackMsg(Result);
		}
		
		/**
		 * Each call creates the list object if needed and re-attaches this fragment as its
		 * listener before requesting. Exam-list and completed pages pass true and the uncompleted
		 * page passes false, both to the train request and to the general request.
		 */
		public void LoadData(boolean bRefresh)
		{
			switch(mType)
			{
				case R.string.examlist:
					//loading data
					if (m_pExamList == null)
					{
						m_pExamList = new CMExamList();
					}
					m_pExamList.SetListener(this);
					if(mode == 1)
					{
						m_pExamList.GetTrainList( sTrainId, true);
					}
					else
					{
						m_pExamList.GetList( true );
					}
					break;
				case R.string.examlist_completed:
					if (m_pExamList == null)
					{
						m_pExamList = new CMExamList();
					}
					m_pExamList.SetListener(this);
					if(mode == 1)
					{
						m_pExamList.GetTrainList( sTrainId, true);
					}
					else
					{
						m_pExamList.GetList( true );
					}
					break;
				case R.string.examlist_uncomplete:
					if (m_pExamList == null)
					{
						m_pExamList = new CMExamList();
					}
					m_pExamList.SetListener(this);
					if(mode == 1)
					{
						m_pExamList.GetTrainList( sTrainId, false);
					}
					else
					{
						m_pExamList.GetList( false );
					}
					break;
				case R.string.exercisecategory:
					if( m_Exercise == null)
					{
						m_Exercise = new CMExerciseList();
					}
					m_Exercise.SetListener(this);
					// The exercise case rereads mode from the arguments instead of using the field
					// alone.
					mode = getArguments().getInt("mode", 0);
					if(mode == 1)
					{
						m_Exercise.GetTrainList(sTrainId);
					}
					else
					{
						m_Exercise.GetList();	
					}
					break;
			}
			
		}

		@Override
		protected void onSelected() 
		{
			// When not offline, selecting the uncompleted tab first walks the stored failed
			// submissions, starting at the first.
			CMGeneral general = new CMGeneral();
			if (general.IsOffline() == false)
			{
				if (mType == R.string.examlist_uncomplete)
					createDialog(0);
			}
			if (getView() != null && mEAdapter != null)
			{
				// The exercise page reloads on selection only when it has no rows; every other
				// page reloads each time it is selected. Without a view or adapter the load is
				// deferred through mNeedLoad.
				switch(mType)
				{
					case R.string.exercisecategory:
						if( mEAdapter.getCount() == 0 )
						{
							mNeedLoad = false;
							getView().post(new Runnable() 
							{
								@Override
								public void run() {
									if (mlistView != null)
										mlistView.showHeadViewForRefresh();
								}
							});
						}
						break;
					default:
						mNeedLoad = false;
						getView().post(new Runnable() {
							@Override
							public void run() {
								if (mlistView != null)
									mlistView.showHeadViewForRefresh();
							}
						});
						break;
				}
			}
			else
			{
				mNeedLoad = true;
			}
		}

		@Override
		public void onFragmentResult(int requestCode, int resultCode, Intent data) 
		{
			// An OK result on the uncompleted tab removes the tapped exam from the list. A refresh
			// result reloads the page instead. Either way the rows are redrawn.
			if (resultCode == Activity.RESULT_OK)
			{
				if (mType == R.string.examlist_uncomplete)
				{
					if (currIndex != -1)
						m_pExamList.RemoveItem(currIndex);
				}
			}
			else if (resultCode == CMExamExerciseFragment.RESULT_DOREFRESH)
			{
				if (mlistView != null)
					mlistView.showHeadViewForRefresh();
			}
			mEAdapter.notifyDataSetChanged();
		}

		/**
		 * Shows one failed submission, chosen by its index in the stored list, with resubmit and
		 * cancel choices. The list is reloaded from the database on each call, so removals are
		 * seen. An index at or past the count closes any open dialog and ends the walk.
		 */
		public void createDialog(final int index) 
		{
			final CMExamFailedList failedList = CMExamFailedList.GetInstance();
			failedList.LoadFromDB();
			if (failedList.GetItemCount() <= index)
			{
				if (mAlertDialog != null)
				{
					mAlertDialog.dismiss();
				}
				return;
			}
	
			final CMExamFailedListItem failedListItem = new CMExamFailedListItem();
			failedList.GetItem(index, failedListItem);
			if (mAlertDialog != null)
			{
				mAlertDialog.dismiss();
			}

			// Cancel skips to index + 1 and the dialog cannot be dismissed otherwise. Confirm
			// loads the exam by id from the database, commits it, and switches the dialog to a
			// committing state.
			mAlertDialog = new SweetAlertDialog(getActivity(), 3)
			.setTitleText(getString(R.string.exam_commit_fail2, failedListItem.GetTitle())).setContentText(null)
			.setCancelText(getString(com.emm.sdk.R.string.cancel)).setConfirmText(getString(R.string.commitexamagain))
			.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
				@Override
				public void onClick(SweetAlertDialog sweetAlertDialog) {

					final CMExam cmExam = new CMExam();
					cmExam.SetListener(null, new IMCommon.IMSimpleResultListener() {
						@Override
						public void OnRequestFinish(int Result) 
						{
							// Results 0, -41 and -42 all remove the stored submission and differ
							// only in the message shown. Any other result opens a retry dialog.
							if (Result == 0 || Result == -41 || Result == -42) 
							{
								failedList.RemoveItem(failedListItem);
								String mMyToastStr = "";
								if( Result == -41 )
								{
									mMyToastStr = getString(R.string.exam_question_changed);
								}
								else if( Result == -42 )
								{
									mMyToastStr = getString(R.string.beyond_exam_count);
								}
								else
								{
									mMyToastStr = getString(R.string.commitexamsuccess);
								}
								if (mAlertDialog != null)
								{
									mAlertDialog.setTitleText(mMyToastStr).setContentText(null).setConfirmText(getString(R.string.OK))
									.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
										@Override
										public void onClick(SweetAlertDialog sweetAlertDialog) {
											getView().post(new Runnable() {
												@Override
												public void run() {
													if (mlistView != null)
														mlistView.showHeadViewForRefresh();
												}
											});
											// After a removal the same index is shown again,
											// because the next item has moved into that slot: with
											// A, B and C stored, committing A at 0 leaves B at 0.
											createDialog(index);
										}
									}).changeAlertType(2);
								}
								else
								{
									// With no dialog open, the message is reported through
									// toastStr and showCallbackMsg instead.
									toastStr = mMyToastStr;
									showCallbackMsg(Result);
								}
							}
							else 
							{
								if (mAlertDialog != null)
								{
									mAlertDialog.dismiss();
								}
								mAlertDialog = new SweetAlertDialog(getActivity(), 3)
								.
								setTitleText(getString(R.string.exam_commit_fail)).
								setContentText(null).setCancelText(getString(com.emm.sdk.R.string.cancel)).setConfirmText(getString(R.string.commitexamagain))
								.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
									@Override
									public void onClick(SweetAlertDialog sweetAlertDialog) {
										if (cmExam != null) {
											// A retry commits the same exam object again, whose
											// listener still routes the result back into the
											// handling above.
											cmExam.Commit();
											sweetAlertDialog.setTitleText(getString(R.string.committing)).changeAlertType(5);
										}
									}
								});
								mAlertDialog.setCancelable(false);
								mAlertDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
									@Override
									public void onClick(SweetAlertDialog sweetAlertDialog) {
										createDialog(index + 1);
									}
	
								});
								mAlertDialog.show();
							}
						}
					});
	
					cmExam.setExamId(failedListItem.GetID());
					cmExam.LoadFromDB();
					cmExam.Commit();
					sweetAlertDialog.setTitleText(getString(R.string.committing)).changeAlertType(5);
				}
			});
			mAlertDialog.setCancelable(false);
			mAlertDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
				@Override
				public void onClick(SweetAlertDialog sweetAlertDialog) {
					createDialog(index + 1);
				}
	
			});
			mAlertDialog.show();
		}
	}

	/**
	 * Holder pairing a progress bar with a text label.
	 */
	static class ViewFirstLoading {
		ProgressBar pbar;
		TextView txt;
	}

}
