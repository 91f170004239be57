// Stand-in for XListView (me.maxwin.view): a ListView with a pull-to-refresh header and a load-more footer.
package me.maxwin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Pulling down from the top past the header height and releasing calls onRefresh; pulling up at
 * the end of the list past a threshold, or tapping the footer, calls onLoadMore while the listener
 * reports hasMore. The owner ends each with stopRefresh / stopLoadMore once its data has arrived.
 * The header and footer are list header/footer views, so adapter positions shift by one.
 */
public class XListView extends ListView {

    /** Drag distance is divided by this, so the header follows the finger at a slower pace. */
    private static final float OFFSET_RADIO = 1.8f;

    private IXListViewListener mListViewListener;

    private LinearLayout mHeaderView;
    private LinearLayout mHeaderContent;
    private TextView mHeaderHint;
    private ProgressBar mHeaderProgress;
    /** Full header height: releasing beyond it starts a refresh. */
    private int mHeaderViewHeight;
    private int mHeaderVisibleHeight;
    private boolean mEnablePullRefresh = true;
    private boolean mPullRefreshing = false;

    private LinearLayout mFooterView;
    private LinearLayout mFooterContent;
    private TextView mFooterHint;
    private ProgressBar mFooterProgress;
    private boolean mFooterAdded = false;
    /** Upward drag at the end of the list needed to start loading more. */
    private int mPullLoadDelta;
    private float mPullUpDistance;
    private boolean mEnablePullLoad = false;
    private boolean mPullLoading = false;

    private float mLastY = -1;

    public XListView(Context context) {
        super(context);
        initWithContext(context);
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWithContext(context);
    }

    public XListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initWithContext(context);
    }

    private void initWithContext(Context context) {
        mHeaderViewHeight = dp(context, 60);
        mPullLoadDelta = dp(context, 50);

        // A list measures a row of height 0 as unspecified, so the inner layout carries the visible height.
        mHeaderView = new LinearLayout(context);
        mHeaderContent = new LinearLayout(context);
        mHeaderContent.setGravity(Gravity.CENTER);
        mHeaderProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        mHeaderHint = new TextView(context);
        mHeaderContent.addView(mHeaderProgress);
        mHeaderContent.addView(mHeaderHint);
        mHeaderView.addView(mHeaderContent, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        mHeaderView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        setHeaderState(false, false);
        addHeaderView(mHeaderView, null, false);

        // The footer row itself stays; hiding its content lets it shrink to no height.
        mFooterView = new LinearLayout(context);
        mFooterContent = new LinearLayout(context);
        mFooterContent.setGravity(Gravity.CENTER);
        mFooterContent.setMinimumHeight(mPullLoadDelta);
        mFooterProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        mFooterHint = new TextView(context);
        mFooterContent.addView(mFooterProgress);
        mFooterContent.addView(mFooterHint);
        mFooterView.addView(mFooterContent, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mFooterView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
        updateFooter();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The footer goes in once, before the adapter is wrapped, so it always ends the list.
        if (!mFooterAdded) {
            mFooterAdded = true;
            addFooterView(mFooterView, null, false);
        }
        super.setAdapter(adapter);
        updateFooter();
    }

    /** The listener is not asked anything yet: an owner may set it before it has a list to ask about. */
    public void setXListViewListener(IXListViewListener listener) {
        mListViewListener = listener;
    }

    public void setPullRefreshEnable(boolean enable) {
        mEnablePullRefresh = enable;
        if (!enable) {
            setHeaderVisibleHeight(0);
        }
    }

    /** Enabling shows the footer once a load has ended: screens enable it before their list exists. */
    public void setPullLoadEnable(boolean enable) {
        mEnablePullLoad = enable;
        if (!enable) {
            mPullLoading = false;
            updateFooter();
        }
    }

    /**
     * Shows the header in its refreshing state and calls onRefresh, as if the user had pulled.
     */
    public void showHeadViewForRefresh() {
        if (mPullRefreshing) {
            return;
        }
        setSelection(0);
        startRefresh();
    }

    public void stopRefresh() {
        if (mPullRefreshing) {
            mPullRefreshing = false;
            setHeaderState(false, false);
            setHeaderVisibleHeight(0);
        }
        updateFooter();
    }

    public void stopLoadMore() {
        if (mPullLoading) {
            mPullLoading = false;
        }
        updateFooter();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mLastY == -1) {
            mLastY = ev.getRawY();
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = ev.getRawY();
                mPullUpDistance = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                float deltaY = ev.getRawY() - mLastY;
                mLastY = ev.getRawY();
                if (mEnablePullRefresh && !mPullRefreshing && getFirstVisiblePosition() == 0
                        && (mHeaderVisibleHeight > 0 || deltaY > 0)) {
                    setHeaderVisibleHeight((int) (mHeaderVisibleHeight + deltaY / OFFSET_RADIO));
                    setHeaderState(false, mHeaderVisibleHeight > mHeaderViewHeight);
                    setSelection(0);
                    return true;
                }
                if (getLastVisiblePosition() == getCount() - 1 && deltaY < 0) {
                    mPullUpDistance -= deltaY / OFFSET_RADIO;
                }
                break;
            default:
                mLastY = -1;
                if (mEnablePullRefresh && !mPullRefreshing && getFirstVisiblePosition() == 0
                        && mHeaderVisibleHeight > 0) {
                    if (mHeaderVisibleHeight > mHeaderViewHeight) {
                        startRefresh();
                    } else {
                        setHeaderVisibleHeight(0);
                        setHeaderState(false, false);
                    }
                }
                if (mPullUpDistance > mPullLoadDelta) {
                    startLoadMore();
                }
                mPullUpDistance = 0;
                break;
        }
        return super.onTouchEvent(ev);
    }

    private void startRefresh() {
        mPullRefreshing = true;
        if (mEnablePullRefresh) {
            setHeaderState(true, false);
            setHeaderVisibleHeight(mHeaderViewHeight);
        }
        if (mListViewListener != null) {
            mListViewListener.onRefresh();
        }
    }

    private void startLoadMore() {
        if (!mEnablePullLoad || mPullLoading || mPullRefreshing || !hasMore()) {
            return;
        }
        mPullLoading = true;
        updateFooter();
        if (mListViewListener != null) {
            mListViewListener.onLoadMore();
        }
    }

    private boolean hasMore() {
        return mListViewListener != null && mListViewListener.hasMore();
    }

    private void setHeaderVisibleHeight(int height) {
        mHeaderVisibleHeight = Math.max(0, height);
        ViewGroup.LayoutParams params = mHeaderContent.getLayoutParams();
        params.height = mHeaderVisibleHeight;
        mHeaderContent.setLayoutParams(params);
    }

    private void setHeaderState(boolean refreshing, boolean readyToRefresh) {
        mHeaderProgress.setVisibility(refreshing ? View.VISIBLE : View.GONE);
        mHeaderHint.setText(refreshing ? "正在加载..." : (readyToRefresh ? "松开刷新数据" : "下拉刷新"));
    }

    /**
     * The footer shows only while loading more is enabled and the listener has more to load.
     */
    private void updateFooter() {
        boolean show = mEnablePullLoad && (mPullLoading || hasMore());
        mFooterProgress.setVisibility(mPullLoading ? View.VISIBLE : View.GONE);
        mFooterHint.setText(mPullLoading ? "正在加载..." : "查看更多");
        mFooterContent.setVisibility(show ? View.VISIBLE : View.GONE);
        mFooterView.setClickable(show);
    }

    private static int dp(Context context, int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics());
    }

    /**
     * Implemented by the list's owner to supply data on refresh and load-more.
     */
    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();

        /** Whether another page can be loaded; the footer and onLoadMore depend on it. */
        boolean hasMore();
    }
}
