/*
 * Shows action plans as a tabbed pager with one tab per entry of the tab_plan_title array, each
 * tab holding an inner list fragment that loads its plans through CMPlanList. The outer fragment
 * reads train id, plan id and title from its arguments in onCreate, builds the pager adapter
 * there, and wires the pager and tab strip once the activity exists. Each inner fragment gets its
 * tab position as its completion flag. It starts a pull-to-refresh when created or selected, and
 * redraws its rows when CMPlanList reports back through OnUpdateDataFinish; tapping a row opens
 * that plan's detail fragment.
 */
package com.soldenor.mlplayer;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorvoza.app.elearning.R;
import com.soldenor.mlplayer.business.CMPlanList;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TPlanListItem;
import com.soldenor.mlplayer.ui.ViewPagerCustom;
import com.soldenor.mlplayer.ui.smarttablayout.SmartTabLayout;

import java.util.ArrayList;
import java.util.List;

import me.maxwin.view.XListView;

/**
 * 行动计划列表
 */
public class CMActionPlanListFragment extends BaseFragment {

	private MyAdapter mAdapter = null;
	private SmartTabLayout rbgTab = null;
	private ViewPagerCustom mViewPager = null;
	
	/**
	 * Only read when the pager is set up; nothing in this class changes it from 0, so the first
	 * tab is shown.
	 */
	private int mCurCheckPosition = 0;
	
	String mTrainId = "";
	String mPlanId = "";
	String mTitle = "";
	
	public CMActionPlanListFragment() {

	}
	
	/**
	 * The values are read back in onCreate; passing them in the Bundle keeps them when the system
	 * recreates the fragment.
	 */
	public static CMActionPlanListFragment newInstance(String trainid, String planid, String title) {
		CMActionPlanListFragment f = new CMActionPlanListFragment();
        Bundle b = new Bundle();
        b.putString("trainid", trainid);
        b.putString("planid", planid);
        b.putString("title", title);
        f.setArguments(b);

        return f;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Built in onCreate so it exists before onActivityCreated attaches it; it uses the child
		// manager because its pages are nested inside this fragment.
		mAdapter = new MyAdapter(getChildFragmentManager());
		
		Bundle bd = getArguments();
		if (bd != null) {
			mTrainId = bd.getString("trainid");
			mPlanId = bd.getString("planid");
			mTitle = bd.getString("title");
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.ui_actionplan_list, container, false);

        return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setLeftBack();
		setTitle(mTitle);
		
        rbgTab = (SmartTabLayout) getView().findViewById(R.id.radiogroup);
        mViewPager = (ViewPagerCustom) getView().findViewById(R.id.contentViewPagerExam);
        mViewPager.setAdapter(mAdapter);
        
        // Set before the tab strip is bound, so the strip starts on the same page as the pager.
        mViewPager.setCurrentItem(mCurCheckPosition);
        
        rbgTab.setViewPager(mViewPager);

        // An empty title array means no pages, so the tab strip is hidden.
        if (mAdapter.getCount() == 0) {
            rbgTab.setVisibility(View.GONE);
        }
	}
	
	/**
	 * Page count and titles both come from the tab_plan_title array, so adding an entry there adds
	 * a tab; entry i supplies the string resource for tab i.
	 */
	private class MyAdapter extends FragmentPagerAdapter {
		private ArrayList<android.support.v4.app.Fragment> mFragments = new ArrayList<>();

		List <Integer> titleList = null;
        public MyAdapter(android.support.v4.app.FragmentManager fm) {
            super(fm);
            titleList = new ArrayList<>();

            TypedArray array = getResources().obtainTypedArray(R.array.tab_plan_title);
            final int count = array.length();
            for (int i = 0; i < count; i++) {
            	// Entries must be resource references; for any other entry the default 0 is stored
            	// and later passed to getString.
            	titleList.add(array.getResourceId(i, 0));
            }

            // The TypedArray is recycled only after every id has been copied into titleList.
            array.recycle();

        }
        
        private Fragment newItem(int position) {
        	// The tab position becomes the inner fragment's isCompleted value, so tab 0 lists
        	// undone plans and any other position lists finished ones.
        	Fragment fg = CMActionPlanInnerFragment.newInstance(CMActionPlanListFragment.this, mTrainId, mPlanId, position);
        	return fg;
        }

        /**
         * Caches one fragment per position, padding missing slots with nulls before filling.
         * Example: a first request for position 1 on an empty cache grows it to [null, null] and
         * stores the new fragment at index 1; a later request for 0 finds null there and creates
         * that one.
         */
        @Override
        public android.support.v4.app.Fragment getItem(int position) {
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
            return titleList.size();
        }

		@Override
		public CharSequence getPageTitle(int position) {
			return getString(titleList.get(position));
		}
	}
	
	/**
	 * Lists one tab's plans; CMPlanList fetches them and calls OnUpdateDataFinish, after which the
	 * adapter reads rows straight from planList.
	 */
	public static class CMActionPlanInnerFragment extends PageFragment implements IMCommon.IMUpdateDataListener {
		
		public CMActionPlanInnerFragment() {
			super();
		}
		
		public CMActionPlanInnerFragment(BaseFragment parent) {
			super(parent);
		}
		
		/**
		 * The parent goes to the PageFragment constructor, while the ids and flag travel in the
		 * Bundle and are only read in onActivityCreated.
		 */
		public static CMActionPlanInnerFragment newInstance(BaseFragment fragment, String trainid, String planid, int isCompleted) {
			
			CMActionPlanInnerFragment f = new CMActionPlanInnerFragment(fragment);

	        Bundle bundle = new Bundle();
	        bundle.putInt("isCompleted", isCompleted);
	        bundle.putString("trainid", trainid);
	        bundle.putString("planid", planid);

	        f.setArguments(bundle);

	        return f;
		}
		
		@Nullable
		@Override
		public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.ui_list, container, false);

	        return v;
		}
		
		CMPlanList planList;
		
		View titlelayout;

		private final int PLAN_UNDO = 0;
		private final int PLAN_FINISH = 1;
		
		/**
		 * Stays PLAN_UNDO until onActivityCreated reads the argument; any nonzero value counts as
		 * finished, both in the request and in the row text.
		 */
		int isCompleted = PLAN_UNDO;
		
		String mTrainInnerId = "";
		String mPlanInnerId = "";
		
		XListView mlistView = null;
		MyAdapter mAdapter = null;
		
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			
			Bundle bd = getArguments();
			if (bd != null) {
				isCompleted = bd.getInt("isCompleted");
				mTrainInnerId = bd.getString("trainid");
				mPlanInnerId = bd.getString("planid");
			}
			
			
			setLeftBack();
			setRightNaviNone();
			
			titlelayout = getView().findViewById(R.id.titlebar);
			titlelayout.setVisibility(View.GONE);
			
			// Kept across view recreations, so only the first onActivityCreated creates it; the
			// listener and adapter are rebound each time because they belong to the new view.
			if (planList == null) {
				planList = new CMPlanList();
			}

			planList.SetListener(this);
			
			mlistView = (XListView)getView().findViewById(R.id.list);
			mAdapter = new MyAdapter(getActivity());
			mlistView.setAdapter(mAdapter);
			// The same adapter supplies the rows and handles the list's pull-to-refresh and
			// load-more callbacks.
			mlistView.setXListViewListener(mAdapter);
			mlistView.setPullRefreshEnable(true);
			mlistView.setPullLoadEnable(true);
			mlistView.setEmptyView(getEmptyLayout(1));
			
			//自动刷新
			if (mlistView != null) {
				// Posted so the refresh header is shown after this method returns and the list is
				// attached.
				mlistView.post(new Runnable() {
					@Override
					public void run() {
						if (mlistView != null) {
							mlistView.showHeadViewForRefresh();
						}
					}
				});
			}
		}
		
		/**
		 * Refreshes the tab each time it is selected, but only after onActivityCreated has built
		 * the view and adapter; earlier selections do nothing.
		 */
		@Override
		protected void onSelected() {
			
			if (getView() != null) {
				if (mAdapter != null) {
					
					final View v = getView();
					
	            	v.post(new Runnable() {
						
						@Override
						public void run() {
							if (mlistView != null) {
								mlistView.showHeadViewForRefresh();
							}
						}
					});
				}
			} 
		}
		
		/**
		 * Requests the plan list for this train, with isCompleted != 0 choosing finished plans;
		 * results arrive later through OnUpdateDataFinish.
		 */
		public void StartLoad() {
			if (planList != null) {
				planList.GetTrainList(mTrainInnerId, isCompleted != 0);
			}
		}
		
		@Override
		public void OnUpdateDataProgress(int nPercent) {

		}

		/**
		 * The wait indicator is cancelled even if the view is gone, but the list and message are
		 * updated only while the view exists. Both stop calls are made because this one callback
		 * ends either kind of request.
		 */
		@Override
		public void OnUpdateDataFinish(int Result) {
			
			cancelWait();

			if (getView() != null) {
				//更新数据完成，调用此函数发送刷新完成
				if (mlistView != null) {
					mlistView.setDividerHeight(1);
					mlistView.stopLoadMore();
					mlistView.stopRefresh();
				}

				mAdapter.notifyDataSetChanged();
				showCallbackMsg(Result);
	        }
		}
		
		/**
		 * Holds a row's two text views in the row's tag so recycled rows skip findViewById.
		 */
		public static class ViewHolder {
			TextView title = null;
			TextView detail = null;
		}
		
		private class MyAdapter extends BaseAdapter implements XListView.IXListViewListener {
			
			private LayoutInflater mInflater = null;

			public MyAdapter(Context context) {
				mInflater = LayoutInflater.from(context);
			}

			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				ViewHolder holder;
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.li_surveylist, parent, false);
					
					holder = new ViewHolder();
					holder.title = (TextView)convertView.findViewById(R.id.text);
					holder.detail = (TextView)convertView.findViewById(R.id.detail);
					
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				
				// getItem returns null only for an empty list, and then getCount is 0, so no row
				// is requested.
				final TPlanListItem item = getItem(position);
				
				// Tablist needs at least three '|'-separated parts, the third being a comma list
				// of end times. Example: "a|b|t1,t2,t3" gives three end times, so an undone plan
				// shows the count 3 and a finished one shows t3.
				String[] tabStrs = item.GetTablist().split("\\|");
				String[] tabEndTimes = tabStrs[2].split(",");

				holder.title.setText(item.GetTitle());
				
				if (isCompleted == PLAN_UNDO) {
					// An empty last submit time is replaced by the placeholder 无 before
					// formatting.
					holder.detail.setText(Html.fromHtml(getString(R.string.plan_list_undo, tabEndTimes.length, item.GetLastSubmitTime().equals("")?"无":item.GetLastSubmitTime())));
				} else {
					holder.detail.setText(Html.fromHtml(getString(R.string.plan_list_detail_item_finish, tabEndTimes[tabEndTimes.length - 1])));
				}

				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Looks the item up again at click time, using the position captured when
						// the row was bound.
						final TPlanListItem item = mAdapter.getItem(position);
						BaseFragment fg = CMActionPlanDetailFragment.newInstance(mTrainInnerId, item.GetID(), getString(R.string.survey));
						if (fg != null) {
							((BaseActivity)getActivity()).PushFragmentToDetails(fg);
						}
					}
				});
					
				return convertView;
			}

			@Override
			public int getCount() {
				return planList == null ? 0 : planList.size();
			}

			@Override
			public TPlanListItem getItem(int position) {
				return (planList == null || planList.size() == 0) ? null : planList.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public void onRefresh() {
				StartLoad();
			}

			/**
			 * planList is assigned before this adapter is created in onActivityCreated, so these
			 * calls do not see null.
			 */
			@Override
			public void onLoadMore() {
				planList.RequestMore();
			}
			
			@Override
			public boolean hasMore() {
				return !planList.IsEnd();
			}
		}
	};
}
