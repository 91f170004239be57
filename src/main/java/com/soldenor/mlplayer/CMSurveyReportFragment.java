/*
 * Shows survey lists in a tabbed pager. The outer fragment makes one page per entry of a
 * string-array resource, and each page is an inner list fragment that loads surveys through
 * CMSurveyList. The page index also serves as the completion mode (0 pending, 1 finished) and is
 * passed as "isCompleted", together with the optional id from the outer arguments; a non-empty id
 * switches loading to the per-train list. CMSurveyList reports back through OnUpdateDataFinish,
 * which stops the list spinners and redraws. Tapping a pending survey opens it as a dialog for
 * result, and an OK result drops that entry and reloads; tapping a finished one opens its analysis
 * page.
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
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorvoza.app.elearning.R;
import com.soldenor.mlplayer.business.CMGeneral;
import com.soldenor.mlplayer.business.CMMyInfo;
import com.soldenor.mlplayer.business.CMSurveyList;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TSurveyListItem;
import com.soldenor.mlplayer.ui.ViewPagerCustom;
import com.soldenor.mlplayer.ui.smarttablayout.SmartTabLayout;

import java.util.ArrayList;

import me.maxwin.view.XListView;

public class CMSurveyReportFragment extends BaseFragment {
	private CMMyInfo m_pCategory;
	/**
	 * Never changed here, so the pager always opens on the first tab.
	 */
	private int mCurCheckPosition = 0;
	private MyAdapter mAdapter = null;
	private SmartTabLayout rbgTab = null;
	private ViewPagerCustom mViewPager = null;
	/**
	 * Survey id from the "id" argument, handed unchanged to every page; empty or null means the
	 * general survey lists are loaded.
	 */
	private String mId = "";
	
	static public CMSurveyReportFragment newInstance(Bundle bundle) {
		CMSurveyReportFragment f = new CMSurveyReportFragment();
		f.setArguments(bundle);
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Built in onCreate with the child fragment manager, so the pages are nested under this
		// fragment and the adapter outlives view re-creation.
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

		String mTitle = null;
		if(getArguments() != null) {
			mTitle = getArguments().getString("title");
			mId = getArguments().getString("id");
		}

		if (mTitle == null || mTitle.length() == 0)
			setTitle(R.string.survey);
		else
			setTitle(mTitle);

		if (getActivity() instanceof CMMainUI)
			setLeftNavNone();
		else
			setLeftBack();
		if (m_pCategory == null) {
			m_pCategory = CMMyInfo.GetInstance();
		}
		rbgTab = (SmartTabLayout)getView().findViewById(R.id.radiogroup);
		mViewPager = (ViewPagerCustom)getView().findViewById(R.id.contentViewPagerExam);
		mViewPager.setAdapter(mAdapter);
		mViewPager.setCurrentItem(mCurCheckPosition);
		rbgTab.setViewPager(mViewPager);
		// With a single page the tab strip carries no choice, so it is hidden.
		if(mAdapter.getCount() == 1)
		{
			rbgTab.setVisibility(View.GONE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroyView() {
		if (mViewPager != null) {
			// The adapter is detached before the pager reference is dropped, so the pager stops
			// holding pages of a destroyed view.
			mViewPager.setAdapter(null);
			mViewPager = null;
		}
		if (m_pCategory != null) {
			m_pCategory.Cancel();
		}
		rbgTab = null;
		super.onDestroyView();
	}

	static class ViewFirstLoading {
		ProgressBar pbar;
		TextView txt;
	}

	public static class ViewHolder {
		TextView title;
		TextView detail;
		ImageView imgView;
	}

	/**
	 * Tab titles come from R.array.tab_survey_title; the page count is the length of that array.
	 */
	private class MyAdapter extends FragmentPagerAdapter{
		private ArrayList<Fragment> mFragments = new ArrayList<Fragment>();
		private ArrayList<String> ids = null;
		public MyAdapter(FragmentManager fm) {
			super(fm);
			TypedArray menuArray = getResources().obtainTypedArray(R.array.tab_survey_title);
			int count = menuArray.length();
			ids = new ArrayList<String>();
			for(int i = 0;i<count;i++){
				ids.add(menuArray.getString(i));
			}
		}

		private Fragment newItem(int position) {
			// The position is passed as isCompleted: page 0 becomes SURVEY_UNDO and page 1
			// SURVEY_FINISH; any further page matches neither case, so StartLoad loads nothing for
			// it.
			Fragment fg = CMSurveyReportInnerFragment.newInstance(CMSurveyReportFragment.this, ids.get(position),mId,position);
			return fg;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment f;
			// Pages are cached by position. For example, a first call for position 1 on an empty
			// cache adds two nulls, then stores the new page at index 1; position 0 is created
			// when it is asked for.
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
			return ids.get(position);
		}
	}
	/**
	 * One list page: it loads either pending or finished surveys into an XListView, depending on
	 * the isCompleted argument.
	 */
	public static class	CMSurveyReportInnerFragment extends PageFragment
			implements IMCommon.IMUpdateDataListener, AdapterView.OnItemClickListener, BaseActivity.OnFragmentResultListener{

		View titlelayout;
		private final int SURVEY_UNDO = 0;
		private final int SURVEY_FINISH = 1;
		XListView mlistView = null;
		SurveyListAdapter mAdapter = null;
		CMSurveyList mSurveyList = new CMSurveyList(this);
		private int mode = SURVEY_UNDO;
		private int isCompleted = SURVEY_UNDO;
		String mTitle = null;
		/**
		 * Index of the pending survey opened for answering, or -1 when none is open;
		 * onFragmentResult removes that entry.
		 */
		int choiseIndex = -1;
		String mId = "";
		public CMSurveyReportInnerFragment(){

		}
		public CMSurveyReportInnerFragment(BaseFragment parent) {
			super(parent);
		}

		public static CMSurveyReportInnerFragment newInstance(BaseFragment fragment,String title,
															  String surveyId,int isCompleted) {
			CMSurveyReportInnerFragment f = new CMSurveyReportInnerFragment(fragment);
			Bundle bundle = new Bundle();
			bundle.putString("title",title);
			bundle.putString("surveyId",surveyId);
			bundle.putInt("isCompleted", isCompleted);
			f.setArguments(bundle);
			return f;
		}
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
								 Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.ui_list, container, false);
			return v;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);

			Bundle bd = getArguments();
			if (bd != null) {
				mTitle = bd.getString("title");
				mode = bd.getInt("mode", SURVEY_UNDO);
				mId = bd.getString("surveyId");
				// Set from the tab position; it selects the loader in StartLoad, the detail text
				// in getView and the click action.
				isCompleted = bd.getInt("isCompleted");
			}

			if (mTitle == null || mTitle.length() == 0)
				setTitle(R.string.survey);
			else
				setTitle(mTitle);

			setLeftBack();
			setRightNaviNone();

			titlelayout = getView().findViewById(R.id.titlebar);
			// The list layout's own title bar is hidden; the title is set through setTitle
			// instead.
			titlelayout.setVisibility(View.GONE);

			mlistView = (XListView) getView().findViewById(R.id.list);
			mAdapter = new SurveyListAdapter(getActivity());
			mlistView.setAdapter(mAdapter);

			mlistView.setOnItemClickListener(this);

			// The adapter is also the pull listener, so a pull-to-refresh calls its onRefresh,
			// which runs StartLoad(true).
			mlistView.setXListViewListener(mAdapter);
			mlistView.setPullRefreshEnable(true);
			// Paging is off, which matches hasMore always returning false.
			mlistView.setPullLoadEnable(false);
			mlistView.setEmptyView(getEmptyLayout(1));
			// Posted so it runs after layout; the null check covers a view destroyed before the
			// runnable runs, since onDestroyView clears mlistView.
			mlistView.post(new Runnable() {

				@Override
				public void run() {
					if (mlistView != null) {
						mlistView.showHeadViewForRefresh();
					}
				}
			});
		}

		@Override
		protected void emptyRefresh() {
			mlistView.showHeadViewForRefresh();
			super.emptyRefresh();
		}

		@Override
		public void onFragmentResult(int requestCode, int resultCode,
									 Intent data) {
			if (resultCode == Activity.RESULT_OK) {
				// the answered survey leaves the pending list
				if (choiseIndex >= 0) {
					// choiseIndex was taken from the item id, which getItemId sets equal to the
					// position, so it indexes mSurveyList directly.
					mSurveyList.RemoveItem(choiseIndex);
					mAdapter.notifyDataSetChanged();
					choiseIndex = -1;
				}
				// After the local removal, the list is reloaded from the server on the next UI
				// pass.
				mlistView.post(new Runnable() {
					@Override
					public void run() {
						StartLoad(false);
					}
				});
				cancelWait();
			}
		}

		@Override
		public void onResume() {
			super.onResume();
		}

		@Override
		public void onDestroyView() {
			if (mlistView != null) {
				mlistView.setAdapter(null);
				mlistView = null;
			}
			super.onDestroyView();
		}

		@Override
		public void OnUpdateDataFinish(int Result) {
			cancelWait();
			if (getView() != null) {
				if (mlistView != null) {
					// Restores the divider height before the refreshed rows are drawn.
					mlistView.setDividerHeight(1);
				}
				mlistView.stopLoadMore();
				mlistView.stopRefresh();
				showCallbackMsg(Result);
				mAdapter.notifyDataSetChanged();
			}
		}

		@Override
		public void OnUpdateDataProgress(int nPercent) {
		}

		static class ViewFirstLoading {
			ProgressBar pbar;
			TextView txt;
		}

		public static class ViewHolder {
			TextView title;
			TextView detail;
			ImageView imgView;
		}

		private class SurveyListAdapter extends BaseAdapter implements XListView.IXListViewListener {
			private LayoutInflater mInflater = null;

			public SurveyListAdapter(Context context) {
				mInflater = LayoutInflater.from(context);
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder holder = null;
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.li_surveylist, parent, false);
					holder = new ViewHolder();
					holder.title = (TextView) convertView.findViewById(R.id.text);
					holder.detail = (TextView) convertView.findViewById(R.id.detail);
					holder.imgView = (ImageView) convertView.findViewById(R.id.image);
					convertView.setTag(holder);
				} else
					holder = (ViewHolder) convertView.getTag();
				TSurveyListItem item = (TSurveyListItem) getItem(position);
				holder.title.setText(item.GetTitle());
				// Pending surveys show the invite and completion counts, and finished ones show
				// the completion time; both format strings are rendered through Html.fromHtml.
				if(isCompleted == SURVEY_UNDO) {
					holder.detail.setText(Html.fromHtml(getString(R.string.survey_detail,item.GetInvitecount(),item.GetCompletecount())));
				} else {
					holder.detail.setText(Html.fromHtml(getString(R.string.survey_finish_time,item.GetCompletetime())));
				}
				return convertView;
			}

			@Override
			public int getCount() {
				int nCount = 0;
				nCount = mSurveyList.size();
				return nCount;
			}

			@Override
			public Object getItem(int position) {
				return mSurveyList.get(position);
			}

			@Override
			public long getItemId(int position) {
				// The id is the position, which onItemClick stores as choiseIndex.
				return position;
			}

			@Override
			public void onRefresh() {
				StartLoad(true);
			}

			@Override
			public void onLoadMore() {
			}

			@Override
			public boolean hasMore() {
				return false;
			}

		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
								long id) {
			TSurveyListItem item = (TSurveyListItem) mlistView
					.getAdapter().getItem(position);
			if (item != null) {
				// Finished surveys open a web page built from the item's analysis URL, formatted
				// by FormatUrlBySID and pushed onto the details stack.
				if(isCompleted == SURVEY_FINISH) {
					CMGeneral general = new CMGeneral();
					CMWmlMycenterFragment fragment = CMWmlMycenterFragment.newInstance("",general.FormatUrlBySID(item.GetAnalyze()),getString(R.string.survey_result));
					((BaseActivity)getActivity()).PushFragmentToDetailsWithPopAll(fragment);
				} else {
					choiseIndex = (int) id;
					// The selected item is put in the shared CMGlobal UI data before the survey
					// fragment opens.
					CMGlobal.getInstance().mExamExeciseUIData.surveyitem = item;
					// Request code 1 with this fragment as listener, so the answer comes back
					// through onFragmentResult.
					CMSurveyMedelFragment fragment = CMSurveyMedelFragment.newInstance(0, 1, item.GetID(),getString(R.string.survey));
					((BaseActivity) getActivity()).startDialogFragmentForResult(fragment, 1, this);
				}
			}
		}

		/**
		 * An empty or null mId uses GetList with the finished flag; otherwise GetTrainSurveyList
		 * filters by mId with the same flag. For example, the finished tab with id "" calls
		 * GetList(true).
		 */
		public void StartLoad(boolean isRefresh) {
			switch (isCompleted) {
				case SURVEY_UNDO:
					if(TextUtils.isEmpty(mId)) {
						mSurveyList.GetList(false);
					} else {
						mSurveyList.GetTrainSurveyList(mId,false);
					}
					break;
				case SURVEY_FINISH:
					if(TextUtils.isEmpty(mId)) {
						mSurveyList.GetList(true);
					} else {
						mSurveyList.GetTrainSurveyList(mId,true);
					}
					break;
				default:
					break;
			}
		}

		@Override
		protected void onSelected() {
			if(getView() != null && mAdapter != null) {
				getView().post(new Runnable() {
					@Override
					public void run() {
						if (mlistView != null){
							mlistView.showHeadViewForRefresh();
						}
					}
				});
			}
		}
	}
}
