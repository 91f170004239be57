/*
 * Shows the user's training sign-ins in two pager tabs, not yet signed in and signed in, each
 * backed by its own CMTrainSignInList. MyAdapter creates one CMSigninListInnerFragment per entry
 * of TABS and caches it, so the toolbar scan button can find the current tab's fragment and
 * register it for the scan result. Each inner fragment loads through CMSigninAdapter's refresh and
 * load-more callbacks, redraws in OnUpdateDataFinish, and opens CMSignInfoFragment when a row is
 * tapped. Results coming back from that screen or from the scanner either remove one row or reload
 * the nosignin list.
 */
package com.soldenor.mlplayer.train;

import android.app.Activity;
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
import com.soldenor.mlplayer.business.CMTrainSignInList;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TTrainSignInItem;
import com.soldenor.mlplayer.ui.ViewPagerCustom;
import com.soldenor.mlplayer.ui.smarttablayout.SmartTabLayout;
import com.soldenor.mlplayer.zxing.CaptureActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import me.maxwin.view.XListView;

public class CMSignListFragment extends BaseFragment
{
	/**
	 * TABS and TITLES run in parallel: position i uses flag TABS[i] and title TITLES[i], so both
	 * arrays need the same length.
	 */
	public static final String[] TABS ={ "nosignin", "signin" };
	public static final int[] TITLES =
	{ R.string.train_nosignin, R.string.train_signin };
	private SmartTabLayout rbgTab = null;
	private ViewPagerCustom mViewPager = null;
	private MyAdapter mAdapter = null;
	private int mCurCheckPosition = 0;
	private String mId = "";

	public static CMSignListFragment newInstance(Bundle bd)
	{
		CMSignListFragment f = new CMSignListFragment();
		f.setArguments(bd);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.ui_examcenter, container, false);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		String mTitle = null;
		if (getArguments() != null)
		{
			mTitle = getArguments().getString("title");
			// The id is passed to every tab and is used together with the flag when isTrainTab is
			// set.
			mId = getArguments().getString("id");
		}
		mAdapter = new MyAdapter(getChildFragmentManager(), getActivity(), mId);
		if (mTitle != null && mTitle.length() != 0)
		{
			setTitle(mTitle);
		}
		else
		{
			setTitle(getString(R.string.train_mysignin));
		}
		// At the main UI's top level there is nothing to go back to.
		if (getActivity()instanceof CMMainUI)
		{
			setLeftNavNone();
		}
		else
		{
			setLeftBack();
		}
		setRightNaviImg(R.drawable.top_button_scan);
		setRightOnClick(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// The scan result is routed to the visible tab's fragment. getItem returns
				// MyAdapter's cached instance, so this is the same fragment the pager shows.
				Intent intent = new Intent(getActivity(), CaptureActivity.class);
				Bundle bd = new Bundle();
				bd.putInt("mode", 0);
				intent.putExtras(bd);
				((BaseActivity) getActivity()).setmFragListener((CMSigninListInnerFragment) mAdapter.getItem(mViewPager.getCurrentItem()));
				((BaseActivity) getActivity()).startActivityForResult(intent, CMSignInfoFragment.SCAN_CODE);
			}
		});
		rbgTab = (SmartTabLayout) getView().findViewById(R.id.radiogroup);

		mViewPager = (ViewPagerCustom) getView().findViewById(R.id.contentViewPagerExam);
		mViewPager.setAdapter(mAdapter);
		mViewPager.setCurrentItem(mCurCheckPosition);
		rbgTab.setViewPager(mViewPager);
	}

	/**
	 * Binds a CMTrainSignInList to the rows and acts as the XListView pull listener. The context
	 * is held weakly so the adapter does not keep the activity alive.
	 */
	public static class CMSigninAdapter extends BaseAdapter implements XListView.IXListViewListener
	{
		private CMTrainSignInList mSigninlist = null;
		private WeakReference<Context> mWeakCxt = null;
		private String mFlag = null;
		private String mId = null;

		public CMSigninAdapter(Context cxt, CMTrainSignInList signList, String flag, String id)
		{
			mSigninlist = signList;
			mWeakCxt = new WeakReference<Context>(cxt);
			mFlag = flag;
			mId = id;
		}

		@Override
		public int getCount()
		{
			return mSigninlist.size();
		}

		@Override
		public Object getItem(int position)
		{
			TTrainSignInItem item = mSigninlist.get(position);
			return item;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			if (convertView == null)
			{
				convertView = LayoutInflater.from(mWeakCxt.get()).inflate(R.layout.li_train_apply, parent, false);
				holder = new ViewHolder();
				holder.textTitle = (TextView) convertView.findViewById(com.emm.sdk.R.id.title);
				holder.textTime = (TextView) convertView.findViewById(R.id.traintime);
				holder.textAddr = (TextView) convertView.findViewById(R.id.address);
				convertView.setTag(holder);
				holder.textState = (TextView) convertView.findViewById(R.id.state);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			TTrainSignInItem item = (TTrainSignInItem) getItem(position);
			// Signed-in rows show a state label and the sign-in time with no address; other rows
			// show the scheduled time.
			if (mFlag.equalsIgnoreCase("signin"))
			{
				holder.textState.setVisibility(View.VISIBLE);
				String stateMsg = mWeakCxt.get().getString(R.string.train_signedin);
				holder.textState.setText(stateMsg);
				holder.textAddr.setVisibility(View.GONE);
				holder.textTime.setText(item.GetSignInTime());
			}
			else
			{
				holder.textAddr.setVisibility(View.VISIBLE);
				holder.textState.setVisibility(View.GONE);
				holder.textTime.setText(item.GetTime());
				holder.textAddr.setVisibility(View.GONE);
			}
			holder.textTitle.setText(item.GetTitle());
			holder.textAddr.setText(item.GetAddress());
			return convertView;
		}

		@Override
		public void onRefresh()
		{
			// isTrainTab picks a query filtered by this list's id; otherwise the list is requested
			// by flag alone.
			if (CMGlobal.getInstance().isTrainTab)
			{
				mSigninlist.RequestByFlagAndId(mFlag, mId);
			}
			else
			{
				mSigninlist.RequestTrainApplyList(mFlag);
			}

		}

		@Override
		public void onLoadMore()
		{
			mSigninlist.RequestMore();
		}

		@Override
		public boolean hasMore()
		{
			// With no list there is nothing more to load.
			return mSigninlist == null ? false : !mSigninlist.IsEnd();
		}

		public static class ViewHolder
		{
			TextView textTitle;
			TextView textTime;
			TextView textAddr;
			TextView textState;
		}

	}

	/**
	 * One pager tab: it loads the list for its flag when selected and handles results from the
	 * info screen and the scanner.
	 */
	public static class CMSigninListInnerFragment extends PageFragment implements IMCommon.IMUpdateDataListener, AdapterView.OnItemClickListener, BaseActivity.OnFragmentResultListener
	{
		private XListView mListView = null;
		/**
		 * Request code for the info screen, distinct from CMSignInfoFragment.SCAN_CODE (2).
		 */
		public static final int REUQEST_TO_INFO = 1;
		String mId = "";
		private String mFlag = "";
		private CMTrainSignInList mSignInList = null;
		private CMSigninAdapter mSigninAdapter = null;
		/**
		 * Set when the tab is selected before its view exists, so onActivityCreated can start the
		 * deferred refresh.
		 */
		private boolean mNeedLoad = false;

		public CMSigninListInnerFragment()
		{
		}

		public static CMSigninListInnerFragment newInstance(String flag)
		{
			CMSigninListInnerFragment f = new CMSigninListInnerFragment();
			Bundle b = new Bundle();
			b.putString("flag", flag);
			f.setArguments(b);
			return f;
		}

		public static CMSigninListInnerFragment newInstance(String flag, String mId)
		{
			CMSigninListInnerFragment f = new CMSigninListInnerFragment();
			Bundle b = new Bundle();
			b.putString("flag", flag);
			b.putString("id", mId);
			f.setArguments(b);
			return f;
		}

		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			View v = inflater.inflate(R.layout.list, container, false);
			return v;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState)
		{
			super.onActivityCreated(savedInstanceState);
			Bundle bd = getArguments();
			if (bd != null)
			{
				mFlag = bd.getString("flag");
				if (mFlag == null)
					mFlag = "";
				mId = bd.getString("id");
			}
			// The list object survives view re-creation and keeps its loaded rows; only the
			// adapter and listeners are rebuilt.
			if (mSignInList == null)
			{
				mSignInList = new CMTrainSignInList();
			}
			this.mSignInList.SetListener(this);
			mListView = (XListView) this.getView().findViewById(R.id.list);
			mSigninAdapter = new CMSigninAdapter(getActivity(), mSignInList, mFlag, mId);
			mListView.setAdapter(mSigninAdapter);
			mListView.setPullLoadEnable(true);
			mListView.setPullRefreshEnable(true);
			mListView.setXListViewListener(mSigninAdapter);
			mListView.setEmptyView(getEmptyLayout(1));
			mListView.setOnItemClickListener(this);
			if (mNeedLoad)
			{
				mNeedLoad = false;
				// Posted so the header refresh runs after the view is laid out.
				getView().post(new Runnable()
				{
					@Override
					public void run()
					{
						if (mListView != null)
						{
							mListView.showHeadViewForRefresh();
						}
					}
				});
			}
		}

		@Override
		public void onDestroyView()
		{
			if (mSignInList != null)
			{
				mSignInList.Cancel();
			}
			if (mListView != null)
			{
				mListView.setAdapter(null);
				mListView = null;
			}
			// Clearing the shared flag makes later refreshes fall back to the request by flag
			// alone.
			CMGlobal.getInstance().isTrainTab = false;
			super.onDestroyView();
		}

		@Override
		protected void onSelected()
		{

			// Selection can arrive before onActivityCreated, so the flag defers the refresh.
			if (getView() == null || mSigninAdapter == null)
			{
				mNeedLoad = true;
				return;
			}
			mNeedLoad = false;
			getView().post(new Runnable()
			{
				@Override
				public void run()
				{
					if (mListView != null)
					{
						mListView.showHeadViewForRefresh();
					}

				}
			});
		}

		@Override
		public void OnUpdateDataProgress(int nPercent)
		{
		}

		@Override
		public void OnUpdateDataFinish(int Result)
		{
			if (getView() == null)
				return;
			// Both pull states are stopped because the callback does not say whether a refresh or
			// a load-more finished.
			mListView.stopLoadMore();
			mListView.stopRefresh();
			mSigninAdapter.notifyDataSetChanged();
			mListView.setDividerHeight(1);
			showCallbackMsg(Result);
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// position can include header rows, so the item is read through the list's own
			// adapter. id comes from CMSigninAdapter.getItemId and equals the row's data position.
			TTrainSignInItem item = (TTrainSignInItem) mListView.getAdapter().getItem(position);
			if (item == null)
			{
				return;
			}
			// The tapped item is shared through CMGlobal so the info screen, opened in mode 0, can
			// show it without a request.
			CMGlobal.getInstance().mTrainUIData.signinItem = item;
			CMSignInfoFragment f = CMSignInfoFragment.newInstance(item.GetID(), 0, (int) id, 0);
			((BaseActivity) getActivity()).startDialogFragmentForResult(f, REUQEST_TO_INFO, CMSigninListInnerFragment.this);
		}

		@Override
		public void onFragmentResult(int requestCode, int resultCode, Intent data)
		{
			// Only the nosignin tab changes after a sign-in. An index of -2 means another sign-in
			// was scanned, and the list reloads. An index of 0 or more removes that row: signing
			// in the row at position 3 returns index 3, which leads to RemoveSuccessItem(3). An
			// index of -1, or no data at all, does nothing.
			if (requestCode == REUQEST_TO_INFO && mFlag.equals("nosignin"))
			{
				int index = -1;
				if(data != null)
				{
					index = data.getIntExtra("index", -1);
				}
					
				if(index == -2)
				{
					getView().post(new Runnable()
					{
						@Override
						public void run()
						{
							if (mListView != null)
							{
								mListView.showHeadViewForRefresh();
							}
						}
					});
				}
				
				if(index >= 0)
				{
					mSignInList.RemoveSuccessItem(index);
				}
			}
			// Scan started from the toolbar: reload the list and open the scanned sign-in in mode
			// 1. An empty signId only reloads.
			if (mFlag.equals("nosignin") && requestCode == CMSignInfoFragment.SCAN_CODE && resultCode == Activity.RESULT_OK)
			{

				getView().post(new Runnable()
				{
					@Override
					public void run()
					{
						if (mListView != null)
						{
							mListView.showHeadViewForRefresh();
						}
					}
				});
				String id = data.getStringExtra("signId");
				if (id != null && id.length() != 0)
				{
					CMSignInfoFragment f = CMSignInfoFragment.newInstance(id, 1, -1, 0);
					((BaseActivity) getActivity()).PushFragmentToDetails(f);
				}
				return;
			}

		}
	}

	/**
	 * Pager adapter for the two tabs; titles are resolved once from TITLES in the constructor.
	 */
	public static class MyAdapter extends FragmentPagerAdapter
	{
		private ArrayList<Fragment> mFragments = new ArrayList<Fragment>();
		private ArrayList<String> mTitles = new ArrayList<String>();
		String mId = "";

		public MyAdapter(FragmentManager fm, Context cxt, String id)
		{
			super(fm);
			int count = TITLES.length;
			for (int i = 0; i < count; ++i)
			{
				mTitles.add(cxt.getString(TITLES[i]));
			}
			mId = id;
		}

		private Fragment newItem(int position)
		{
			Fragment fg = CMSigninListInnerFragment.newInstance(TABS[position], mId);
			return fg;
		}

		@Override
		public Fragment getItem(int position)
		{
			Fragment f;
			// Returns the cached fragment when one exists. Otherwise it pads the cache with nulls
			// up to position and stores a new fragment; for example, getItem(1) on an empty cache
			// adds two nulls and then fills index 1.
			if (mFragments.size() > position)
			{
				f = mFragments.get(position);
				if (f != null)
					return f;
			}

			while (mFragments.size() <= position)
			{
				mFragments.add(null);
			}
			f = newItem(position);
			mFragments.set(position, f);

			return f;
		}

		@Override
		public int getCount()
		{
			return TABS.length;
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			return mTitles.get(position);
		}

	}

}
