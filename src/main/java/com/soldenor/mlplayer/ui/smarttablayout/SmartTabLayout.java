/*
 * Mirrors a ViewPager in a horizontally scrolling row of TextView tabs. setViewPager rebuilds the
 * tabs and attaches one internal listener to the pager. That listener moves the underline kept in
 * TabStrip, scrolls the container toward the current tab and marks the selected tab, then passes
 * every event on to the outside listener. The underline position is held as a page index plus a
 * 0-to-1 fraction toward the next page. On each measure pass, onMeasure chooses between equal
 * weighted widths and natural widths.
 */
package com.soldenor.mlplayer.ui.smarttablayout;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Tab strip over a ViewPager: one text tab per page, titled by the adapter's getPageTitle, with
 * an underline that follows the pager as it scrolls. Tapping a tab turns the pager to its page.
 * Tabs share the width when they fit and scroll sideways when they don't. A listener set with
 * setOnPageChangeListener gets the pager's page events.
 */
public class SmartTabLayout extends HorizontalScrollView {

	/**
	 * Only child of the scroll view; child i is the tab of page i.
	 */
	private final TabStrip mTabStrip;
	private ViewPager mViewPager;
	private ViewPager.OnPageChangeListener mViewPagerPageChangeListener;
	/**
	 * One listener for the view's whole life, so setViewPager can detach it from the previous
	 * pager.
	 */
	private final InternalViewPagerListener mPagerListener = new InternalViewPagerListener();
	private final ColorStateList mTabTextColors;
	/**
	 * Pixels left free at the left edge in front of the tab scrolled to.
	 */
	private final int mTitleOffset;

	public SmartTabLayout(Context context) {
		this(context, null);
	}

	public SmartTabLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SmartTabLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setHorizontalScrollBarEnabled(false);
		// Lets the strip stretch to the full width so weighted tabs can share it.
		setFillViewport(true);

		int accent = themeColor(context, android.R.attr.colorAccent, 0xFF2A8BE0);
		mTabTextColors = new ColorStateList(
				new int[][] { new int[] { android.R.attr.state_selected }, new int[0] },
				new int[] { accent, 0xFF666666 });
		mTitleOffset = dp(24);

		mTabStrip = new TabStrip(context, accent);
		addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	private static int themeColor(Context context, int attr, int fallback) {
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		try {
			return a.getColor(0, fallback);
		} finally {
			a.recycle();
		}
	}

	private int dp(float value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				getResources().getDisplayMetrics());
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mViewPagerPageChangeListener = listener;
	}

	/**
	 * Builds the tabs from the pager's adapter as it is now; call again after the adapter
	 * changes.
	 */
	public void setViewPager(ViewPager viewPager) {
		if (mViewPager != null) {
			mViewPager.removeOnPageChangeListener(mPagerListener);
		}
		// The old tabs go even when the new pager is null or has no adapter, leaving an empty
		// strip.
		mTabStrip.removeAllViews();
		mViewPager = viewPager;
		if (viewPager != null && viewPager.getAdapter() != null) {
			viewPager.addOnPageChangeListener(mPagerListener);
			populateTabStrip();
		}
	}

	/**
	 * The tab view of the given page, or null.
	 */
	public View getTabAt(int position) {
		return mTabStrip.getChildAt(position);
	}

	private void populateTabStrip() {
		final PagerAdapter adapter = mViewPager.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			TextView tab = new TextView(getContext());
			CharSequence title = adapter.getPageTitle(i);
			tab.setText(title == null ? "" : title);
			tab.setGravity(Gravity.CENTER);
			tab.setSingleLine(true);
			tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			tab.setTextColor(mTabTextColors);
			tab.setPadding(dp(16), dp(10), dp(16), dp(10));
			final int position = i;
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Goes through the pager; the pager's callbacks then move the underline and
					// the selection.
					mViewPager.setCurrentItem(position);
				}
			});
			mTabStrip.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
		}
		int current = mViewPager.getCurrentItem();
		// Puts the underline under the current page at once, without waiting for a pager event.
		mTabStrip.onViewPagerPageChanged(current, 0f);
		setSelectedTab(current);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Weighted tabs share the width only when their natural widths fit; otherwise each keeps
		// its natural width and the strip scrolls.
		int available = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		// UNSPECIFIED specs make each tab report its full single-line text width plus padding.
		int natural = 0;
		for (int i = 0; i < mTabStrip.getChildCount(); i++) {
			View tab = mTabStrip.getChildAt(i);
			tab.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			natural += tab.getMeasuredWidth();
		}
		// An unspecified width has no limit, so the tabs always fit. Three 100px tabs in a 360px
		// strip get 120px each, but in 280px each keeps 100px and the strip scrolls.
		boolean fits = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED || natural <= available;
		for (int i = 0; i < mTabStrip.getChildCount(); i++) {
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mTabStrip.getChildAt(i).getLayoutParams();
			lp.width = fits ? 0 : LayoutParams.WRAP_CONTENT;
			lp.weight = fits ? 1f : 0f;
		}
		// Layout params are set before super.onMeasure, so this same pass already uses them.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	private void setSelectedTab(int position) {
		for (int i = 0; i < mTabStrip.getChildCount(); i++) {
			mTabStrip.getChildAt(i).setSelected(i == position);
		}
	}

	private void scrollToTab(int tabIndex, float positionOffset) {
		int tabCount = mTabStrip.getChildCount();
		if (tabCount == 0 || tabIndex < 0 || tabIndex >= tabCount) {
			return;
		}
		View selected = mTabStrip.getChildAt(tabIndex);
		// Follows the pager's fraction across the tab: halfway out of a 200px tab whose left is
		// 300 gives 400.
		int x = selected.getLeft() + (int) (positionOffset * selected.getWidth());
		// The first tab at rest scrolls to 0; any other spot leaves mTitleOffset pixels free
		// before the tab.
		if (tabIndex > 0 || positionOffset > 0) {
			x -= mTitleOffset;
		}
		scrollTo(x, 0);
	}

	private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
		private int mScrollState;

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			// Positions outside the built tabs move nothing here but still reach the outside
			// listener.
			if (position >= 0 && position < mTabStrip.getChildCount()) {
				mTabStrip.onViewPagerPageChanged(position, positionOffset);
				scrollToTab(position, positionOffset);
			}
			if (mViewPagerPageChangeListener != null) {
				mViewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			mScrollState = state;
			if (mViewPagerPageChangeListener != null) {
				mViewPagerPageChangeListener.onPageScrollStateChanged(state);
			}
		}

		@Override
		public void onPageSelected(int position) {
			// A tap or setCurrentItem moves the pager without drag offsets: jump the underline.
			if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
				// While the pager is dragging or settling, onPageScrolled keeps moving the
				// underline instead.
				mTabStrip.onViewPagerPageChanged(position, 0f);
				scrollToTab(position, 0);
			}
			// The selection changes in every scroll state, so tab colours switch as soon as the
			// pager picks a page.
			setSelectedTab(position);
			if (mViewPagerPageChangeListener != null) {
				mViewPagerPageChangeListener.onPageSelected(position);
			}
		}
	}

	/**
	 * The row of tabs; draws the underline below the selected one.
	 */
	private static class TabStrip extends LinearLayout {
		private final Paint mIndicatorPaint = new Paint();
		private final Paint mBorderPaint = new Paint();
		private final int mIndicatorHeight;
		/**
		 * Page under the underline; mSelectionOffset is the fraction of the way to the next page.
		 */
		private int mSelectedPosition;
		private float mSelectionOffset;

		TabStrip(Context context, int indicatorColor) {
			super(context);
			// LinearLayout skips onDraw by default, and the underline needs it.
			setWillNotDraw(false);
			setOrientation(HORIZONTAL);
			float density = getResources().getDisplayMetrics().density;
			mIndicatorHeight = (int) (2 * density);
			mIndicatorPaint.setColor(indicatorColor);
			mBorderPaint.setColor(0x1A000000);
		}

		void onViewPagerPageChanged(int position, float positionOffset) {
			mSelectedPosition = position;
			mSelectionOffset = positionOffset;
			invalidate();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			int height = getHeight();
			canvas.drawRect(0, height - 1, getWidth(), height, mBorderPaint);
			int childCount = getChildCount();
			// A stale position beyond the tabs draws no underline.
			if (childCount == 0 || mSelectedPosition >= childCount) {
				return;
			}
			View selected = getChildAt(mSelectedPosition);
			float left = selected.getLeft();
			float right = selected.getRight();
			if (mSelectionOffset > 0f && mSelectedPosition < childCount - 1) {
				View next = getChildAt(mSelectedPosition + 1);
				// Blends this tab's edges with the next tab's: offset 0.25 from a tab at 0-100
				// toward one at 100-250 gives 25 to 137.5.
				left = mSelectionOffset * next.getLeft() + (1f - mSelectionOffset) * left;
				right = mSelectionOffset * next.getRight() + (1f - mSelectionOffset) * right;
			}
			canvas.drawRect(left, height - mIndicatorHeight, right, height, mIndicatorPaint);
		}
	}
}
