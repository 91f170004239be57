/*
 * Shows one category of the global course catalogue as a row of tabs with one scrolling list under
 * each tab. The fragment reads an index path from its arguments and walks `CMGlobal.category` down
 * to a single item. A pager then gets one inner fragment for each entry in the `tab_course`
 * resources. Every inner fragment shares the item's type and id and differs only by its order tag.
 * Each inner fragment owns a `BrowserAdapter` that takes its rows from a `CMBrowser`, shows a
 * swipeable image header for head items, and sends taps to course info or general navigation.
 * Loading waits until a page is selected with an empty list; results come back through
 * `OnUpdateDataFinish`, which stops the list's indicators and updates the header and empty view.
 */
package com.soldenor.mlplayer;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lorvoza.app.elearning.R;
import com.soldenor.mlplayer.business.CMBrowser;
import com.soldenor.mlplayer.business.CMCourseCategory;
import com.soldenor.mlplayer.business.CMCourseCategoryItem;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TBrowserItem;
import com.soldenor.mlplayer.ui.ViewPagerCustom;
import com.soldenor.mlplayer.ui.WebImageCache;
import com.soldenor.mlplayer.ui.smarttablayout.SmartTabLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import me.maxwin.view.XListView;

public class CMBrowserFragment extends BaseFragment {
	/**
	 * Set by each inner page when it becomes visible to the user, so it points at the page
	 * currently on screen.
	 */
	public BaseFragment currentInnerFragment = null;
	
	public CMBrowserFragment() {
	}

	private Animation mAnimation;
	CMCourseCategoryItem mItem = null;
	/**
	 * Index path into the category tree: the first element picks a top-level category and each
	 * later element picks a child of the item before it.
	 */
	int mArray[] = null;
	private LinearLayout listlayout;
	private LinearLayout menuLayout;
	private TextView mMytv;
	private ExpandableListView mExplistView;
	private MyAdapter mMyAdapter = null ;
	/**
	 * `pos` must hold at least one index; for example {2, 0} selects the first child of top-level
	 * category 2.
	 */
	public static CMBrowserFragment newInstance(int pos[]) {
		final CMBrowserFragment fragment = new CMBrowserFragment();
		final Bundle bd = new Bundle();
		bd.putIntArray("position", pos); // contain the list's selected
												// index
		fragment.setArguments(bd);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.ui_browser, container, false);
		
		return v;
	}

	/**
	 * Nothing in this class changes this value, so the pager always opens on tab 0.
	 */
	private int mCurCheckPosition = 0;
	
	private ViewPagerCustom mViewPager = null ;
	
	private SmartTabLayout rbgTab = null;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		boolean mIsShow;
		CMCourseCategory mCourseCategory = CMGlobal.category;
		// Walk the path: for {3, 1, 4} the result is child 4 of child 1 of category 3.
		mArray = getArguments().getIntArray("position");
		assert (mArray.length >= 1);
		CMCourseCategoryItem item = mCourseCategory.get(mArray[0]);
		for (int i = 1; i < mArray.length; i++) {
			item = item.GetChildItem(mArray[i]);
		}
		mItem = item;
		// The right-hand menu button is kept only when the item has children to browse into.
		if (mItem.ChildItemCount() > 0) {
			mIsShow = true;
		} else {
			mIsShow = false;
		}
	
		// Kept in a field so a recreated view reuses the same adapter, built on the child fragment
		// manager so its pages are nested in this fragment.
		if(mMyAdapter == null){
			mMyAdapter = new MyAdapter(getChildFragmentManager());
		}
		setTitle(mItem.GetCategoryName());
		// A back button is added only when this screen is not hosted directly by `CMMainUI`.
		if(!(getActivity() instanceof CMMainUI)){
			setLeftBack();
		}
		
		
		mViewPager = (ViewPagerCustom) getView().findViewById(R.id.contentViewPagerCourse);
		mViewPager.setAdapter(mMyAdapter);
		rbgTab = (SmartTabLayout) getView().findViewById(R.id.radiogroup);
		rbgTab.setViewPager(mViewPager);
		mViewPager.setCurrentItem(mCurCheckPosition);
		
		
		listlayout = (LinearLayout) getView().findViewById(R.id.listlayout);
		// The menu button opens a category fragment for the same index path; below, it is hidden
		// and its listener cleared for leaf items.
		setRightNaviImg(R.drawable.top_btn_menu);
		setRightOnClick(mClickListener);
		
		if (!mIsShow) {
			setRightNaviNone();
			setRightOnClick(null);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroyView() {
		// Detaching the adapter before the view goes away lets the pager release its pages.
		if (mViewPager != null) {
			mViewPager.setAdapter(null);
			mViewPager = null;
		}
		super.onDestroyView();
	}

	/**
	 * The tab count comes from `tab_course`, whose entries are string resource ids for the titles.
	 * `tab_course_tag` must have at least as many entries, because `newItem` indexes it by tab
	 * position.
	 */
	private class MyAdapter extends FragmentPagerAdapter {

		private ArrayList<Fragment> mFragments = new ArrayList<Fragment>();
		List<Integer> titleList = null;
		String titleTag[] = null;
		
		public MyAdapter(FragmentManager fm) {
			super(fm);
			titleList = new ArrayList<Integer>();
			TypedArray array = getResources().obtainTypedArray(
					R.array.tab_course);
			int count = array.length();
			for (int i = 0; i < count; i++) {
				titleList.add(array.getResourceId(i, 0));
			}
			array.recycle();
			titleTag = getResources().getStringArray(R.array.tab_course_tag);
		}
		/**
		 * All pages use the same type and id with index 0; only the order tag taken from
		 * `titleTag` differs.
		 */
		private CMBrowserInnerFragment newItem(int position){
			CMBrowserInnerFragment fg;
			fg = CMBrowserInnerFragment.newInstanceOrder(CMBrowserFragment.this, mItem.GetType(), mItem.GetCategoryId(), 0, titleTag[position]);
			return fg;
		}
		@Override
		public CharSequence getPageTitle(int position) {
			return getString(titleList.get(position));
		}

		@Override
		public Fragment getItem(int position) {
			// Pages are cached by position. The list is padded with nulls up to the requested
			// slot: asking for position 2 on an empty list adds three nulls, then fills slot 2.
			if (mFragments.size() > position) {
				Fragment f = mFragments.get(position);
				if (f != null) {
					return f;
				}
			}

			while (mFragments.size() <= position) {
				mFragments.add(null);
			}
			
			Fragment newFragment = newItem(position);
			
			mFragments.set(position, newFragment);
			return newFragment;
		}

		@Override
		public int getCount() {
			return titleList.size();
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
		}
	}
	
	private View.OnClickListener mClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			CMBrowserCategoryFragment mbcf = CMBrowserCategoryFragment.newInstance(mArray);
			((BaseActivity)getActivity()).PushFragmentToDetails(mbcf);
		}

	};

	/**
	 * Fills an inner page's list from `mContenthandler` and drives its image header. It also
	 * serves as the list's refresh and load-more listener, and as the header pager's page
	 * listener.
	 */
	public static class BrowserAdapter extends ItemAdapter implements ViewPager.OnPageChangeListener, XListView.IXListViewListener {
		private int                    mCurPos       = -1;
		View mHead = null;
		ViewPagerCustom mFlipper = null;
		TextView mHeadTitle = null;
		RadioGroup mHeadRadio = null;
		String mStype = new String();
		int mHeadIndex = 0;
		/**
		 * Loaded in the order slide in right, slide out left, slide in left, slide out right.
		 */
		Animation mAnims[] = new Animation[4];
		/**
		 * Held weakly so the adapter does not keep its fragment alive.
		 */
		WeakReference<CMBrowserInnerFragment> fragWeak = null;
		public boolean isRefresh = false;
		public BrowserAdapter(Context c, String type,CMBrowserInnerFragment frag) {
			super(c, type);
			mStype = type;
			fragWeak = new WeakReference<CMBrowserInnerFragment>(frag);
			mAnims[0] = AnimationUtils.loadAnimation(mContext,
					R.anim.slide_in_right);
			mAnims[1] = AnimationUtils.loadAnimation(mContext,
					R.anim.slide_out_left);
			mAnims[2] = AnimationUtils.loadAnimation(mContext,
					R.anim.slide_in_left);
			mAnims[3] = AnimationUtils.loadAnimation(mContext,
					R.anim.slide_out_right);
		}
		public void SetCurPos(int npos) {
			mCurPos = npos;
	
		}
		public int GetCurPos() {
			return mCurPos;
		}
	
		/**
		 * Counts list rows plus head items, and is 0 while no handler exists; the inner fragment
		 * uses it to decide whether to load or to show the empty view.
		 */
		public int getTotalCount() {
			return mContenthandler == null ? 0
					: mContenthandler.size() + mContenthandler.head_size();
		}
	
		/**
		 * Looks up the header parts inside the given view. The image pager's height is set to
		 * 17/32 of `CMGlobal.mWidth`, so a width of 640 gives 340. The header starts hidden until
		 * `UpdateHeadView` finds head items.
		 */
		public void SetHeadView(View head) {
			if (head != null) {
				mHead = head.findViewById(R.id.head);
				if (mHead != null) {
					mFlipper = (ViewPagerCustom) mHead.findViewById(R.id.headfliper);
					
					FrameLayout.LayoutParams old = (FrameLayout.LayoutParams)mFlipper.getLayoutParams();
					old.height = CMGlobal.mWidth*17/32;
					mFlipper.setLayoutParams(old);
					mHeadTitle = (TextView) mHead.findViewById(R.id.headtitle);
					mHeadRadio = (RadioGroup) mHead.findViewById(R.id.headradio);
				} else {
					mFlipper = null;
					mHeadTitle = null;
					mHeadRadio = null;
				}
				mHead.setVisibility(View.GONE);
			} else {
				mHead = null;
				mFlipper = null;
				mHeadTitle = null;
				mHeadRadio = null;
			}
		}
	
		/**
		 * Rebuilds the whole header on every call: a fresh image adapter, one radio dot per head
		 * item, and the title of the item at `mHeadIndex`. The header is hidden when there is no
		 * handler or no head items.
		 */
		public void UpdateHeadView() {
			if (mContenthandler == null) {
				if (mHead != null)
					mHead.setVisibility(View.GONE);
			} else {
				int count = mContenthandler.head_size();
				if (count > 0 && mHead != null) {
					mHead.setVisibility(View.VISIBLE);
					// the head list may have shrunk since the last update
					if (mHeadIndex >= count) {
						mHeadIndex = 0;
					}
					// A new adapter each time makes the pager drop pages built for the previous
					// head list.
					MyAdapter adapter = new MyAdapter();
					mHeadRadio.removeAllViews();
					for (int i = 0; i < count; i++) {
						TBrowserItem item = mContenthandler.head_get(i);
						adapter.addItem(item.GetLargeimage());
						RadioButton radio = (RadioButton) mInflater.inflate(R.layout.radio_head, null);
						mHeadRadio.addView(radio, i);
						if (mHeadIndex == i) {
							mHeadTitle.setText(item.GetTitle());
						}
					}
					// A single image gets no swiping.
					if (count == 1) {
						mFlipper.setSwipable(false);
					}else{
						mFlipper.setSwipable(true);
					}
					mFlipper.setAdapter(adapter);
					mFlipper.setOnPageChangeListener(this);
					mFlipper.setCurrentItem(mHeadIndex);
				
					// Clicking the dot for the current index checks it in the radio group.
					mHeadRadio.getChildAt(mHeadIndex).performClick();
				} else {
					if (mHead != null)
						mHead.setVisibility(View.GONE);
					}
				}
		}
		@Override
		public void onPageScrollStateChanged(int state) {
			
		}
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			
		}
		/**
		 * Keeps the stored index, the checked dot and the title in step with the page the user
		 * swiped to.
		 */
		@Override
		public void onPageSelected(int position) {
			mHeadIndex = position;
			mHeadRadio.getChildAt(mHeadIndex).performClick();
			TBrowserItem item = mContenthandler.head_get(mHeadIndex);
			mHeadTitle.setText(item.GetTitle());
		}
		/**
		 * Image pages for the header, one per URL added in `UpdateHeadView`.
		 */
		class MyAdapter extends PagerAdapter {
			private ArrayList<String> mList = new ArrayList<String>();
			public void clearItem() {
				if (mList != null)
					mList.clear();
			}
			
			public void addItem(String v) {
				mList.add(v);
			}
			@Override
			public void destroyItem(ViewGroup container, int position,
					Object object) {
				// Removes the view added in `instantiateItem`; that view is also the key object,
				// which is why `isViewFromObject` compares by identity.
				ViewPager pager = (ViewPager) container;
				pager.removeView((View) object);
			}	
		
			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				String v = mList.get(position);
				// Each page is an inflated `ImageView` filled through the shared web image cache,
				// with a large default picture shown until the image loads.
				ImageView imgView = (ImageView) mInflater.inflate(R.layout.list_header_image, null);
				WebImageCache.getInstance().loadBitmap(imgView, v,
						R.drawable.image_defpicbig);
				ViewPager pager = (ViewPager) container;
				pager.addView(imgView);
				imgView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Acts on the item at `mHeadIndex`, the page currently selected. A course
						// flag always opens course info here, whatever its model.
						TBrowserItem item = mContenthandler.head_get(mHeadIndex);
						if (item.GetFlag().equals("course")) {
							CMGlobal.getInstance().mBrowserUIData.browser = mContenthandler;
							CMGlobal.getInstance().mBrowserUIData.item = item;
							CMCourseInfoFragment fragment = CMCourseInfoFragment.newInstance(-1, item.GetID(), item.GetModel());
							((BaseActivity) mInflater.getContext()).PushFragmentToDetails(fragment);
						} else {
							CMGlobal.getInstance().NavgateItem(mInflater.getContext(), item, -1);
						}
					}

				});
				return imgView;
			}

			@Override
			public int getCount() {
				return mList.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

		}
	
		/**
		 * The header is rebuilt only when the load result is 0.
		 */
		@Override
		public void OnFinish(int Result,int nID) {
			super.OnFinish(Result, nID);
			if (Result == 0) {
				UpdateHeadView();
			}
	
		}
	
		/**
		 * Stores the handler in the global browser UI data before navigating. Course items with
		 * model 0 open `CMCourseInfoFragment` with that item stored too; other courses and all
		 * other flags go through `NavgateItem`.
		 */
		@Override
		public void SelectItem(TBrowserItem item) { 
			CMGlobal.getInstance().mBrowserUIData.browser = mContenthandler;
			if (item != null) {
				if (item.GetFlag().equals("course")) {
					if(item.GetModel() == 0){
						CMGlobal.getInstance().mBrowserUIData.browser = mContenthandler;
						CMGlobal.getInstance().mBrowserUIData.item = item;
						CMCourseInfoFragment fragment = CMCourseInfoFragment.newInstance(-1, item.GetID(), item.GetModel());
						((BaseActivity) mInflater.getContext()).PushFragmentToDetails(fragment);
					}else{
						CMGlobal.getInstance().NavgateItem(mInflater.getContext(), item, -1);
					}
				} else {
					CMGlobal.getInstance().NavgateItem(mInflater.getContext(), item, -1);
				}
			}
		}
		@Override
		public void onRefresh() {
			// Passes the current flag and then sets it to true. A first load with `isRefresh`
			// false uses request type 1, and later pulls use type 0.
			fragWeak.get().LoadData(isRefresh);
			fragWeak.get().mImage.setVisibility(View.GONE);
			isRefresh = true;
		}
		/**
		 * Asks the handler, cast to `CMBrowser`, for the next page; `hasMore` reports false once
		 * there is no handler or the handler is at its end.
		 */
		@Override
		public void onLoadMore() {
			if(mContenthandler != null){
				CMBrowser mBrowser = (CMBrowser) mContenthandler;
				mBrowser.RequestMore();
			}
		}
		@Override
		public boolean hasMore() {
			return(mContenthandler != null && !mContenthandler.IsEnd());
		}
	
	}
	
	/**
	 * One tab's list. It loads its data lazily, and the load is only sent once both the view
	 * exists and the page has been selected.
	 */
	public static class CMBrowserInnerFragment extends
			PageFragment implements IMCommon.IMUpdateDataListener  {
		private XListView  mlistView = null;
		private BrowserAdapter mAdapter = null;
		private String mType = new String();
		private String mID = new String();
		private CMBrowser mBrowser = null;
		private LinearLayout mImage = null;
		/**
		 * True when `onSelected` ran but could not start a load, so `onActivityCreated` starts it
		 * once the view exists.
		 */
		boolean mNeedLoad = false;
		/**
		 * An index of -2 makes the first deferred load count as a refresh.
		 */
		int index = 0;
		/**
		 * Modes 0 and 2 hide this page's own title bar; any other mode shows a title with a back
		 * button and loads at once.
		 */
		private int mMode = 0;
		String mOrder = null ;
		private AdapterView.OnItemClickListener mClicklistener = new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				if (mAdapter != null) {
					// Reads the item through the list's own adapter, which wraps `mAdapter` with
					// the header views, so `position` counts the headers.
					mAdapter.SelectItem((TBrowserItem)mlistView.getAdapter().getItem(position));
				}
			}
		};
		
		public CMBrowserInnerFragment() {}
		public CMBrowserInnerFragment(BaseFragment parent) {
			super(parent);
		}
		
		public static CMBrowserInnerFragment newInstance(BaseFragment f, String type, String sID, int index) {
			final CMBrowserInnerFragment fragment = new CMBrowserInnerFragment(f);
			final Bundle bd = new Bundle();
			bd.putString("type", type);
			bd.putString("id",sID);
			bd.putInt("mode",0);
			bd.putInt("index", index);
			fragment.setArguments(bd);
			return fragment;
		}
		/**
		 * The order tag makes `LoadData` use `RequestByOrder` instead of `Request`.
		 */
		public static CMBrowserInnerFragment newInstanceOrder(BaseFragment f, String type, String sID, int index,
				String order) {
			final CMBrowserInnerFragment fragment = new CMBrowserInnerFragment(f);
			final Bundle bd = new Bundle();
			bd.putString("type", type);
			bd.putString("id", sID);
			bd.putInt("mode", 0);
			bd.putInt("index", index);
			bd.putString("order", order);
			fragment.setArguments(bd);
			return fragment;
		}
		public static CMBrowserInnerFragment newInstance(BaseFragment f, String type, String sID, int index,int mode,String mtitle) {
			final CMBrowserInnerFragment fragment = new CMBrowserInnerFragment(f);
			final Bundle bd = new Bundle();
			bd.putString("type", type);
			bd.putString("id",sID);
			bd.putInt("mode",mode);
			bd.putInt("index", index);
			bd.putString("title", mtitle);
			fragment.setArguments(bd);
			return fragment;
		}
		/**
		 * Mode and title are not read here; `onActivityCreated` reads them straight from the
		 * arguments.
		 */
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Bundle bd = getArguments();
			if (bd != null) {
				mType = bd.getString("type");
				mID = bd.getString("id");
				index = bd.getInt("index");
				mOrder = bd.getString("order");
			}
		}
				
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			final View v = inflater.inflate(R.layout.list, container, false);
			return v;
		}
		
		@Override
		public void setUserVisibleHint(boolean isVisibleToUser) {
			super.setUserVisibleHint(isVisibleToUser);
			// Registers this page with its browser parent whenever it becomes the visible page.
			if(isVisibleToUser && getParentFragment()!= null && getParentFragment() instanceof CMBrowserFragment){
				((CMBrowserFragment)getParentFragment()).currentInnerFragment = this;
			}
		}
		
		@Override
		public void selectFirstOfList() {
			super.selectFirstOfList();
			if(mlistView != null && mlistView.getAdapter().getCount()>0){
				mlistView.smoothScrollBy(30,200);
				mlistView.smoothScrollToPosition(0);
			}
		}
		
		@Override
		public void onDestroyView() {
			// Cancels any pending request from the browser and from the adapter's handler;
			// `mBrowser` is still null if `LoadData` never ran.
			if (mBrowser != null) {
				mBrowser.Cancel();
			}
			if (mAdapter.mContenthandler != null)
				mAdapter.mContenthandler.Cancel();
	
			if (mlistView != null) {
				mlistView.setAdapter(null);
				mlistView = null;
			}
			// Clears the adapter's header references so they do not outlive the view.
			mAdapter.SetHeadView(null);
			super.onDestroyView();
		}
	
		@Override
		public void onResume() {
			super.onResume();
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
		}
	
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			mMode = getArguments().getInt("mode",0);
			View title_layout = getView().findViewById(R.id.title_layout);
			if(mMode != 0 && mMode != 2){
				title_layout.setVisibility(View.VISIBLE);
				setTitle(getArguments().getString("title",""));
				Button l_btn = (Button) getView().findViewById(R.id.leftbutton);
				l_btn.setVisibility(View.VISIBLE);
				l_btn.setBackgroundResource(R.drawable.top_button_back);
				l_btn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						finish();
					}
				});
			}else{
				title_layout.setVisibility(View.GONE);
			}
			
			mImage = getEmptyLayout(1);
			mlistView = (XListView) getView().findViewById(R.id.list);
			mlistView.setOnItemClickListener(mClicklistener);
			// The header is added before `setAdapter` so the list wraps the adapter with it from
			// the start.
			View mHead = LayoutInflater.from(getActivity()).inflate(R.layout.list_header_browser, mlistView, false);
			mlistView.setPullLoadEnable(true);
			mlistView.setPullRefreshEnable(true);
			if (mAdapter == null) {
				mAdapter = new BrowserAdapter(getActivity(), mType, CMBrowserInnerFragment.this);
			}
			mlistView.addHeaderView(mHead);
			mAdapter.SetHeadView(mHead);
			mAdapter.UpdateHeadView();
			mlistView.setAdapter(mAdapter);
			mlistView.setXListViewListener(mAdapter);
			if(mMode !=0 && mMode != 2){
				mAdapter.isRefresh = true;
				mImage.setVisibility(View.GONE);
				if (mlistView != null) {
					mlistView.showHeadViewForRefresh();
				}
			}else{
				// An empty list loads only if the page was already selected; otherwise the empty
				// view is shown. The load is posted so it runs after the view is laid out.
				if(mAdapter.getTotalCount() == 0 && mNeedLoad){
					mNeedLoad = false;
					getView().post(new Runnable() {
						
						@Override
						public void run() {
							if(index == -2){
								mAdapter.isRefresh = true;
							}else{
								mAdapter.isRefresh = false;
							}
							mImage.setVisibility(View.GONE);
							if (mlistView != null) {
								mlistView.showHeadViewForRefresh();
							}
							
						}
					});
				}else if(mAdapter.getTotalCount() == 0){
					mImage.setVisibility(View.VISIBLE);
				}
			}
		}
		
		@Override
		protected void emptyRefresh() {
			super.emptyRefresh();
			mlistView.showHeadViewForRefresh();
		}
	
		/**
		 * Creates the `CMBrowser` on first use and registers this fragment as its listener. It
		 * sends request type 1 for a first load and 0 for a refresh, and a non-empty order tag
		 * selects the ordered request.
		 */
		public void LoadData(boolean bRefresh) {
			if (mAdapter.mContenthandler == null)
				mAdapter.mContenthandler = new CMBrowser(this);
			mAdapter.mContenthandler.SetListener(this, null);
			mBrowser = (CMBrowser) mAdapter.mContenthandler;
			if (!bRefresh){
				mBrowser.SetRequestType(1);
			}else{
				mBrowser.SetRequestType(0);
			}
			if(mOrder!= null && mOrder.length()!=0){
				mBrowser.RequestByOrder(mType, mID,mOrder);
			}else{
				mBrowser.Request(mType, mID);
			}
			if (!bRefresh)
				mAdapter.notifyDataSetChanged();
		}
	
		public void OnUpdateDataProgress( int nPercent) {

		}
	
		/**
		 * Returns early if the view has been destroyed while the request was running. Otherwise it
		 * stops both list indicators, redraws the rows and header, and shows the empty view when
		 * no rows or head items arrived.
		 */
		public void OnUpdateDataFinish(int Result ) {
			cancelWait();
			if (getView() == null) {// the view may already be gone
				return;
			}
			mlistView.stopLoadMore();
			mlistView.stopRefresh();
			mAdapter.notifyDataSetChanged();

			mAdapter.UpdateHeadView();
			if (!mType.equals("course")) {
				// Lists of any type other than course get a 1-pixel divider.
				mlistView.setDividerHeight(1);
			}
		
			mNeedLoad = false;
			
			if(mAdapter != null && mAdapter.getTotalCount() <= 0){
				mImage.setVisibility(View.VISIBLE);
			}else{
				mImage.setVisibility(View.GONE);
			}
			showCallbackMsg(Result);
		}
	
		/**
		 * Called when the tab is selected. With a view and no data it posts a load; in every other
		 * case it sets `mNeedLoad`, so `onActivityCreated` starts the load if the list is still
		 * empty.
		 */
		@Override
		protected void onSelected() {
			if(getView() != null  && mAdapter.getTotalCount()==0){
				mNeedLoad = false;
				getView().post(new Runnable() {
					
					@Override
					public void run() {
						if(index == -2){
							mAdapter.isRefresh = true;
						}else{
							mAdapter.isRefresh = false;
						}
						mImage.setVisibility(View.GONE);
						if (mlistView != null) {
							mlistView.showHeadViewForRefresh();
						}
					}
				});
			}else{
				mNeedLoad = true;
			}
		}
	
	}
}
