/*
 * Hosts two task tabs in a ViewPager under a SmartTabLayout; each tab is a CMBrowserInnerFragment
 * built for one key of TABS and titled from the matching TITLES string. The global isTask flag is
 * raised in onActivityCreated and lowered in onDestroyView, so it is set while the view exists.
 * The title comes from the "title" argument, with a default string when it is missing or empty.
 * The left navigation is hidden when the host is CMMainUI, and a back button is shown otherwise.
 */
package com.soldenor.mlplayer;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorvoza.app.elearning.R;
import com.soldenor.mlplayer.ui.ViewPagerCustom;
import com.soldenor.mlplayer.ui.smarttablayout.SmartTabLayout;

import java.util.ArrayList;

/**
 * 我的任务
 */
public class CMMyTaskListFragment extends BaseFragment {
	/**
	 * TABS and TITLES are paired by index: getCount uses the length of TABS, while page titles
	 * come from TITLES.
	 */
	public static final String[] TABS = new String[] { "obligatory_task",
			"optional_task" };
	public static final int[] TITLES = new int[] { R.string.obligatory_course,
			R.string.optional_course };

	public static CMMyTaskListFragment newInstance(Bundle bd) {
		CMMyTaskListFragment f = new CMMyTaskListFragment();
		f.setArguments(bd);
		return f;
	}

	private SmartTabLayout rbgTab = null;
	private ViewPagerCustom mViewPager = null;
	private MyAdapter mAdapter = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.ui_examcenter, container, false);
		return v;
	}

	/**
	 * Page the pager shows when it is first set up.
	 */
	private int mCurCheckPosition = 0;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		CMGlobal.getInstance().isTask = true;
		mAdapter = new MyAdapter(getChildFragmentManager(), getActivity());
		String mTitle = null;
		if (getArguments() != null)
			mTitle = getArguments().getString("title");
		if (mTitle != null && mTitle.length() != 0) {
			setTitle(mTitle);
		} else {
			setTitle(getString(R.string.my_task));
		}

		if (getActivity() instanceof CMMainUI) {
			setLeftNavNone();
		} else {
			setLeftBack();
		}
		setRightNaviNone();
		rbgTab = (SmartTabLayout) getView().findViewById(R.id.radiogroup);
		mViewPager = (ViewPagerCustom) getView().findViewById(
				R.id.contentViewPagerExam);
		mViewPager.setAdapter(mAdapter);
		mViewPager.setCurrentItem(mCurCheckPosition);
		rbgTab.setViewPager(mViewPager);
	}
	
	@Override
	public void onDestroyView() {
		CMGlobal.getInstance().isTask = false;
		super.onDestroyView();
	}

	/**
	 * Caches the created page fragments by position. Gaps are filled with null so that
	 * set(position) works; for example, asking for position 1 first grows the list to [null,
	 * page1].
	 */
	public class MyAdapter extends FragmentPagerAdapter {

		private ArrayList<Fragment> mFragments = new ArrayList<Fragment>();
		private ArrayList<String> mTitles = new ArrayList<String>();

		public MyAdapter(FragmentManager fm, Context cxt) {
			super(fm);
			int count = TITLES.length;
			for (int i = 0; i < count; i++) {
				mTitles.add(cxt.getString(TITLES[i]));
			}
		}

		private Fragment newItem(int position) {
			// Each page is built from this fragment and the tab key, with fixed values for the
			// remaining arguments.
			Fragment fg = CMBrowserNewFragment.CMBrowserInnerFragment
					.newInstance(CMMyTaskListFragment.this, TABS[position], "",
							0, 2, "");
			return fg;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment f = null;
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
}
