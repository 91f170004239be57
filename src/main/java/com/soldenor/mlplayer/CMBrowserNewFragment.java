/*
 * Shows one content category as swipeable tabs, with an expandable course-category menu. onCreate
 * reads the arguments and resolves mItem from CMCategory, either a top item or one of its
 * children, and onActivityCreated wires the pager, the tab strip, the menu list and the navigation
 * buttons. The nested MyAdapter turns each tab position into a page fragment. Those pages are
 * CMBrowserInnerFragment instances, which load rows through a CMBrowser and receive the results in
 * OnUpdateDataFinish. BrowserAdapter feeds each page's XListView, including a header image
 * carousel. Before opening an item it stores the current browser and item in CMGlobal's
 * mBrowserUIData.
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
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lorvoza.app.elearning.R;
import com.soldenor.mlplayer.business.CMBrowser;
import com.soldenor.mlplayer.business.CMCategory;
import com.soldenor.mlplayer.business.CMCategoryItem;
import com.soldenor.mlplayer.business.CMCourseCategory;
import com.soldenor.mlplayer.business.CMCourseCategoryItem;
import com.soldenor.mlplayer.business.CMGeneral;
import com.soldenor.mlplayer.business.CMSettings;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TBrowserItem;
import com.soldenor.mlplayer.train.CMMyTrainListFragment;
import com.soldenor.mlplayer.ui.ViewPagerCustom;
import com.soldenor.mlplayer.ui.WebImageCache;
import com.soldenor.mlplayer.ui.smarttablayout.SmartTabLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import me.maxwin.view.XListView;

/**
 * The special index -2 turns off the category lookup. In that case the title comes from the string
 * argument, the pager has exactly one page and the tab strip is hidden.
 */
public class CMBrowserNewFragment extends BaseFragment {
    /**
     * Set by CMBrowserInnerFragment.setUserVisibleHint whenever one of its pages becomes visible
     * while this fragment is its parent.
     */
    public BaseFragment currentInnerFragment = null;
    private MyAdapter mAdapter = null;
    private LinearLayout listlayout;
    private TextView mMytv;
    PopupWindow popupWindow;
    /**
     * The category whose children define the tabs. onCreate always replaces this with a fresh
     * item, so it is non-null from then on even when the lookup fails.
     */
    CMCategoryItem mItem = null;
    /**
     * The pager page selected in onActivityCreated.
     */
    private int mCurCheckPosition = 0;
    /**
     * The title when index is -2. onResume also checks whether it contains "course" to decide
     * whether to restart the shake listener.
     */
    private String string = "";
    /**
     * When true, onActivityCreated removes the right navigation button that opens the category
     * screen.
     */
    private Boolean formapplication = false;
    private ViewPagerCustom mViewPager = null;
    private SmartTabLayout rbgTab = null;
    private int index = 0;
    /**
     * A value of -1 means mItem is the top item itself. Any other value selects that child of the
     * top item.
     */
    int childIndex = -1;
    private ExpandableListView mExplistView;
    private CategoryAdapter mCategoryAdapter;

    private LinearLayout menuLayout;

    private Animation mAnimation;
    private CMCourseCategory mCourseCategory;

    /**
     * Does not store "childIndex", so onCreate falls back to -1 and uses the top item directly.
     */
    public static CMBrowserNewFragment newInstance(int index, String string) {
        CMBrowserNewFragment f = new CMBrowserNewFragment();

        Bundle bd = new Bundle();
        bd.putInt("index", index);
        bd.putString("string", string);
        f.setArguments(bd);

        return f;
    }

    /**
     * Makes the fragment show child childIndex of top item index instead of the top item.
     */
    public static CMBrowserNewFragment newInstance(int index, int childIndex, String string) {
        CMBrowserNewFragment f = new CMBrowserNewFragment();

        Bundle bd = new Bundle();
        bd.putInt("index", index);
        bd.putInt("childIndex",childIndex);
        bd.putString("string", string);
        f.setArguments(bd);

        return f;
    }

    /**
     * Passing true for formapplication hides the right menu button.
     */
    public static CMBrowserNewFragment newInstance(int index, String string,boolean formapplication) {
        CMBrowserNewFragment f = new CMBrowserNewFragment();

        Bundle bd = new Bundle();
        bd.putInt("index", index);
        bd.putString("string", string);
        bd.putBoolean("formapplication", formapplication);
        f.setArguments(bd);

        return f;
    }

    public CMBrowserNewFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CMCategory pCat = CMCategory.GetInstance();
        Bundle bd = getArguments();
        if (bd != null) {
            string = bd.getString("string");
            index = bd.getInt("index");
            // The default of -1 is needed because two of the three factories never put
            // "childIndex".
            childIndex = bd.getInt("childIndex",-1);
            formapplication = bd.getBoolean("formapplication", false);
        }

        mItem = new CMCategoryItem();

        if (childIndex == -1) {
            if (index != -2) {
                // If the lookup fails, mItem stays the empty item built above.
                if (!pCat.GetTopItem(index, mItem)) {

                }
            }
        }
        else
        {
            // The top item goes into a temporary object and only the selected child is copied into
            // mItem. If the top lookup fails, mItem stays empty.
            CMCategoryItem item = new CMCategoryItem();
            if (pCat.GetTopItem(index, item)) {
                item.GetChildItem(childIndex, mItem);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.ui_browser, container, false);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (index != -2 && childIndex == -1 && mItem == null) {
            if (!CMCategory.GetInstance().GetTopItem(index, mItem))
                return;
        }
        // Resolves the child again each time the view is rebuilt, overwriting mItem with the
        // current child data.
        if(childIndex != -1)
        {
            CMCategoryItem item = new CMCategoryItem();
            if (CMCategory.GetInstance().GetTopItem(index, item)) {
                item.GetChildItem(childIndex, mItem);
            }
        }

        // Both adapters survive view recreation. MyAdapter uses the child fragment manager, so its
        // pages belong to this fragment.
        if (mAdapter == null) {
            mAdapter = new MyAdapter(getChildFragmentManager());
        }

        if (mCategoryAdapter == null) {
            mCategoryAdapter = new CategoryAdapter(getActivity());
        }

        if (index == -2) {
            setTitle(string);
        } else {
            setTitle(mItem.GetTitle());
        }

        // Loaded once. The listener only changes mMytv's background when the animation ends.
        if (mAnimation == null) {
            mAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.y_translate_down);
            mAnimation.setAnimationListener(mAnimationListener);
        }

        if (mCourseCategory == null) {
            mCourseCategory = new CMCourseCategory();
        }

        // Registered again on every view creation. A finished update refreshes the menu list
        // whatever the Result is.
        mCourseCategory.SetListener(new IMCommon.IMUpdateDataListener() {
            @Override
            public void OnUpdateDataProgress(int nPercent) {

            }

            @Override
            public void OnUpdateDataFinish(int Result) {
                mCategoryAdapter.notifyDataSetChanged();
            }
        });

        // Fetches only when nothing is loaded and no fetch is in flight, so recreating the view
        // does not start duplicate requests.
        if (mCourseCategory.size() == 0 && !mCourseCategory.IsRunning()) {
            mCourseCategory.UpdateCategoryList();
        }

        // Outside the main screen the left button goes back. Inside CMMainUI the search listener
        // replaces it.
        if(!(getActivity() instanceof CMMainUI))
        {
            setLeftBack();
        }
        else
        {
            // As a main-screen tab the left button is free: it opens the search.
            setLeftNaviImg(R.drawable.top_button_search);
            setLeftOnClick(mSearchListener);
        }

        // The tab strip is bound only after the pager has its adapter, and the saved page is then
        // selected.
        mViewPager = (ViewPagerCustom) getView().findViewById(R.id.contentViewPagerCourse);
        mViewPager.setAdapter(mAdapter);
        rbgTab = (SmartTabLayout) getView().findViewById(R.id.radiogroup);
        rbgTab.setViewPager(mViewPager);
        mViewPager.setCurrentItem(mCurCheckPosition);

        listlayout = (LinearLayout) getView().findViewById(R.id.listlayout);
        mMytv = (TextView) getView().findViewById(R.id.myview);
        // Tapping the overlay hides the menu. menuLayout is assigned a few lines below, before any
        // tap can happen.
        mMytv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuLayout.setVisibility(View.GONE);
                setTitleDrawable(R.drawable.top_ic_qaspread);
            }
        });
        mExplistView = (ExpandableListView) getView().findViewById(R.id.list);
        menuLayout = (LinearLayout) getView().findViewById(R.id.menuLayout);

        // The same object supplies the rows and handles both group and child clicks.
        mExplistView.setOnChildClickListener(mCategoryAdapter);
        mExplistView.setOnGroupClickListener(mCategoryAdapter);
        mExplistView.setAdapter(mCategoryAdapter);
        // With index -2 there is only one page, so the tab strip is hidden.
        if (index == -2) {
            rbgTab.setVisibility(View.GONE);
        }
        setRightNaviImg(R.drawable.top_btn_menu);
        setRightOnClick(mClickListener);
        if (formapplication==true){
            setRightNaviNone();
        }

    }

    /**
     * Opens the category screen, passing null to its factory.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        public void onClick(View v) {

            CMBrowserCategoryFragment mbcf=CMBrowserCategoryFragment.newInstance(null);
            ((BaseActivity)getActivity()).PushFragmentToDetails(mbcf);
        }
    };

    private Animation.AnimationListener mAnimationListener = new Animation.AnimationListener() {
        public void onAnimationStart(Animation animation) {
        }

        public void onAnimationRepeat(Animation animation) {
        }

        // At the end of the animation the overlay gets a translucent black background.
        public void onAnimationEnd(Animation animation) {
            mMytv.setBackgroundResource(R.color.common_bg_black_alpha2);
        }
    };

    private View.OnClickListener mSearchListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Course categories open CMSearchNewFragment with the category type. Every other type
            // opens the news search.
            if (mItem.GetType().equals("course")) {
                CMSearchNewFragment fragment = CMSearchNewFragment.newInstance(mItem.GetType());
                ((BaseActivity) getActivity()).PushFragmentToDetailsWithPopAll(fragment);
            } else {
                CMSearchFragment fragment = CMSearchFragment.newInstance(CMSearchFragment.TYPE_NEWS);
                ((BaseActivity) getActivity()).PushFragmentToDetailsWithPopAll(fragment);
            }
        }
    };

    /**
     * The shake listener is a static shared by CMMainUI, so it is stopped whenever this fragment
     * leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (CMMainUI.mShakeListerner != null) {
            CMMainUI.mShakeListerner.stop();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        CMGeneral general = new CMGeneral();

        // Restarts shaking only for course content while online, when the listener exists and the
        // shake setting is on.
        if (string.contains("course") && !general.IsOffline()) {
	        if (CMMainUI.mShakeListerner != null) {
	            if (CMSettings.GetInstance().GetShake()) {
	                CMMainUI.mShakeListerner.start();
	            }
	        }
        }
    }

    /**
     * Detaching the adapter lets the pager release its pages. onActivityCreated looks the pager up
     * again and reattaches the kept adapter.
     */
    @Override
    public void onDestroyView() {
        if (mViewPager != null) {
            mViewPager.setAdapter(null);
            mViewPager = null;
        }
        super.onDestroyView();
    }

    /**
     * Caches one fragment per position in mFragments. The tab count comes from R.array.tab_course,
     * and R.array.tab_course_tag must have an entry for every one of those positions because
     * newItem indexes it directly.
     */
    private class MyAdapter extends FragmentPagerAdapter {
        private ArrayList<Fragment> mFragments = new ArrayList<Fragment>();
        List<Integer> titleList = null;
        String[] titleTag = null;

        public MyAdapter(FragmentManager fm) {
            super(fm);
            titleList = new ArrayList<Integer>();

            // Stores string resource ids, not text; getPageTitle resolves them on demand. The
            // TypedArray is recycled once the ids are copied.
            TypedArray array = getResources().obtainTypedArray(R.array.tab_course);
            int count = array.length();
            for (int i = 0; i < count; i++) {
                titleList.add(array.getResourceId(i, 0));
            }
            array.recycle();

            titleTag = getResources().getStringArray(R.array.tab_course_tag);
        }

        /**
         * Builds the fragment for one tab from the matching child of mItem and the tag at the same
         * position.
         */
        private Fragment newItem(int position) {
            Fragment fragment = null;

            // The single page in index -2 mode uses type "course" and an empty id, which makes its
            // LoadData call RequestPisitionCourse.
            if (index == -2) {
                fragment = CMBrowserInnerFragment.newInstance(CMBrowserNewFragment.this,
                        "course",
                        "",
                        index);
            } else {
                CMCategoryItem pChild = new CMCategoryItem();

                // A child whose id is "11" gets the training list instead of a browser page.
                if (mItem.GetChildItem(position, pChild) && pChild.GetID().equals("11")) {
                    CMMyTrainListFragment f = CMMyTrainListFragment.newInstance(1, "");
                    fragment = f;
                } else {
                    String sID = pChild.GetID();

                    {
                        // Remap the category id according to the tab's order tag
                        if (titleTag[position].equals("news") && sID.equals("6")) {
                            // For example, a tab tagged "news" whose child id is "6" requests id
                            // "7", and a "values" tab with id "8" requests "6". Ids that do not
                            // match their tag's pair pass through unchanged.
                            sID = "7";
                        } else if (titleTag[position].equals("hots") && sID.equals("7")) {
                            sID = "8";
                        } else if (titleTag[position].equals("values") && sID.equals("8")) {
                            sID = "6";
                        }

                        // The tag is also passed as the order, so the page loads through
                        // RequestByOrder.
                        fragment = CMBrowserInnerFragment.newInstanceOrder(CMBrowserNewFragment.this,
                                mItem.GetType(),
                                sID,
                                0,
                                titleTag[position]);
                    }
                }
            }

            return fragment;
        }

        /**
         * Returns an empty title in index -2 mode. Otherwise it resolves the resource id stored
         * for that position.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            return index == -2 ? "" : getString(titleList.get(position));
        }

        /**
         * Returns the cached fragment for a position when there is one, so each tab keeps one
         * instance even if getItem runs again.
         */
        @Override
        public Fragment getItem(int position) {
            if (mFragments.size() > position) {
                Fragment f = mFragments.get(position);
                if (f != null) {
                    return f;
                }
            }

            // Pads with nulls so set() works for positions requested out of order. For example, a
            // first request for position 2 grows the list to [null, null, null] and then fills
            // slot 2.
            while (mFragments.size() <= position) {
                mFragments.add(null);
            }
            Fragment f = newItem(position);
            mFragments.set(position, f);
            return f;
        }

        /**
         * One page in index -2 mode, otherwise one page per tab_course entry.
         */
        @Override
        public int getCount() {
            return index == -2 ? 1 : titleList.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }
    }

    /**
     * Groups are the top-level entries of mCourseCategory and children are their child items.
     * Because both click handlers return true, a group tap opens that category's course list
     * instead of expanding it. Expanding and collapsing happen through the arrow image in
     * getGroupView.
     */
    public class CategoryAdapter extends BaseExpandableListAdapter implements
            ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener {
        private Context mContext;
        private LayoutInflater mInflater;
        public boolean mbLoading = false;

        public CategoryAdapter(Context c) {
            mContext = c;
            mInflater = LayoutInflater.from(c);
        }

        /**
         * Called only for group positions below getGroupCount, so mCourseCategory is already set.
         */
        public int getChildrenCount(int groupPosition) {
            return mCourseCategory.get(groupPosition).ChildItemCount();
        }

        public Object getChild(int groupPosition, int childPosition) {
            return mCourseCategory.get(groupPosition).GetChildItem(childPosition);
        }

        /**
         * Ids are plain positions, which matches hasStableIds returning false.
         */
        public long getChildId(int groupPosition, int childPosition) {
            return (long) childPosition;
        }

        /**
         * Reuses the holder stored in the view's tag, so findViewById runs only for newly inflated
         * rows.
         */
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                                 View convertView, ViewGroup parent) {

        	ViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.listitem_categorychild, parent,false);
                holder = new ViewHolder();
                holder.text = (TextView) convertView.findViewById(R.id.childText);
                holder.image = (ImageView) convertView.findViewById(R.id.leftimage);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            CMCourseCategoryItem pItem = (CMCourseCategoryItem) getChild(groupPosition,
                    childPosition);
            holder.text.setText(pItem.GetCategoryName());
            // Child rows always hide the left image and show only the category name.
            holder.image.setVisibility(View.GONE);
            return convertView;
        }

        public int getGroupCount() {
            // Returns 0 when no category list exists, so the menu stays empty.
            return mCourseCategory == null ? 0 : mCourseCategory.size();
        }

        public Object getGroup(int groupPosition) {
            return mCourseCategory.get(groupPosition);
        }

        public long getGroupId(int groupPosition) {
            return (long) groupPosition;
        }

        /**
         * Binds the name and picks the title icon from isExpanded. The arrow's click listener is
         * replaced on every bind, so the position and expanded state it captures always match the
         * row as currently shown.
         */
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                                 final ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.listitem_categoryteam, parent,false);
                holder.image = (ImageView) convertView.findViewById(R.id.expand);
                holder.text = (TextView) convertView.findViewById(R.id.parenttext);
                holder.iconImage = (ImageView) convertView.findViewById(R.id.title_icon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            CMCourseCategoryItem pItem = (CMCourseCategoryItem) getGroup(groupPosition);
            holder.text.setText(pItem.GetCategoryName());

            // No URL is passed, so only the given drawable resource is supplied to the cache call.
            WebImageCache.getInstance().loadBitmap(holder.image, null,R.drawable.category_spread);
            if(isExpanded){
                WebImageCache.getInstance().loadBitmap(holder.iconImage,null,R.drawable.category_title_spread);
            }else{
                WebImageCache.getInstance().loadBitmap(holder.iconImage,null,R.drawable.category_title_shrink);
            }
            // The arrow toggles the group because onGroupClick consumes ordinary taps on the group
            // row.
            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(isExpanded){
                        ((ExpandableListView)parent).collapseGroup(groupPosition);
                    }else{
                        ((ExpandableListView)parent).expandGroup(groupPosition);
                    }
                }
            });

            return convertView;
        }

        public boolean hasStableIds() {
            return false;
        }

        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        /**
         * Opens the course search list filtered by this child's category id and name. Returning
         * true marks the click as handled.
         */
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                    int childPosition, long id) {
            CMCourseCategoryItem pItem = (CMCourseCategoryItem) getChild(groupPosition,
                    childPosition);
            CMSearchListFragment fragment = CMSearchListFragment.newInstance(CMSearchListFragment.TYPE_COURSE,pItem.GetCategoryId(),pItem.GetCategoryName());
            ((BaseActivity) getActivity()).PushFragmentToDetailsWithPopAll(fragment);
            return true;
        }

        /**
         * Opens the same list for the whole group's category. Returning true also stops the list's
         * default expand on tap.
         */
        public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
            CMCourseCategoryItem pItem = (CMCourseCategoryItem) getGroup(groupPosition);
            CMSearchListFragment fragment = CMSearchListFragment.newInstance(CMSearchListFragment.TYPE_COURSE,pItem.GetCategoryId(),pItem.GetCategoryName());
            ((BaseActivity) getActivity()).PushFragmentToDetailsWithPopAll(fragment);
            return true;
        }

        /**
         * In group rows image is the expand arrow. In child rows it is the left image, which is
         * always hidden.
         */
        private class ViewHolder {
            TextView text;
            ImageView image;
            ImageView iconImage;//根据group展开与否切换显示不同icon
        }
    }

    /**
     * Feeds a CMBrowserInnerFragment's XListView. It handles pull-to-refresh and load-more
     * callbacks and drives a header carousel built from the content handler's head items, which
     * sits above the normal rows.
     */
    public static class BrowserAdapter extends ItemAdapter implements ViewPager.OnPageChangeListener,
            XListView.IXListViewListener {
        /**
         * Only stored and returned through SetCurPos and GetCurPos.
         */
        private int mCurPos = -1;
        View mHead = null;
        ViewPagerCustom mFlipper = null;
        TextView mHeadTitle = null;
        RadioGroup mHeadRadio = null;
        String mStype = new String();
        /**
         * The carousel page currently shown. It survives header rebuilds and is reset to 0 when
         * the new head list is shorter.
         */
        int mHeadIndex = 0;
        /**
         * Filled in the constructor in the order slide-in-right, slide-out-left, slide-in-left,
         * slide-out-right.
         */
        Animation[] mAnims = new Animation[4];
        /**
         * Held weakly so the adapter does not keep the fragment alive.
         */
        WeakReference<CMBrowserInnerFragment> fragWeak = null;
        /**
         * Passed to LoadData on each pull and then set to true. A page that starts with false
         * therefore makes its first pull a type-1 load, and every later pull a type-0 refresh.
         */
        public boolean isRefresh = false;

        public BrowserAdapter(Context context, String type, CMBrowserInnerFragment fragment) {
            super(context, type);
            mStype = type;
            fragWeak = new WeakReference<CMBrowserInnerFragment>(fragment);

            mAnims[0] = AnimationUtils.loadAnimation(mContext, R.anim.slide_in_right);
            mAnims[1] = AnimationUtils.loadAnimation(mContext, R.anim.slide_out_left);
            mAnims[2] = AnimationUtils.loadAnimation(mContext, R.anim.slide_in_left);
            mAnims[3] = AnimationUtils.loadAnimation(mContext, R.anim.slide_out_right);
        }

        public void SetCurPos(int npos) {
            mCurPos = npos;
        }

        public int GetCurPos() {
            return mCurPos;
        }

        /**
         * Counts head items as well as list rows, so a page with only carousel entries is not
         * treated as empty.
         */
        public int getTotalCount() {
            return mContenthandler == null ? 0 : (mContenthandler.size() + mContenthandler
                    .head_size());
        }

        /**
         * Finds the "head" view inside the inflated header and caches its carousel, title and
         * indicator group. Passing null clears every reference; onDestroyView relies on this.
         */
        public void SetHeadView(View head) {
            if (head != null) {
                mHead = head.findViewById(R.id.head);
                if (mHead != null) {
                    mFlipper = (ViewPagerCustom) mHead.findViewById(R.id.headfliper);
                    FrameLayout.LayoutParams old = (FrameLayout.LayoutParams) mFlipper.getLayoutParams();
                    // The carousel height is derived from the screen width using integer
                    // arithmetic. For example, a width of 1080 gives 1080 * 17 / 32 = 573 pixels.
                    old.height = CMGlobal.mWidth * 17 / 32;
                    mFlipper.setLayoutParams(old);
                    mHeadTitle = (TextView) mHead.findViewById(R.id.headtitle);
                    mHeadRadio = (RadioGroup) mHead.findViewById(R.id.headradio);
                }
                else
                {
                	mFlipper = null;
                	mHeadTitle = null;
                	mHeadRadio = null;
                }

                // The header stays hidden until UpdateHeadView finds at least one head item.
                mHead.setVisibility(View.GONE);
            } else {
            	mHead = null;
                mFlipper = null;
                mHeadTitle = null;
                mHeadRadio = null;
            }
        }

        /**
         * Rebuilds the carousel from scratch: a new image adapter and one radio button per head
         * item, with the title taken from the selected item. The header is hidden when there is no
         * handler or no head items.
         */
        public void UpdateHeadView() {
            if (mContenthandler == null) {
                if (mHead != null)
                    mHead.setVisibility(View.GONE);
            } else {
                int count = mContenthandler.head_size();
                if (count > 0) {
                    if (mHead != null) {
                        mHead.setVisibility(View.VISIBLE);

                        // Clamps a stale index. For example, index 3 with only 2 head items falls
                        // back to 0.
                        if (mHeadIndex >= count) {
                            mHeadIndex = 0;
                        }
                        // This is BrowserAdapter's own image pager adapter, not the tab adapter of
                        // the outer fragment.
                        MyAdapter adapter = new MyAdapter();
                        mHeadRadio.removeAllViews();
                        for (int i = 0; i < count; i++) {
                            TBrowserItem item = mContenthandler.head_get(i);
                            adapter.addItem(item.GetLargeimage());

                            // Inflated without a parent, so each radio gets its layout parameters
                            // from RadioGroup.addView.
                            RadioButton radio = (RadioButton) mInflater.inflate(R.layout.radio_head,
                                    null);
                            mHeadRadio.addView(radio, i);
                            if (mHeadIndex == i) {
                                mHeadTitle.setText(item.GetTitle());
                            }
                        }
                        // A single image cannot be swiped, so swiping is turned on only for two or
                        // more.
                        if (count == 1) {
                            mFlipper.setSwipable(false);
                        } else {
                            mFlipper.setSwipable(true);
                        }
                        mFlipper.setAdapter(adapter);
                        mFlipper.setOnPageChangeListener(this);
                        mFlipper.setCurrentItem(mHeadIndex);
                        // Clicking the radio makes the group check it, which keeps the indicator
                        // on the shown page.
                        mHeadRadio.getChildAt(mHeadIndex).performClick();
                    }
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
         * Keeps mHeadIndex, the indicator and the title in step with the swiped page. The image
         * click handler depends on mHeadIndex being current.
         */
        @Override
        public void onPageSelected(int position) {
            mHeadIndex = position;
            mHeadRadio.getChildAt(mHeadIndex).performClick();
            TBrowserItem item = mContenthandler.head_get(mHeadIndex);

            mHeadTitle.setText(item.GetTitle());
        }

        /**
         * After the superclass handling, the header is rebuilt only when Result is 0.
         */
        @Override
        public void OnFinish(int Result, int nID) {
            super.OnFinish(Result, nID);

            if (Result == 0) {
                UpdateHeadView();
            }
        }

        /**
         * Always publishes the handler in CMGlobal first. Course items with model 0 open the
         * course detail screen with the item stored as well, and every other item goes through
         * NavgateItem with -1.
         */
        @Override
        public void SelectItem(TBrowserItem item) {
            CMGlobal.getInstance().mBrowserUIData.browser = mContenthandler;
            if (item != null) {
                if (item.GetFlag().equals("course") && item.GetModel() == 0) {
                    CMGlobal.getInstance().mBrowserUIData.browser = mContenthandler;
                    CMGlobal.getInstance().mBrowserUIData.item = item;
                    CMCourseInfoFragment fragment = CMCourseInfoFragment.newInstance(-1,
                            item.GetID(),
                            item.GetModel());
                    ((BaseActivity) mInflater.getContext()).PushFragmentToDetails(fragment);
                } else {
                    CMGlobal.getInstance().NavgateItem(mInflater.getContext(), item, -1);
                }
            }
        }

        /**
         * The pull-to-refresh callback. It loads with the current isRefresh value, hides the empty
         * layout, and marks later pulls as refreshes.
         */
        @Override
        public void onRefresh() {
            fragWeak.get().LoadData(isRefresh);
            fragWeak.get().mImage.setVisibility(View.GONE);
            isRefresh = true;
        }

        /**
         * LoadData only ever installs a CMBrowser as the handler, so the cast holds whenever the
         * handler was set there.
         */
        @Override
        public void onLoadMore() {
            if (mContenthandler != null) {
                CMBrowser mBrowser = (CMBrowser) mContenthandler;
                mBrowser.RequestMore();
            }
        }

        /**
         * Reports no more pages when nothing is loaded yet or the handler says it has reached the
         * end.
         */
        @Override
        public boolean hasMore() {
            return !(mContenthandler == null || mContenthandler.IsEnd());
        }

        /**
         * Pager adapter holding one image URL per head item.
         */
        class MyAdapter extends PagerAdapter {
            private ArrayList<String> mList = new ArrayList<String>();

            public void clearItem() {
                if (mList != null) {
                    mList.clear();
                }
            }

            public void addItem(String v) {
                mList.add(v);
            }

            /**
             * Removes the view itself, because instantiateItem returns the view as the page key,
             * which isViewFromObject compares by identity.
             */
            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                ((ViewPager) container).removeView((View) object);
            }

            /**
             * Inflates an image page, loads its URL with a default picture, and adds it to the
             * carousel.
             */
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                String v = mList.get(position);

                ImageView imgView = (ImageView) mInflater.inflate(R.layout.list_header_image, null);

                WebImageCache.getInstance()
                        .loadBitmap(imgView, v, R.drawable.image_defpicbig);
                ((ViewPager) container).addView(imgView);

                // Opens the item at mHeadIndex, the page kept current by onPageSelected. Unlike
                // SelectItem, course items open the detail screen whatever their model is.
                imgView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TBrowserItem item = mContenthandler
                                .head_get(mHeadIndex);
                        if (item.GetFlag().equals("course")) {
                            CMGlobal.getInstance().mBrowserUIData.browser = mContenthandler;
                            CMGlobal.getInstance().mBrowserUIData.item = item;
                            CMCourseInfoFragment fragment = CMCourseInfoFragment.newInstance(-1,
                                    item.GetID(),
                                    item.GetModel());
                            ((BaseActivity) mInflater.getContext())
                                    .PushFragmentToDetails(fragment);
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
    }

    /**
     * A tab page that lists items of one type and id in an XListView. It requests them through a
     * CMBrowser in LoadData and receives the results in OnUpdateDataFinish.
     */
    public static class CMBrowserInnerFragment extends PageFragment implements
            IMCommon.IMUpdateDataListener {
        private XListView mlistView = null;
        private BrowserAdapter mAdapter = null;
        private String mType = new String();
        private String mID = new String();
        private CMBrowser mBrowser = null;
        private LinearLayout mImage = null;
        /**
         * Records a load requested by onSelected before the view existed. onActivityCreated then
         * starts that load when the list is still empty.
         */
        boolean mNeedLoad = false;
        /**
         * With -2, automatic loads set isRefresh to true, so the first pull is already a refresh.
         */
        int index = 0;
        /**
         * Chooses the request in LoadData: 1 train, 2 task list, 3 activity, 4 lecture info,
         * anything else the plain list. Modes 0 and 2 hide the page's own title bar.
         */
        private int mMode = 0;
        /**
         * When non-empty, the order takes precedence over every mode in LoadData.
         */
        String mOrder = null;

        public CMBrowserInnerFragment() {
        }

        /**
         * Passes the owning fragment up to PageFragment.
         */
        public CMBrowserInnerFragment(BaseFragment parent) {
            super(parent);
        }

        /**
         * Plain list page: mode 0, with no title or order.
         */
        public static CMBrowserInnerFragment newInstance(BaseFragment parent, String sType,
                String sID, int index) {
            CMBrowserInnerFragment instance = new CMBrowserInnerFragment(parent);

            Bundle bd = new Bundle();
            bd.putString("type", sType);
            bd.putString("id", sID);
            bd.putInt("mode", 0);
            bd.putInt("index", index);
            instance.setArguments(bd);

            return instance;
        }

        // Ordered lists are shown with CMBrowserFragment's inner fragment
        public static CMBrowserFragment.CMBrowserInnerFragment newInstanceOrder(BaseFragment parent, String sType,
                String sID, int index, String order) {
            CMBrowserFragment.CMBrowserInnerFragment instance = new CMBrowserFragment.CMBrowserInnerFragment(parent);

            Bundle bd = new Bundle();
            bd.putString("type", sType);
            bd.putString("id", sID);
            bd.putInt("mode", 0);
            bd.putInt("index", index);
            bd.putString("order", order);
            instance.setArguments(bd);

            return instance;
        }

        /**
         * The title is shown only for modes other than 0 and 2, which get their own title bar and
         * back button.
         */
        public static CMBrowserInnerFragment newInstance(BaseFragment parent, String sType,
                                                          String sID, int index, int mode, String mtitle) {
            CMBrowserInnerFragment instance = new CMBrowserInnerFragment(parent);

            Bundle bd = new Bundle();
            bd.putString("type", sType);
            bd.putString("id", sID);
            bd.putInt("mode", mode);
            bd.putInt("index", index);

            bd.putString("title", mtitle);

            instance.setArguments(bd);

            return instance;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            Bundle bd = getArguments();
            if (bd != null) {
                mType = bd.getString("type");
                mID = bd.getString("id");
                index = bd.getInt("index");

                // Stays null when the arguments have no "order", which LoadData treats as no
                // order.
                mOrder = bd.getString("order");
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.list, container, false);

            return v;
        }

        /**
         * Tells the parent which page is now visible, but only when that parent is a
         * CMBrowserNewFragment.
         */
        @Override
        public void setUserVisibleHint(boolean isVisibleToUser) {
            super.setUserVisibleHint(isVisibleToUser);

            if (isVisibleToUser && getParentFragment() != null
                    && getParentFragment() instanceof CMBrowserNewFragment) {
                ((CMBrowserNewFragment) getParentFragment()).currentInnerFragment = this;
            }
        }

        /**
         * Scrolls back to the top only when the list's adapter reports at least one row.
         */
        @Override
        public void selectFirstOfList() {
            super.selectFirstOfList();

            if (mlistView != null && mlistView.getAdapter().getCount() > 0) {
                mlistView.smoothScrollBy(30, 200);
                mlistView.smoothScrollToPosition(0);
            }
        }

        /**
         * Cancels outstanding requests so results do not arrive for a destroyed view. The adapter
         * and its data are kept, and onActivityCreated reuses them.
         */
        @Override
        public void onDestroyView() {
            if (mBrowser != null) {
                mBrowser.Cancel();
            }

            // After LoadData this is usually the same object as mBrowser, but it can be set before
            // mBrowser is.
            if (mAdapter.mContenthandler != null) {
                mAdapter.mContenthandler.Cancel();
            }

            if (mlistView != null) {
                mlistView.setAdapter(null);
                mlistView = null;
            }

            // Clears the adapter's cached header views, which belong to the destroyed layout.
            mAdapter.SetHeadView(null);
            super.onDestroyView();
        }

        /**
         * Redraws rows that may have changed while the page was paused.
         */
        @Override
        public void onResume() {
            super.onResume();

            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }

        /**
         * Builds the list with a carousel header around a possibly reused adapter. It then either
         * starts a refresh, defers one, or shows the empty layout.
         */
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // The mode is read here rather than in onCreate.
            mMode = getArguments().getInt("mode", 0);

            View title_layout = getView().findViewById(R.id.title_layout);
            // Modes 0 and 2 are shown inside the tabs and hide the title bar. Other modes get a
            // title and a back button that finishes this fragment.
            if(mMode == 0 || mMode == 2) {
                title_layout.setVisibility(View.GONE);
            }
            else
            {
                title_layout.setVisibility(View.VISIBLE);
                setTitle(getArguments().getString("title",""));

                Button v = ((Button) getView().findViewById(R.id.leftbutton));
                v.setVisibility(View.VISIBLE);
                v.setBackgroundResource(R.drawable.top_button_back);
                v.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        CMBrowserInnerFragment.this.finish();
                    }
                });
            }

            mImage = getEmptyLayout(1);

            mlistView = (XListView) getView().findViewById(R.id.list);
            mlistView.setOnItemClickListener(mClicklistener);

            // Inflated with the list as parent but not attached, and then added as the list
            // header.
            View mHead = LayoutInflater.from(getActivity()).inflate(R.layout.list_header_browser,
                    mlistView, false);
            mlistView.setPullLoadEnable(true);
            mlistView.setPullRefreshEnable(true);

            // A kept adapter keeps its handler and data, so a recreated view shows the rows it
            // already had.
            if (mAdapter == null) {
                mAdapter = new BrowserAdapter(getActivity(), mType, this);
            }
            mlistView.addHeaderView(mHead);
            // Points the adapter at the new header, then rebuilds the carousel from any head items
            // already loaded.
            mAdapter.SetHeadView(mHead);
            mAdapter.UpdateHeadView();

            mlistView.setAdapter(mAdapter);
            mlistView.setXListViewListener(mAdapter);

            // Modes with their own title bar refresh straight away with isRefresh set to true.
            if ((mMode != 0 && mMode != 2)) {
                mAdapter.isRefresh = true;
                mImage.setVisibility(View.GONE);
                if (mlistView != null) {
                    mlistView.showHeadViewForRefresh();
                }
            } else if (mAdapter.getTotalCount() == 0 && mNeedLoad) {
                // Clears the flag so the deferred load runs only once.
                mNeedLoad = false;
                // Posted so it runs after the view is attached. mlistView is checked again in case
                // the view was destroyed first.
                getView().post(new Runnable() {
                    public void run() {
                        if (index == -2) {
                            mAdapter.isRefresh = true;
                        } else {
                            mAdapter.isRefresh = false;
                        }
                        mImage.setVisibility(View.GONE);
                        if (mlistView != null) {
                            mlistView.showHeadViewForRefresh();
                        }
                    }

                });
            } else if (mAdapter.getTotalCount() == 0) {
                // No data and no load pending, so the empty layout is shown.
                mImage.setVisibility(View.VISIBLE);
            }

        }

        /**
         * Reads the row through the list's own adapter so the position accounts for the header
         * view.
         */
        private AdapterView.OnItemClickListener mClicklistener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                if (mAdapter != null) {
                    mAdapter
                            .SelectItem((TBrowserItem) mlistView.getAdapter().getItem(
                                    position));
                }
            }
        };

        /**
         * Retrying from the empty layout shows the list's refresh header.
         */
        @Override
        protected void emptyRefresh() {
            super.emptyRefresh();
            mlistView.showHeadViewForRefresh();
        }

        /**
         * Creates the CMBrowser once and keeps it as the adapter's handler, with this fragment as
         * its listener. Non-refresh loads use request type 1 and refreshes use type 0. For
         * example, the index -2 page with an empty id refreshes with type 0 through
         * RequestPisitionCourse.
         */
        public void LoadData(boolean bRefresh) {
            if (mAdapter.mContenthandler == null) {
                mAdapter.mContenthandler = new CMBrowser(this);
            }
            // The listener is set again on every load, because the handler may have been created
            // elsewhere.
            mAdapter.mContenthandler.SetListener(this, null);
            mBrowser = (CMBrowser) mAdapter.mContenthandler;
            if (!bRefresh) {
                ((CMBrowser) mAdapter.mContenthandler).SetRequestType(1);
            } else {
                mBrowser.SetRequestType(0);
            }

            // Order first, then modes 1 to 4, which force request type 0 whatever bRefresh is,
            // then the plain request.
            if (mOrder != null && mOrder.length() != 0) {
                mBrowser.RequestByOrder(mType, mID, mOrder);
            } else if (mMode == 1) {
                mBrowser.SetRequestType(0);
                mBrowser.RequestTrain(mType, mID);
            } else if (mMode == 2) {
                mBrowser.SetRequestType(0);
                mBrowser.RequestTaskList(mType);
            } else if (mMode == 3) {
                mBrowser.SetRequestType(0);
                mBrowser.RequestActivity(mType, mID);
            } else if (mMode == 4) {
                mBrowser.SetRequestType(0);
                mBrowser.RequestLectureInfo(mType, mID);
            } else {
                // An empty id asks for the position course list instead of a category.
                if (mID.equals("")) {
                    mBrowser.RequestPisitionCourse();
                } else {
                    mBrowser.Request(mType, mID);
                }
            }

            // Only non-refresh loads notify the list right away.
            if (!bRefresh)
                mAdapter.notifyDataSetChanged();
        }

        public void OnUpdateDataProgress(int nPercent) {

        }

        /**
         * Results can arrive after the view is gone, so the list is only touched while getView()
         * is non-null.
         */
        public void OnUpdateDataFinish(int Result) {
            cancelWait();

            if (getView() != null) {
                mlistView.stopLoadMore();
                mlistView.stopRefresh();

                mAdapter.notifyDataSetChanged();
                mAdapter.UpdateHeadView();

                // Lists of any type other than course get a one-pixel divider.
                if (!mType.equals("course")) {
                    mlistView.setDividerHeight(1);
                }
                mNeedLoad = false;
                // The empty layout follows the total of rows plus head items.
                if (mAdapter != null && mAdapter.getTotalCount() <= 0) {
                    mImage.setVisibility(View.VISIBLE);
                } else {
                    mImage.setVisibility(View.GONE);
                }
                showCallbackMsg(Result);
            }
        }

        /**
         * When the page is shown with a view and no data, a load is posted. Otherwise the request
         * is flagged for onActivityCreated.
         */
        @Override
        protected void onSelected() {
            if (getView() != null && mAdapter.getTotalCount() == 0) {
                mNeedLoad = false;
                getView().post(new Runnable() {
                    public void run() {
                        if (index == -2) {
                            mAdapter.isRefresh = true;
                        } else {
                            mAdapter.isRefresh = false;
                        }

                        mImage.setVisibility(View.GONE);
                        if (mlistView != null) {
                            mlistView.showHeadViewForRefresh();
                        }
                    }
                });
            } else {
                // Also set when data is already present. onActivityCreated acts on the flag only
                // while the list is empty.
                mNeedLoad = true;
            }
        }
    }
}
