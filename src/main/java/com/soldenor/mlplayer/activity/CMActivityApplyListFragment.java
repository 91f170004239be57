/*
 * Hosts three tabs of activity sign-up lists (not applied, applied, ended) in a view pager with a
 * tab strip. TABS holds the state tag each tab requests, which the detail screen also compares
 * against, TITLES holds the tab labels, and STATE holds the row status labels, built once and
 * shared by every list row. Each tab is a CMApplyListInnerFragment that owns its
 * CMActivityApplyList, shows it through CMApplyAdapter (which also serves pull-to-refresh and
 * load-more), and refreshes when the tab is selected. Tapping a row stores the entry in the global
 * UI data and opens the detail screen for a result; a returned index removes that row.
 */
package com.soldenor.mlplayer.activity;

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
import com.soldenor.mlplayer.business.CMActivityApplyList;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TActivityApplyItem;
import com.soldenor.mlplayer.ui.ViewPagerCustom;
import com.soldenor.mlplayer.ui.smarttablayout.SmartTabLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import me.maxwin.view.XListView;

public class CMActivityApplyListFragment extends BaseFragment {
	/**
	 * Order must match TITLES and the pager pages; the detail screen uses these same tags as entry
	 * states.
	 */
	public static final String[] TABS = { "noapply", "applied", "over" };
	public static final int[] TITLES = { R.string.train_noapply,
			R.string.train_applied, R.string.train_over };
	/**
	 * Entries 0 to 2 are indexed by an entry's GetIsPass code and entry 3 is the ended label;
	 * being static, it is shared by all instances.
	 */
	public static ArrayList<String> STATE = null;

	private SmartTabLayout rbgTab = null;
	private ViewPagerCustom mViewPager = null;
	private MyAdapter mAdapter = null;
	/**
	 * Never changed in this class, so the pager always starts on the first tab.
	 */
	private int mCurCheckPosition = 0;

	public static CMActivityApplyListFragment newInstance(Bundle bd) {
		CMActivityApplyListFragment f = new CMActivityApplyListFragment();
		f.setArguments(bd);
		return f;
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

		mAdapter = new MyAdapter(getChildFragmentManager(), getActivity());

		String mTitle = null;
		if (getArguments() != null) {
			mTitle = getArguments().getString("title");
		}
		if (mTitle == null || mTitle.length() == 0) {
			setTitle(getString(R.string.activity_apply));
		} else {
			setTitle(mTitle);
		}

		// No back arrow when hosted by the main screen; a back arrow in any other host.
		if (getActivity() instanceof CMMainUI) {
			setLeftNavNone();
		} else {
			setLeftBack();
		}

		rbgTab = (SmartTabLayout) getView().findViewById(R.id.radiogroup);
		mViewPager = (ViewPagerCustom) getView().findViewById(
				R.id.contentViewPagerExam);
		mViewPager.setAdapter(mAdapter);
		mViewPager.setCurrentItem(mCurCheckPosition);
		rbgTab.setViewPager(mViewPager);

		// Filled only on the first creation and reused by all later instances and adapters.
		if (STATE == null) {
			STATE = new ArrayList<String>();
			STATE.add(getString(R.string.train_applied_auditing));
			STATE.add(getString(R.string.train_applied_success_tag));
			STATE.add(getString(R.string.train_applied_nopass1));
			STATE.add(getString(R.string.train_over));
		}
	}

	/**
	 * Builds each tab's fragment once and caches it by position for later getItem calls.
	 */
	public static class MyAdapter extends FragmentPagerAdapter {
		private ArrayList<Fragment> mFragments = new ArrayList<Fragment>();
		private ArrayList<String> mTitles = new ArrayList<String>();

		public MyAdapter(FragmentManager fm, Context cxt) {
			super(fm);
			int count = TITLES.length;
			for (int i = 0; i < count; ++i) {
				mTitles.add(cxt.getString(TITLES[i]));
			}
		}

		private Fragment newItem(int position) {
			Fragment fragment = CMApplyListInnerFragment.newInstance(TABS[position]);
			return fragment;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment f = null;
			// A cached fragment is returned as is; otherwise the cache is padded with nulls up to
			// the position, e.g. a first request for position 2 adds three nulls and then fills
			// index 2.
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
			return TABS.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return mTitles.get(position);
		}
	}

	public static class CMApplyListInnerFragment extends PageFragment
			implements IMCommon.IMUpdateDataListener, AdapterView.OnItemClickListener,
			BaseActivity.OnFragmentResultListener {
		private XListView mListView = null;
		private String mFlag = null;
		private CMActivityApplyList mApplyList = null;
		private CMApplyAdapter mApplyAdapter = null;
		/**
		 * Set when the tab is selected before its views exist, so onActivityCreated runs the
		 * refresh instead.
		 */
		private boolean mNeedLoad = false;
		/**
		 * Request code that onFragmentResult matches for results from the detail screen.
		 */
		public static final int REUQEST_TO_INFO = 1;

		public CMApplyListInnerFragment() {
		}

		public static CMApplyListInnerFragment newInstance(String flag) {
			CMApplyListInnerFragment f = new CMApplyListInnerFragment();
			Bundle b = new Bundle();
			b.putString("flag", flag);
			f.setArguments(b);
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
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);

			Bundle bd = getArguments();
			if (bd != null) {
				mFlag = bd.getString("flag");
			}
			// Without a flag argument the tab shows the not-applied list.
			if (mFlag == null) {
				mFlag = "noapply";
			}
			mApplyList = new CMActivityApplyList();
			mApplyList.SetListener(this);

			mListView = (XListView) getView().findViewById(R.id.list);
			mApplyAdapter = new CMApplyAdapter(getActivity(), mApplyList, mFlag);
			mListView.setAdapter(mApplyAdapter);
			mListView.setPullLoadEnable(true);
			mListView.setPullRefreshEnable(true);
			mListView.setXListViewListener(mApplyAdapter);
			mListView.setEmptyView(getEmptyLayout(1));
			mListView.setOnItemClickListener(this);

			if (mNeedLoad) {
				mNeedLoad = false;
				// Posted to the view's queue so the refresh header is shown after this setup has
				// finished.
				getView().post(new Runnable() {
					@Override
					public void run() {
						if (mListView != null) {
							mListView.showHeadViewForRefresh();
						}
					}
				});
			}
		}

		@Override
		public void onDestroyView() {
			// Cancels pending list requests and drops the list view, so posted runnables see null
			// and do nothing.
			if (mApplyList != null) {
				mApplyList.Cancel();
			}
			if (mListView != null) {
				mListView.setAdapter(null);
				mListView = null;
			}
			super.onDestroyView();
		}

		@Override
		protected void onSelected() {
			// With views ready the refresh header is shown now; otherwise mNeedLoad defers it to
			// onActivityCreated.
			if (getView() != null && mApplyAdapter != null) {
				mNeedLoad = false;
				getView().post(new Runnable() {
					@Override
					public void run() {
						if (mListView != null) {
							mListView.showHeadViewForRefresh();
						}
					}
				});
			} else {
				mNeedLoad = true;
			}
		}

		@Override
		public void OnUpdateDataProgress(int nPercent) {
		}

		@Override
		public void OnUpdateDataFinish(int Result) {
			if (getView() != null) {
				// Both animations are stopped because either a refresh or a load-more may have
				// caused this callback.
				mListView.stopLoadMore();
				mListView.stopRefresh();
				mApplyAdapter.notifyDataSetChanged();
				mListView.setDividerHeight(1);
				showCallbackMsg(Result);
			}
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			TActivityApplyItem item = (TActivityApplyItem) mListView.getAdapter()
					.getItem(position);
			if (item != null) {
				// Stored so the detail screen in mode 0 works on this same object, and state
				// changes made there show up in this list's entry.
				CMGlobal.getInstance().mActivityUIData.applyItem = item;
				CMActivityApplyInfoFragment f = CMActivityApplyInfoFragment
						.newInstance(item.GetID(), 0, (int) id);
				((BaseActivity) getActivity())
						.startDialogFragmentForResult(f, REUQEST_TO_INFO, this);
			}
		}

		@Override
		public void onFragmentResult(int requestCode, int resultCode, Intent data) {
			if (requestCode == REUQEST_TO_INFO) {
				int index = -1;
				if (data != null) {
					index = data.getIntExtra("index", -1);
				}
				// -1 means no data came back or the state did not change, so the list is left as
				// it is.
				if (index != -1) {
					mApplyList.RemoveSuccessItem(index);
				}
			}
		}
	}

	/**
	 * Reads rows directly from the tab's list object and holds its context only weakly.
	 */
	public static class CMApplyAdapter extends BaseAdapter implements
			XListView.IXListViewListener {
		private CMActivityApplyList mApplylist = null;
		private WeakReference<Context> mWeakCxt = null;
		private String mFlag = null;

		public CMApplyAdapter(Context cxt, CMActivityApplyList applyList,
				String flag) {
			mApplylist = applyList;
			mWeakCxt = new WeakReference<Context>(cxt);
			mFlag = flag;
		}

		@Override
		public int getCount() {
			return mApplylist.size();
		}

		@Override
		public Object getItem(int position) {
			TActivityApplyItem item = mApplylist.get(position);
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
				convertView = LayoutInflater.from(mWeakCxt.get()).inflate(
						R.layout.li_train_apply, parent, false);
				holder = new ViewHolder();
				holder.textTitle = (TextView) convertView.findViewById(com.emm.sdk.R.id.title);
				holder.textTime = (TextView) convertView.findViewById(R.id.traintime);
				holder.textAddr = (TextView) convertView.findViewById(R.id.address);
				holder.textState = (TextView) convertView.findViewById(R.id.state);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			TActivityApplyItem item = (TActivityApplyItem) getItem(position);
			holder.textTitle.setText(item.GetTitle());
			holder.textAddr.setText(item.GetAddress());
			// Rows are recycled, so visibility is reset before each tab's rules hide views again.
			holder.textState.setVisibility(View.VISIBLE);
			holder.textAddr.setVisibility(View.VISIBLE);
			String time = item.GetApplyTime();
			// Applied tab shows the status label for GetIsPass and the applied time; ended tab
			// shows the ended label and activity time; not-applied tab shows only the apply time.
			// The address is hidden in all three cases.
			if (mFlag.equalsIgnoreCase(TABS[1])) {
				// 已报名
				String stateMsg = STATE.get(item.GetIsPass());
				if (stateMsg != null) {
					holder.textState.setText(stateMsg);
				} else {
					holder.textState.setVisibility(View.GONE);
				}
				time = item.GetAppliedTime();
				holder.textAddr.setVisibility(View.GONE);
			} else if (mFlag.equalsIgnoreCase(TABS[2])) {
				holder.textState.setText(STATE.get(3));
				holder.textAddr.setVisibility(View.GONE);
				time = item.GetActivityTime();
			} else {
				holder.textState.setVisibility(View.GONE);
				holder.textAddr.setVisibility(View.GONE);
			}
			holder.textTime.setText(time);
			return convertView;
		}

		public static class ViewHolder {
			TextView textTitle;
			TextView textTime;
			TextView textState;
			TextView textAddr;
		}

		@Override
		public void onRefresh() {
			// Refresh requests the tab's state tag from the start; load-more continues the same
			// list.
			mApplylist.RequestActivityApplyList(mFlag);
		}

		@Override
		public void onLoadMore() {
			mApplylist.RequestMore();
		}

		@Override
		public boolean hasMore() {
			// Reports more rows until the list object says it has reached the end.
			return mApplylist != null && !mApplylist.IsEnd();
		}
	}
}
