/*
 * Builds the learning app's home screen and routes taps on its entries to other screens. A
 * pull-to-refresh list asks CMHomePage for data, and OnUpdateDataFinish handles the result. Show
 * splits the returned root items into three groups: a banner carousel of up to five images, a task
 * pager with three entries per page, and a list of course or subject categories drawn as
 * two-column grids. Once data is shown, a single-thread executor advances the banner every three
 * seconds by posting to mHandler. Banner swipes and auto-advance share mHeadIndex. onDestroyView
 * cancels the request, detaches both pagers and stops the executor.
 */
package com.soldenor.mlplayer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Scroller;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvoza.app.elearning.R;
import com.soldenor.mlplayer.activity.CMActivityApplyInfoFragment;
import com.soldenor.mlplayer.activity.CMMyActivityTabStripFragment;
import com.soldenor.mlplayer.business.CMCategoryItem;
import com.soldenor.mlplayer.business.CMGeneral;
import com.soldenor.mlplayer.business.CMHomePage;
import com.soldenor.mlplayer.business.CMSettings;
import com.soldenor.mlplayer.business.CMSubjectList;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.THomePageItem;
import com.soldenor.mlplayer.business.TRootItem;
import com.soldenor.mlplayer.business.TSubjectListiItem;
import com.soldenor.mlplayer.train.CMApplyInfoFragment;
import com.soldenor.mlplayer.train.CMMyTrainTabStripFragment;
import com.soldenor.mlplayer.train.CMSignListFragment;
import com.soldenor.mlplayer.ui.ListViewNoScroll;
import com.soldenor.mlplayer.ui.ViewPagerCustom;
import com.soldenor.mlplayer.ui.WebImageCache;
import com.soldenor.mlplayer.zxing.CaptureActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import me.maxwin.view.XListView;

public class CMHomePageFragment extends BaseFragment implements IMCommon.IMUpdateDataListener,
        ViewPager.OnPageChangeListener, BaseActivity.OnFragmentResultListener {
    /**
     * Created only while null, so it survives view recreation, and onActivityCreated can call Show
     * on data that is already loaded instead of waiting for a new response.
     */
    private CMHomePage mHomePage;

    XListView mListView;
    LayoutInflater mInflater;
    /**
     * Filled by Show with the course and subject roots. CourseCategoryAdapter reports zero rows
     * while this is null, so the list can be bound before any data arrives.
     */
    List<TRootItem> courseItemList;

    /**
     * Source of the banner images. Show replaces it on each non-empty load, and the click handler,
     * onPageSelected and the auto-advance task all read children from it by mHeadIndex.
     */
    TRootItem mNewItem = null;
    TRootItem mCourseItem = null;
    /**
     * Source of the task pager entries, chosen in Show by a category name containing "task".
     */
    TRootItem mTaskItem = null;

    LinearLayout mHead = null;
    FrameLayout imageHead = null;
    LinearLayout taskImageHead=null;
    View categorydivider = null;
    ViewPagerCustom mFlipper;
    ViewPagerCustom mTaskFlipper;
    RadioGroup mHeadRadio;
    RadioGroup mTaskHeadRadio;
    MyPagerAdapter adapter;
    MyTaskPagerAdapter taskAdapter;
    CourseCategoryAdapter courseAdapter;
    private int unReadCount = 0;
    private TextView top_tv = null;
    /**
     * Index of the selected banner page, shared by swipes (onPageSelected), the auto-advance task
     * and the banner click handler. Every writer keeps it below the capped image count of at most
     * five.
     */
    private int mHeadIndex = 0;
    TextView mHeadTitle;
    /**
     * Installed into mFlipper's private scroller field by initHeadView. The auto-advance task
     * changes its duration before each step.
     */
    FixedSpeedScroller mScroller;
    ProgressBar progressbar = null;
    private TextView mEmptyContent = null;
    /**
     * Set by a task-pager entry when it opens another screen. onResume then shows the refresh
     * header again, and a successful load clears it.
     */
    private boolean refreshData = false;

    String mTitle = "";
    int index = -1;

    CMCategoryItem mItem = null;

    /**
     * Tells OnUpdateDataFinish whether the callback comes from the banner's subject-list lookup or
     * from the home page load. Only the wrapper listener built in pushToFragment sets it to true.
     */
    public boolean mRequestFromPager = false;

    /**
     * The index and title travel in the arguments bundle so they can be read back in onCreate
     * after the framework recreates the fragment.
     */
    public static CMHomePageFragment newInstance(int index, String title) {
        CMHomePageFragment f = new CMHomePageFragment();
        Bundle bd = new Bundle();
        bd.putInt("index", index);
        bd.putString("title", title);
        f.setArguments(bd);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent when the fragment is built without newInstance, and then mTitle
        // stays "" and index stays -1.
        Bundle bd = getArguments();
        if (bd != null) {
            mTitle = bd.getString("title");
            index = bd.getInt("index");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.homepage_layout, container, false);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // At the root of CMMainUI the title bar gets no left navigation; in any other host it gets
        // a back button.
        if (getActivity() instanceof CMMainUI) {
            setLeftNavNone();
        } else {
            setLeftBack();
        }
        TextView leftText = (TextView) getView().findViewById(R.id.leftText);
        leftText.setVisibility(View.VISIBLE);
        leftText.setText(R.string.homepage_title);
        leftText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.top_home_logo, 0, 0, 0);
        /*消息功能按钮*/
        Button top_btn = (Button) getView().findViewById(R.id.rightbutton3);// 消息button
        FrameLayout top_layout = (FrameLayout) getView().findViewById(R.id.rightLayout3);
        Button scan_layout = (Button) getView().findViewById(R.id.rightbutton4);
        top_layout.setVisibility(View.VISIBLE);
        scan_layout.setVisibility(View.VISIBLE);
        top_tv = (TextView) getView().findViewById(R.id.message_num);
        top_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseFragment fragment = CMPushMsgFragment.newInstance(getString(R.string.news_box));
                ((BaseActivity) getActivity()).PushFragmentToDetailsWithPopAll(fragment);
            }
        });

        // Registers this fragment as the activity's result listener before starting the scanner in
        // mode 0, so the scan result comes back through onFragmentResult.
        scan_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), CaptureActivity.class);
                Bundle bd = new Bundle();
                bd.putInt("mode", 0);
                intent.putExtras(bd);
                ((BaseActivity) getActivity()).setmFragListener(CMHomePageFragment.this);
                ((BaseActivity) getActivity()).startActivityForResult(
                        intent,
                        BaseActivity.SCAN_REQUEST);
            }
        });

        setRightNaviImg(R.drawable.top_button_search);
        setRightOnClick(mSearchListener);
        mInflater = LayoutInflater.from(getActivity());
        // Needs mInflater from the line above. mListView is assigned only a few lines later, so on
        // the first call the header is inflated with no parent list.
        initHeadView();

        progressbar = (ProgressBar) getView().findViewById(R.id.LoadProgress);
        mEmptyContent = (TextView) getView().findViewById(R.id.browser_nullp);
        mEmptyContent.setVisibility(View.GONE);
        mListView = (XListView) getView().findViewById(R.id.list);

        // The listener is attached only when the page object is first created, so a rebuilt view
        // keeps the same callback target.
        if (mHomePage == null) {
            mHomePage = new CMHomePage();
            mHomePage.SetListener(this);
        }

        if (courseAdapter == null) {
            courseAdapter = new CourseCategoryAdapter();
        }

        // The header is added before setAdapter, which older ListView versions require.
        mListView.addHeaderView(mHead);
        mListView.setAdapter(courseAdapter);
        mListView.setPullRefreshEnable(true);
        mListView.setPullLoadEnable(false);
        mListView.setXListViewListener(new XListView.IXListViewListener() {
            // The return value of Request is not acted on. The outcome arrives later through
            // OnUpdateDataFinish, which stops the refresh animation.
            public void onRefresh() {
                /*更新首页列表*/
                if (mHomePage.Request()) {
                }
            }

            public void onLoadMore() {
            }

            // Load-more is disabled above, so the list never asks for a further page.
            public boolean hasMore() {
                return false;
            }
        });
        // Shows the pull-refresh header straight away, and its listener above is the path that
        // calls mHomePage.Request.
        mListView.showHeadViewForRefresh();

        // With no data yet, both headers stay hidden and the empty adapter is redrawn. If the page
        // object kept items from an earlier view, Show draws them at once.
        if (mHomePage.size() <= 0) {
            mHead.setVisibility(View.GONE);
            imageHead.setVisibility(View.GONE);
            courseAdapter.notifyDataSetChanged();
        } else {
            Show();
        }
    }

    @Override
    public void selectFirstOfList() {
        super.selectFirstOfList();
        // getAdapter returns the header-wrapping adapter, so the count includes the header row and
        // is positive even with no course rows. The short 30 px nudge over 200 ms comes before the
        // scroll back to the top.
        if (mListView != null && mListView.getAdapter().getCount() > 0) {
            mListView.smoothScrollBy(30, 200);
            mListView.smoothScrollToPosition(0);
        }

    }

    public void initHeadView() {
        mHead = (LinearLayout) mInflater.inflate(R.layout.homepage_head, mListView, false);
        imageHead = (FrameLayout) mHead.findViewById(R.id.head);
        taskImageHead = (LinearLayout) mHead.findViewById(R.id.taskhead);
        categorydivider=mHead.findViewById(R.id.categorydivider);
        /*轮播控件*/
        mFlipper = (ViewPagerCustom) imageHead.findViewById(R.id.headfliper);
        // 手动修改轮播图的高度
        FrameLayout.LayoutParams old = (FrameLayout.LayoutParams) mFlipper.getLayoutParams();
        // Gives the banner a 32:17 aspect ratio from the screen width. For example, a width of
        // 1080 gives 1080 * 17 / 32 = 573 pixels, after integer division drops .75.
        old.height = CMGlobal.mWidth* 17 / 32;
        mFlipper.setLayoutParams(old);

        mTaskFlipper=(ViewPagerCustom)taskImageHead.findViewById(R.id.taskheadfliper);


        mHeadTitle = (TextView) imageHead.findViewById(R.id.headtitle);
        mHeadRadio = (RadioGroup) imageHead.findViewById(R.id.headradio);

        mTaskHeadRadio=(RadioGroup)taskImageHead.findViewById(R.id.taskheadradio);


        /*反射修改滑动速度*/
        try {
            // Replaces ViewPager's private scroller on the banner pager only, so setCurrentItem
            // and swipes use FixedSpeedScroller's fixed duration. The task pager keeps its normal
            // scroller. Any reflection failure is printed and ignored.
            Field mField = ViewPager.class.getDeclaredField("mScroller");
            mField.setAccessible(true);
            mScroller = new FixedSpeedScroller(mFlipper.getContext(),
                    new AccelerateInterpolator());
            mScroller.setmDuration(500);
            mField.set(mFlipper, mScroller);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* 更新首页显示*/
    public void UpdateHeadView() {
        // count is reused by the task section below. When mTaskItem is null, the task section sees
        // the banner count left over from here.
        int count = 0;
        if (mNewItem != null) {
            count = mNewItem.ChildItemCount();
        }
        if (count > 0) {
            // The same cap of five appears in MyPagerAdapter.getCount and in the auto-advance
            // task, so indicators, pages and the rotation range stay in step.
            if (count > 5) {
                count = 5;// 最多只显示5个图片
            }
            imageHead.setVisibility(View.VISIBLE);
            // Each update builds a new adapter and rebuilds the radio indicators, one per shown
            // image.
            adapter = new MyPagerAdapter();
            mHeadRadio.removeAllViews();
            // One item object is refilled by GetChildItem for each index. Only the image string
            // and, for the current index, the title are taken from it.
            THomePageItem item = new THomePageItem();
            for (int i = 0; i < count; i++) {
                mNewItem.GetChildItem(i, item);
                adapter.addItem(item.GetImage());
                RadioButton radio = (RadioButton) LayoutInflater.from(getActivity()).inflate(
                        R.layout.radio_head, null);
                mHeadRadio.addView(radio, i);
                // Shows the caption for the page mHeadIndex already points at, so a reload keeps
                // the current slide and its title together.
                if (mHeadIndex == i) {
                    mHeadTitle.setText(item.GetTitle());
                }
            }
            adapter.notifyDataSetChanged();
            mFlipper.setAdapter(adapter);
            mFlipper.setOnPageChangeListener(this);
            // Restores the previous banner position. performClick on the matching radio marks it
            // as the selected indicator.
            mFlipper.setCurrentItem(mHeadIndex);
            if (mHeadRadio.getChildAt(mHeadIndex) != null)
                mHeadRadio.getChildAt(mHeadIndex).performClick();

        } else {
            // With no banner images, the old adapter's list is cleared and redrawn before the
            // banner is hidden, so no stale images stay attached.
            if (adapter != null) {
                adapter.removeItem();
                adapter.notifyDataSetChanged();
            }
            if (imageHead != null) {
                imageHead.setVisibility(View.GONE);
            }
        }
        /*我的任务*/

        if(mTaskItem!=null){
            count = mTaskItem.ChildItemCount();
        }
        if(count>0){
            categorydivider.setVisibility(View.VISIBLE);
            taskImageHead.setVisibility(View.VISIBLE);
            if(taskAdapter==null){
                taskAdapter=new MyTaskPagerAdapter();
            }
            // Pages hold three entries each, so the page count is the count divided by three,
            // rounded up. For example, seven entries give 7 / 3 + 1 = 3 pages, and six entries
            // give exactly 2.
            int prmptCount=0;
            if(count%3>0){
                prmptCount=count/3+1;
            }else{
                prmptCount=count/3;
            }
            mTaskHeadRadio.removeAllViews();
            for(int i=0;i<prmptCount;i++){
                RadioButton radio = (RadioButton) LayoutInflater.from(getActivity()).inflate(
                        R.layout.radio_homepage, null);
                mTaskHeadRadio.addView(radio, i);
            }
            // The page indicator shows only from four pages upward, which is ten or more entries.
            if(prmptCount<=3){
                mTaskHeadRadio.setVisibility(View.GONE);
            }else{
                mTaskHeadRadio.setVisibility(View.VISIBLE);
            }
            // The adapter object is reused between loads. Setting it on the pager again after
            // setItem makes the pager build its pages afresh from the new root item.
            taskAdapter.setItem(mTaskItem,this);

            mTaskFlipper.setAdapter(taskAdapter);
            mTaskFlipper.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int arg0, float arg1, int arg2) {

                }

                @Override
                public void onPageSelected(int index) {
                    // Keeps the task indicator in step with the page the user swiped to.
                    mTaskHeadRadio.getChildAt(index).performClick();
                }

                @Override
                public void onPageScrollStateChanged(int arg0) {

                }
            });
            // Marks the first indicator after each rebuild. The pager's own position is not reset
            // here.
            mTaskHeadRadio.getChildAt(0).performClick();
        }else{
            if(taskImageHead!=null){
                taskImageHead.setVisibility(View.GONE);
            }
            categorydivider.setVisibility(View.GONE);
        }

    }

    /**
     * This method will be invoked when the current page is scrolled, either as
     * part of a programmatically initiated smooth scroll or a user initiated
     * touch scroll.
     */
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    /**
     * This method will be invoked when a new page becomes selected. Animation
     * is not necessarily complete.
     */
    public void onPageSelected(int index) {
        // Runs for user swipes and also for the handler's setCurrentItem calls, so the indicator
        // and caption follow both. The new index is read from mNewItem, which the banner adapter
        // was built from.
        mHeadIndex = index;
        if (mHeadRadio.getChildAt(mHeadIndex) != null)
            mHeadRadio.getChildAt(mHeadIndex).performClick();
        THomePageItem item = new THomePageItem();
        mNewItem.GetChildItem(mHeadIndex, item);
        if (item != null && item.GetTitle() != null) {
            mHeadTitle.setText(item.GetTitle());
        }
    }

    /**
     * Called when the scroll state changes. Useful for discovering when the
     * user begins dragging, when the pager is automatically settling to the
     * current page, or when it is fully stopped/idle.
     */
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Writes the shared browser flag "course" each time the page comes to the front. The shake
        // listener starts only when the app is online and shaking is enabled in settings.
        CMGlobal.getInstance().mBrowserUIData.sFlag = "course";
        CMGeneral general = new CMGeneral();
        if (!general.IsOffline()) {
            if (CMMainUI.mShakeListerner != null && CMSettings.GetInstance().GetShake()) {
                CMMainUI.mShakeListerner.start();
            }
        }
        // Reloads after returning from a screen opened through a task entry, because that screen
        // may have changed the badge counts.
        if (refreshData && mListView != null) {
            mListView.showHeadViewForRefresh();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the shared shake listener whenever the page leaves the foreground, whether or not
        // onResume started it.
        if (CMMainUI.mShakeListerner != null) {
            CMMainUI.mShakeListerner.stop();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels any pending home page request, and detaches and drops both pagers together with
        // their adapters.
        if (mHomePage != null) {
            mHomePage.Cancel();
        }
        if (mFlipper != null) {
            mFlipper.setAdapter(null);
            mFlipper = null;
            adapter = null;
        }
        if(mTaskFlipper!=null){
            mTaskFlipper.setAdapter(null);
            mTaskFlipper=null;
            taskAdapter=null;
        }
        // Stops the auto-advance thread and clears the field, so loadViewPagerTask starts a new
        // executor once the view is rebuilt and data is shown. Messages already queued find
        // mFlipper null and do nothing.
        if (mScheduleService != null) {
            mScheduleService.shutdownNow();
            mScheduleService = null;
        }

    }

    /**
     * Banner adapter holding one image URL per page. Pages are built on demand by instantiateItem
     * and removed by destroyItem.
     */
    class MyPagerAdapter extends PagerAdapter {
        private ArrayList<String> mList = new ArrayList<String>();

        public void addItem(String v) {
            mList.add(v);
        }

        public void removeItem() {
            mList.clear();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page is a fresh ImageView. WebImageCache fills it from the URL and shows
            // default_recomm_head in the meantime.
            String v = mList.get(position);
            ImageView imgView = (ImageView) View.inflate(getActivity(),
                    R.layout.list_header_image, null);
            WebImageCache.getInstance().loadBitmap(
                    imgView,
                    v,
                    R.drawable.default_recomm_head);
            ((ViewPager) container).addView(imgView);
            // The click reads the child at mHeadIndex, not this page's position. This relies on
            // mHeadIndex tracking the page that is visible.
            imgView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    THomePageItem item = new THomePageItem();
                    mNewItem.GetChildItem(mHeadIndex, item);
                    String relatedType = item.GetRelatedModeType();
                    String relatedId = item.GetRelatedModeId();
                    String analyzeUrl = item.GetAnalyze();
                    String applyid = item.GetApplyid();
                    int join = item.GetJoin();
                    Log.v("111", "relatedType=" + relatedType + "  relatedId=" + relatedId + "  analyzeUrl=" + analyzeUrl + "  applyid=" + applyid);
                    // Both the related id and the type must be non-empty to navigate; anything
                    // else only shows a short "no related content" toast.
                    if (relatedId != null && relatedId.length() != 0 && relatedType != null && relatedType.length() != 0) {
                        pushToFragment(relatedId, relatedType, analyzeUrl, applyid, join, item.GetTitle());

                    } else {
                        Toast.makeText(
                                getActivity(),
                                getString(R.string.noreleatecontent),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });
            return imgView;
        }

        @Override
        public int getCount() {
            // Caps the page count at five, the same limit as the indicators built in
            // UpdateHeadView.
            return mList.size() <= 5 ? mList.size() : 5;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is the view itself, so the pager matches them by identity.
            return (view == object);
        }

        /**
         * Chooses the destination screen from relatedType, compared without regard to case. A type
         * that matches no branch does nothing. Several branches clear the matching shared entries
         * in CMGlobal before opening their screen.
         */
        private void pushToFragment(String relatedId, String relatedType, String analyzeUrl, String applyid, int join, String title) {
            if (relatedType == null) {
                return;
            }
            if (relatedId == null) {
                return;
            }
            if (relatedId == null || relatedId.length() == 0) {
                return;
            }
            if (relatedId == null || relatedId.length() == 0) {
                return;
            }
            // A course opens the course info screen with mode 0, after clearing the shared browser
            // entries.
            if (relatedType.equalsIgnoreCase("course")) {
                CMGlobal.getInstance().mBrowserUIData.browser = null;
                CMGlobal.getInstance().mBrowserUIData.item = null;
                CMCourseInfoFragment f = CMCourseInfoFragment.newInstance(-1, relatedId, 0);
                ((BaseActivity) getActivity()).PushFragmentToDetails(f);
            } else if (relatedType.equalsIgnoreCase("survey")) {
                // A survey that has an analyze URL opens that URL, formatted by FormatUrlBySID, as
                // the survey result page. Without one, it opens the survey itself.
                if (analyzeUrl != null && analyzeUrl.length() != 0) {
                    CMWmlMycenterFragment f = CMWmlMycenterFragment.newInstance("",
                            new CMGeneral().FormatUrlBySID(analyzeUrl), getString(R.string.survey_result));
                    ((BaseActivity) getActivity()).PushFragmentToDetails(f);
                } else {
                    CMGlobal.getInstance().mExamExeciseUIData.surveyitem = null;
                    CMSurveyMedelFragment f = CMSurveyMedelFragment.newInstance(1, 1, relatedId,
                            getString(R.string.survey));
                    ((BaseActivity) getActivity()).PushFragmentToDetails(f);
                }
            } else if (relatedType.equalsIgnoreCase("exam")) {
                CMGlobal.getInstance().mExamExeciseUIData.examitem = null;
                CMGlobal.getInstance().mExamExeciseUIData.examelist = null;
                CMSurveyMedelFragment f = CMSurveyMedelFragment.newInstance(1, 3, relatedId, null);
                ((BaseActivity) getActivity()).PushFragmentToDetails(f);
            } else if (relatedType.equalsIgnoreCase("training")) {
                // For training, join == 1 opens the joined training view. Otherwise the apply
                // screen opens only when applyid is non-empty, and with no apply id nothing
                // happens.
                if (join == 1) {
                    // 进入已参加的培训
                    CMGlobal.getInstance().mTrainUIData.mytrainItem = null;
                    CMMyTrainTabStripFragment f = CMMyTrainTabStripFragment.newInstance(relatedId, 1,
                            false);
                    ((BaseActivity) getActivity()).PushFragmentToDetails(f);
                } else {
                    // 进入未参加的培训
                    CMGlobal.getInstance().mTrainUIData.applyItem = null;
                    if (applyid != null && applyid.length() != 0) {
                        CMApplyInfoFragment f = CMApplyInfoFragment.newInstance(applyid, 1, 0);
                        ((BaseActivity) getActivity()).PushFragmentToDetails(f);
                    }
                }
            } else if (relatedType.equalsIgnoreCase("activity")) {
                // Activities follow the same join and applyid rules as training, using the
                // activity screens and the activity entries in CMGlobal.
                if (join == 1) {
                    // 进入已参加的活动
                    CMGlobal.getInstance().mActivityUIData.myactivityItem = null;
                    CMMyActivityTabStripFragment f = CMMyActivityTabStripFragment.newInstance(
                            relatedId, 1, false);
                    ((BaseActivity) getActivity()).PushFragmentToDetails(f);
                } else {
                    // 进入未参加的活动
                    CMGlobal.getInstance().mActivityUIData.applyItem = null;
                    if (applyid != null && applyid.length() != 0) {
                        CMActivityApplyInfoFragment f = CMActivityApplyInfoFragment.newInstance(
                                applyid, 1, 0);
                        ((BaseActivity) getActivity()).PushFragmentToDetails(f);
                    }
                }
            } else if (relatedType.equalsIgnoreCase("coursesubjectlist")) {
                // This branch does not navigate straight away. It starts an async lookup whose own
                // listener sets mRequestFromPager, and OnUpdateDataFinish then opens the first
                // subject returned.
                mSubjectList = new CMSubjectList(new IMCommon.IMUpdateDataListener() {
                    @Override
                    public void OnUpdateDataProgress(int nPercent) {
                    }

                    @Override
                    public void OnUpdateDataFinish(int Result) {
                        mRequestFromPager = true;
                        CMHomePageFragment.this.OnUpdateDataFinish(Result);
                    }
                });
                // Cleared before the lookup starts, so a home page load that finishes in between
                // is not mistaken for the subject result.
                mRequestFromPager = false;
                mSubjectList.GetSubjectById(relatedId);

            } else if (relatedType.equalsIgnoreCase("corpactivity")) {
                // A corpactivity opens the corporation screen with the related id and the banner
                // title.
                UICorporationFragment f = UICorporationFragment.newInstance(relatedId, title);
                ((BaseActivity) getActivity()).PushFragmentToDetails(f);
            }

        }
    }

    /**
     * The search button opens the search screen with "course" and pops the existing detail screens
     * first.
     */
    private View.OnClickListener mSearchListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CMSearchNewFragment fragment = CMSearchNewFragment.newInstance("course");
            ((BaseActivity) getActivity()).PushFragmentToDetailsWithPopAll(fragment);
        }
    };

    @Override
    public void OnUpdateDataProgress(int nPercent) {

    }

    @Override
    public void OnUpdateDataFinish(int Result) {
        // The callback can arrive after the fragment has been detached, or after its tab took its
        // view away (it loads again when it comes back), and everything below needs both.
        if (getActivity() == null || getView() == null) {
            return;
        }
        // The subject-lookup branch. Results 0 and 4 count as a usable answer, and the first
        // subject returned is opened. -17 shows a no-permission toast, and any other result is
        // silent.
        if (mRequestFromPager) {
            mRequestFromPager = false;
            if (Result == 0 || Result == 4) {
                if (mSubjectList.size() == 0) {
                    Toast.makeText(getActivity(), getString(R.string.nosubject), Toast.LENGTH_SHORT)
                            .show();
                } else {
                    TSubjectListiItem item = mSubjectList.get(0);
                    CMCourseDetailFragment fragment = CMCourseDetailFragment.newInstance(
                            item.GetTitle(),
                            item.GetId(),
                            item.GetCategoryname(),
                            item.GetCredit(),
                            item.GetDescription(),
                            item.GetImage());
                    ((BaseActivity) getActivity()).PushFragmentToDetails(fragment);
                }
            } else if (Result == -17) {
                Toast.makeText(getActivity(), getString(R.string.nopowerwatchsubject),
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            // The home page branch. The progress and empty views are hidden and the list's refresh
            // and load-more animations stop, whatever the result.
            progressbar.setVisibility(View.GONE);
            mEmptyContent.setVisibility(View.GONE);
            if (mListView != null) {
                mListView.setDividerHeight(1);
                mListView.stopLoadMore();
                mListView.stopRefresh();
            }
            // Only Result 0 redraws from the new data and clears refreshData. On any other result
            // the data already held stays on screen, and the empty text appears only if there is
            // none.
            if (Result == 0) {
                mHead.setVisibility(View.VISIBLE);
                refreshData = false;
                Show();
            } else {
                if (mHomePage.size() <= 0) {
                    mEmptyContent.setVisibility(View.VISIBLE);
                    imageHead.setVisibility(View.GONE);
                    mHead.setVisibility(View.GONE);
                    if(taskImageHead!=null){
                        taskImageHead.setVisibility(View.GONE);
                    }
                    categorydivider.setVisibility(View.GONE);
                }
                if (courseAdapter != null) {
                    courseAdapter.notifyDataSetChanged();
                }
                // Result 4 takes the failure path here but does not show the network error toast.
                if (Result != 4) {
                    Toast.makeText(getActivity(),
                            getString(R.string.networkerr),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Sorts the root items by type. Roots of type "course" or "subject" become category rows. Of
     * the remaining roots, one whose category name contains "advertisement" becomes the banner.
     * The task check is separate, so any root whose category contains "task" also becomes the task
     * item, even a course root. For banner and task, the last match wins.
     */
    void Show() {
        if (mHomePage.size() > 0) {
            courseItemList = new ArrayList<TRootItem>();
            // Fresh TRootItem objects replace the previous banner and task roots, so a response
            // without them does not keep showing old entries. When the page object is empty, none
            // of these fields change.
            mNewItem = new TRootItem();
            mTaskItem=new TRootItem();
            for (int i = 0; i < mHomePage.size(); i++) {
                TRootItem item = mHomePage.get(i);
                if (item.GetType().equals("course") || item.GetType().equals("subject")) {
                    courseItemList.add(item);

                } else if(item.GetCategoryName().contains("advertisement")){
                    mNewItem=item;
                }
                
               if(item.GetCategoryName().contains("task")){
                   mTaskItem=item;
                }
            }
        }
        // Order matters here: the headers are rebuilt first, then the auto-advance timer starts,
        // and last the category list redraws against the new courseItemList.
        UpdateHeadView();
        loadViewPagerTask();
        if (courseAdapter != null) {
            courseAdapter.notifyDataSetChanged();
        }

    }

    private ScheduledExecutorService mScheduleService;

    /**
     * Creates the executor only once per view, so repeated loads do not stack timers. The first
     * tick comes after three seconds, and later ticks follow three seconds after each run
     * finishes. The run only posts mViewPagerTask to mHandler.
     */
    private void loadViewPagerTask() {
        if (mScheduleService == null) {
            mScheduleService = Executors.newSingleThreadScheduledExecutor();
            // time interval
            mScheduleService.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    mHandler.post(mViewPagerTask);
                }
            }, 3, 3, TimeUnit.SECONDS);
        }
    }

    private Runnable mViewPagerTask = new Runnable() {
        @Override
        public void run() {
            // Rotates only when there are at least two banner images. It uses the same cap of five
            // as the adapter, so the index wraps through the pages that exist.
            if (mNewItem != null && mNewItem.ChildItemCount() > 1) {
                int mCount = mNewItem.ChildItemCount();
                if (mCount > 5) {
                    mCount = 5;
                }
                // With three images the index goes 0, 1, 2, 0. On the wrap to 0 the duration is
                // set to 0, so the banner jumps back to the first image instead of sliding
                // backwards across every page. Forward steps take 500 ms.
                mHeadIndex = (mHeadIndex + 1) % mCount;
                if (mHeadIndex == 0) {
                    mScroller.setmDuration(0);
                } else {
                    mScroller.setmDuration(500);
                }
                // The executor posts this task to the main thread, where mHeadIndex and the
                // scroller are also used by swipes. The task computes mHeadIndex and posts an
                // empty message, and the handler applies it.
                mHandler.obtainMessage().sendToTarget();
            }
        }
    };
    /**
     * Bound to the looper of the thread that constructed the fragment. A Runnable posted with post
     * runs directly, while the empty message from mViewPagerTask reaches handleMessage, which
     * moves the banner to mHeadIndex.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (mFlipper != null) {
                mFlipper.setCurrentItem(mHeadIndex);
            }
        }
    };

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1 reloads the list; other results delivered through the activity are
        // ignored.
        if (requestCode == 1) {
            mListView.showHeadViewForRefresh();
        }
    }

    /**
     * A Scroller that ignores the duration the caller passes to both startScroll forms and always
     * uses mDuration. The default is 800 ms until setmDuration changes it; initHeadView sets 500.
     */
    public class FixedSpeedScroller extends Scroller {
        private int mDuration = 800;

        public FixedSpeedScroller(Context context) {
            super(context);
        }

        public FixedSpeedScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy,
                                int duration) {
            super.startScroll(startX, startY, dx, dy, mDuration);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            super.startScroll(startX, startY, dx, dy, mDuration);
        }

        public void setmDuration(int time) {
            mDuration = time;
        }

        public int getmDuration() {
            return mDuration;
        }
    }

    /**
     * Views of one two-column grid row, plus the category header that only the first row of each
     * category shows.
     */
    public static class ViewHolder {
        FrameLayout layoutleft;
        FrameLayout layoutright;
        TextView textViewleft;
        TextView textViewright;

        ImageView imageViewLeft;
        ImageView imageViewRight;

        /*分类名*/
        TextView courseCategory;
        LinearLayout courseCategoryLayout;
    }

    /**
     * Views of one category row: the inner non-scrolling list and the divider line under it.
     */
    public static class DataViewHolder {
        ListViewNoScroll list;
        View view;
    }

    /**
     * Outer list adapter with one row per course or subject root. Each row hosts a
     * ListViewNoScroll that a GridAdapter fills.
     */
    private class CourseCategoryAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return courseItemList == null ? 0 : courseItemList.size();
        }

        @Override
        public TRootItem getItem(int position) {
            return courseItemList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DataViewHolder holder;
            if (convertView == null) {
                holder = new DataViewHolder();

                convertView = LayoutInflater.from(getActivity()).inflate(
                        R.layout.homepage_item,
                        null,
                        false);
                holder.list = (ListViewNoScroll) convertView.findViewById(R.id.dataList);
                holder.list.setDivider(null);
                holder.list.removeFooterView(null);
                holder.view = convertView.findViewById(R.id.line);
                holder.view.setBackground(getResources()
                        .getDrawable(R.drawable.list_divider_line));
                convertView.setTag(holder);
            } else {
                holder = (DataViewHolder) convertView.getTag();
            }
            // Each call builds a new GridAdapter for the root at this position. A recycled row is
            // therefore always rebound to its current category instead of keeping the old grid.
            GridAdapter adapter = new GridAdapter();
            adapter.setItem(courseItemList.get(position));
            holder.list.setAdapter(adapter);
            return convertView;
        }
    }

    /**
     * Lays out a root's children two per row. For example, five children give 5 / 2 + 1 = 3 rows,
     * and the last row holds only a left cell.
     */
    private class GridAdapter extends BaseAdapter {
        private TRootItem mCourseItem;

        public void setItem(TRootItem mCourseItem) {
            this.mCourseItem = mCourseItem;
        }

        @Override
        public int getCount() {
            return mCourseItem == null ? 0
                    : mCourseItem.ChildItemCount() % 2 == 0 ? mCourseItem.ChildItemCount() / 2
                    : mCourseItem.ChildItemCount() / 2 + 1;
        }

        @Override
        public Object getItem(int position) {
            // Returns the pair of items at positions*2 and position*2+1. When the child count is
            // odd, the last row's second item is a blank THomePageItem that was never filled.
            THomePageItem recommendItem = new THomePageItem();
            mCourseItem.GetChildItem(position * 2, recommendItem);

            THomePageItem item2 = new THomePageItem();
            if (position * 2 + 1 < mCourseItem.ChildItemCount()) {
                mCourseItem.GetChildItem(position * 2 + 1, item2);
            }

            return new THomePageItem[]{
                    recommendItem, item2
            };
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(
                        R.layout.griditem_recommend_v, null);
                holder = new ViewHolder();
                holder.layoutleft = (FrameLayout) convertView.findViewById(R.id.layout1);
                holder.layoutright = (FrameLayout) convertView.findViewById(R.id.layout2);
                holder.textViewleft = (TextView) convertView.findViewById(R.id.listtitle1);
                holder.textViewright = (TextView) convertView.findViewById(R.id.listtitle2);
                holder.imageViewLeft = (ImageView) convertView.findViewById(R.id.listimage1);
                holder.imageViewRight = (ImageView) convertView.findViewById(R.id.listimage2);
                holder.courseCategory = (TextView) convertView.findViewById(R.id.courseCategory);
                holder.courseCategoryLayout = (LinearLayout) convertView.findViewById(R.id.courseCategoryLayout);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            /*课程分类*/
            if (position == 0) {
                holder.courseCategoryLayout.setVisibility(View.VISIBLE);
                holder.courseCategory.setText(mCourseItem.GetCategoryName());
            } else {
                holder.courseCategoryLayout.setVisibility(View.GONE);
            }
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.layoutleft
                    .getLayoutParams();
            // Cell height is half the width left after the margin, at a 640:480 ratio. For
            // example, width 1080 and margin 40 give 1040 * 480 / 640 / 2 = 390 pixels.
            params.height = (CMGlobal.mWidth - getResources().getDimensionPixelOffset(
                    R.dimen.homepage_image_margin)) * 480 / 640 / 2;
            holder.layoutleft.setLayoutParams(params);
            holder.layoutright.setLayoutParams(params);
            THomePageItem[] items = ((THomePageItem[]) getItem(position));
            holder.textViewleft.setText(items[0].GetTitle());
            WebImageCache.getInstance().loadBitmap(
                    holder.imageViewLeft,
                    items[0].GetImage(),
                    R.drawable.default_new);
            // The right cell of an odd tail row is INVISIBLE rather than GONE, so it keeps its
            // space and the left cell keeps the same width as in full rows.
            if (position * 2 + 1 < mCourseItem.ChildItemCount()) {
                holder.layoutright.setVisibility(View.VISIBLE);
                holder.textViewright.setText(items[1].GetTitle());
                WebImageCache.getInstance().loadBitmap(
                        holder.imageViewRight,
                        items[1].GetImage(),
                        R.drawable.default_new);
            } else {
                holder.layoutright.setVisibility(View.INVISIBLE);
            }

            // Each cell's item is stored in its tag so the shared click handlers below can read
            // the item back from the clicked view.
            holder.layoutleft.setTag(items[0]);
            holder.layoutright.setTag(items[1]);
            /*课程分类的点击事件*/
            holder.courseCategoryLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Subject categories open the subject list, and all others open a course
                    // search for the category id. Both set the shared browser flag to "course"
                    // first.
                    if (mCourseItem.GetType().equals("subject")) {
                        CMGlobal.getInstance().mBrowserUIData.sFlag = "course";
                        CMSubjectListFragment fragment = CMSubjectListFragment.newInstance(
                                mCourseItem.GetCategoryId(),
                                mCourseItem.GetCategoryName());
                        ((BaseActivity) getActivity()).PushFragmentToDetails(fragment);
                    } else {
                        CMGlobal.getInstance().mBrowserUIData.sFlag = "course";
                        CMSearchListFragment fragment = CMSearchListFragment.newInstance(CMSearchListFragment.TYPE_COURSE
                                , mCourseItem.GetCategoryId(), mCourseItem.GetCategoryName());
                        ((BaseActivity) getActivity()).PushFragmentToDetails(fragment);
                    }
                }
            });
            holder.layoutleft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    THomePageItem item = (THomePageItem) v.getTag();
                    // A subject item opens the course detail screen with its title, id, category,
                    // credit, description and image. Any other item opens course info with mode 1,
                    // unlike the banner's mode 0.
                    if (item.GetType().equals("subject")) {
                        CMCourseDetailFragment fragment = CMCourseDetailFragment.newInstance(
                                item.GetTitle(),
                                item.GetId(),
                                item.GetCategoryName(),
                                item.GetCredit(),
                                item.GetDescription(),
                                item.GetImage());
                        ((BaseActivity) getActivity()).PushFragmentToDetails(fragment);
                    } else {
                        CMCourseInfoFragment f = CMCourseInfoFragment.newInstance(-1,
                                item.GetId(), 1);
                        ((BaseActivity) getActivity()).PushFragmentToDetails(f);
                    }
                }
            });
            holder.layoutright.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    THomePageItem item = (THomePageItem) v.getTag();
                    if (item.GetType().equals("subject")) {
                        CMCourseDetailFragment fragment = CMCourseDetailFragment.newInstance(
                                item.GetTitle(),
                                item.GetId(),
                                item.GetCategoryName(),
                                item.GetCredit(),
                                item.GetDescription(),
                                item.GetImage());
                        ((BaseActivity) getActivity()).PushFragmentToDetails(fragment);
                    } else {
                        CMCourseInfoFragment f = CMCourseInfoFragment.newInstance(-1,
                                item.GetId(), 1);
                        ((BaseActivity) getActivity()).PushFragmentToDetails(f);
                    }
                }
            });

            return convertView;
        }
    }

    /**
     * Created afresh for each coursesubjectlist banner tap and read by OnUpdateDataFinish when
     * that lookup completes.
     */
    private CMSubjectList mSubjectList;


    /*我的任务*/
    class MyTaskPagerAdapter extends PagerAdapter {
        private TRootItem mMyTaskItem;
        private CMHomePageFragment homepageFragment;


        public void setItem(TRootItem taskItem,CMHomePageFragment fragment) {
            this.mMyTaskItem = taskItem;
            this.homepageFragment=fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LinearLayout mLayout = (LinearLayout) View.inflate(getActivity(), R.layout.homepage_task_layout, null);
            FrameLayout layoutone = (FrameLayout) mLayout.findViewById(R.id.framelayout_one);
            FrameLayout layouttwo = (FrameLayout) mLayout.findViewById(R.id.framelayout_two);
            FrameLayout layoutthree = (FrameLayout) mLayout.findViewById(R.id.framelayout_three);

            ImageView imageone = (ImageView) mLayout.findViewById(R.id.image_one);
            ImageView imagetwo = (ImageView) mLayout.findViewById(R.id.image_two);
            ImageView imagethree = (ImageView) mLayout.findViewById(R.id.image_three);

            TextView tvone = (TextView) mLayout.findViewById(R.id.text_one);
            TextView tvtwo = (TextView) mLayout.findViewById(R.id.text_two);
            TextView tvthree = (TextView) mLayout.findViewById(R.id.text_three);

            for(int i=0;i<3;i++){
                THomePageItem pageitem=new THomePageItem();

                // Slot i of page p shows child p*3+i. For example, with seven children, page 2
                // shows only child 6, and its other two slots become INVISIBLE.
                int index=position*3+i;
                if(index>=0&&index<mMyTaskItem.ChildItemCount()){
                    mMyTaskItem.GetChildItem(position*3+i, pageitem); //获取item
                }else{
                    pageitem=null;
                }

                FrameLayout layout=null;
                ImageView image=null;
                TextView textview=null;
                if(i==0){
                    layout=layoutone;
                    image=imageone;
                    textview=tvone;
                }else if(i==1){
                    layout=layouttwo;
                    image=imagetwo;
                    textview=tvtwo;
                }else if(i==2){
                    layout=layoutthree;
                    image=imagethree;
                    textview=tvthree;
                }

                if(pageitem==null){
                    layout.setVisibility(View.INVISIBLE);
                }else{
                    layout.setVisibility(View.VISIBLE);

                    // The badge shows the count, "99+" for anything above 99, and is hidden for
                    // zero or less.
                    if(pageitem.GetCount()>0){
                        textview.setVisibility(View.VISIBLE);
                        if(pageitem.GetCount()>99){
                            textview.setText("99+");
                        }else{
                            textview.setText(pageitem.GetCount()+"");
                        }
                    }else{
                        textview.setVisibility(View.INVISIBLE);
                    }

                    // The type is matched by substring in the order exam, sign, task, so a type
                    // containing several of these words takes the first. An entry matching none
                    // stays visible with no icon set and no click handler.
                    if(pageitem.GetType().contains("exam")){  //考试
                        image.setImageResource(R.drawable.ic_home_ks);
                        layout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                homepageFragment.refreshData = true;
                                BaseFragment fragment = CMExamCenterFragment.newInstance(-10,
                                        new Bundle());//考试页面
                                ((BaseActivity) getActivity()).PushFragmentToDetails(fragment);
                            }
                        });
                    }else if(pageitem.GetType().contains("sign")){  //签到
                        image.setImageResource(R.drawable.ic_home_qd);
                        layout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                homepageFragment.refreshData = true;
                                BaseFragment fragment = CMSignListFragment.newInstance( new Bundle());
                                ((BaseActivity) getActivity()).PushFragmentToDetails(fragment);
                            }
                        });
                    }else if(pageitem.GetType().contains("task")){  //计划任务
                        image.setImageResource(R.drawable.ic_home_rw);
                        layout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                homepageFragment.refreshData = true;
                                BaseFragment fragment = CMMyTaskListFragment.newInstance( new Bundle());
                                ((BaseActivity) getActivity()).PushFragmentToDetails(fragment);

                            }
                        });
                    }
                }
            }

            ((ViewPager) container).addView(mLayout);
            return mLayout;
        }

        @Override
        public int getCount() {
            // Page count is the child count divided by three, rounded up, matching the indicator
            // count built in UpdateHeadView.
            return mMyTaskItem == null ? 0 : mMyTaskItem.ChildItemCount() % 3 == 0 ? mMyTaskItem.ChildItemCount() / 3 : mMyTaskItem.ChildItemCount() / 3 + 1;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return (view == object);
        }
    }
}
