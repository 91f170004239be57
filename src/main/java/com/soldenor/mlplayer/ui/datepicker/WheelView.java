/*
 * Keeps one pixel offset for the wheel and draws every row relative to it. A drag in onTouchEvent
 * moves the offset directly. On release a Scroller fling or snap takes over, and computeScroll
 * copies the scroller's position into the offset each frame and calls snap when the scroller
 * stops. snap either starts a short scroll to the nearest row or, when the offset already sits on
 * a row, calls settle, the only place the listener is called. setAdapter and setCurrentItem cancel
 * any running scroll and put the offset straight on a row.
 */
package com.soldenor.mlplayer.ui.datepicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

/**
 * Vertical picker wheel of the date picker. It shows the adapter's items with the current one in
 * the middle between two lines; dragging or flinging scrolls it, and it always comes to rest on
 * an item. OnItemSelectedListener is told when the user has moved it to another item;
 * setCurrentItem and setAdapter don't tell it.
 */
public class WheelView extends View {

	/**
	 * Source of the rows; the wheel itself calls only getItemsCount and getItemString.
	 */
	public interface WheelAdapter<T> {
		int getItemsCount();

		T getItem(int index);

		String getItemString(int index);

		int indexOf(T object);
	}

	public interface OnItemSelectedListener {
		void onItemSelected(int index);
	}

	/** Rows shown, the middle one being the current item. */
	private static final int VISIBLE_ITEMS = 5;
	private static final int SNAP_DURATION = 200;

	private WheelAdapter<?> mAdapter;
	private OnItemSelectedListener mListener;
	/**
	 * Row last settled on or set; it changes only in settle, setCurrentItem and setAdapter, never
	 * during a drag.
	 */
	private int mCurrentItem;
	/** Pixels scrolled: item i sits in the middle when the offset is i * mItemHeight. */
	private int mWheelOffset;

	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mLinePaint = new Paint();
	private final float mTextSize;
	private final int mItemHeight;
	private final Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private final int mMinFlingVelocity;
	private final int mMaxFlingVelocity;
	private float mLastY;
	/**
	 * Marks a fling started in onTouchEvent, so computeScroll still snaps after the scroller
	 * stops; any cancel clears it.
	 */
	private boolean mFlinging;

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16,
				getResources().getDisplayMetrics());
		// Rows are 2.4 text sizes tall: a 32px text size gives 76px rows, the fraction dropped.
		mItemHeight = (int) (mTextSize * 2.4f);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mLinePaint.setColor(0xFFD5D5D5);
		mLinePaint.setStrokeWidth(Math.max(1f, getResources().getDisplayMetrics().density));
		mScroller = new Scroller(context);
		ViewConfiguration vc = ViewConfiguration.get(context);
		mMinFlingVelocity = vc.getScaledMinimumFlingVelocity();
		mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
	}

	public void setAdapter(WheelAdapter<?> adapter) {
		mAdapter = adapter;
		mScroller.forceFinished(true);
		mFlinging = false;
		// The index is kept across adapters, only held inside the new range.
		mCurrentItem = clamp(mCurrentItem);
		mWheelOffset = mCurrentItem * mItemHeight;
		// The measured width comes from the longest item text, so a new adapter needs a new
		// measure.
		requestLayout();
		invalidate();
	}

	public WheelAdapter<?> getAdapter() {
		return mAdapter;
	}

	public void setCurrentItem(int index) {
		mScroller.forceFinished(true);
		mFlinging = false;
		mCurrentItem = clamp(index);
		mWheelOffset = mCurrentItem * mItemHeight;
		invalidate();
	}

	public int getCurrentItem() {
		return mCurrentItem;
	}

	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		mListener = listener;
	}

	private int getCount() {
		return mAdapter == null ? 0 : Math.max(0, mAdapter.getItemsCount());
	}

	private int clamp(int index) {
		int count = getCount();
		if (count == 0) {
			// With no items any non-negative index is kept, so an index set before the adapter
			// exists is clamped only when setAdapter runs.
			return Math.max(0, index);
		}
		return Math.max(0, Math.min(count - 1, index));
	}

	private int maxOffset() {
		return Math.max(0, getCount() - 1) * mItemHeight;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		mTextPaint.setTextSize(mTextSize);
		float textWidth = 0;
		int count = getCount();
		for (int i = 0; i < count; i++) {
			textWidth = Math.max(textWidth, mTextPaint.measureText(itemText(i)));
		}
		int width = (int) textWidth + getPaddingLeft() + getPaddingRight() + mItemHeight;
		int height = mItemHeight * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	private String itemText(int index) {
		String s = mAdapter.getItemString(index);
		return s == null ? "" : s;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int count = getCount();
		float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		float centerX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
		canvas.drawLine(0, centerY - mItemHeight / 2f, getWidth(), centerY - mItemHeight / 2f, mLinePaint);
		canvas.drawLine(0, centerY + mItemHeight / 2f, getWidth(), centerY + mItemHeight / 2f, mLinePaint);
		if (count == 0) {
			return;
		}
		// First and last rows that can reach the view, with one spare row on each side. With
		// centerY 190, height 380, 76px rows and offset 760, first is floor(570/76)-1 = 6 and last
		// is ceil(950/76)+1 = 14, then clipped to count-1.
		int first = Math.max(0, (int) Math.floor((mWheelOffset - centerY) / mItemHeight) - 1);
		int last = Math.min(count - 1, (int) Math.ceil((mWheelOffset + getHeight() - centerY) / mItemHeight) + 1);
		for (int i = first; i <= last; i++) {
			// Row i sits i rows below the middle, shifted up by the offset.
			float y = centerY + i * mItemHeight - mWheelOffset;
			// Rows grow smaller and paler with their distance from the middle.
			float distance = Math.min(1f, Math.abs(y - centerY) / (mItemHeight * (VISIBLE_ITEMS / 2f)));
			// distance is 0 in the middle and 1 from two and a half rows away, so text shrinks
			// from 1.1 to 0.8 times the base size and greys from 0x33 to 0xAA.
			mTextPaint.setTextSize(mTextSize * (1.1f - 0.3f * distance));
			int grey = (int) (0x33 + (0xAA - 0x33) * distance);
			mTextPaint.setColor(0xFF000000 | (grey << 16) | (grey << 8) | grey);
			Paint.FontMetrics fm = mTextPaint.getFontMetrics();
			// Subtracting half of ascent plus descent centres the glyphs on y.
			canvas.drawText(itemText(i), centerX, y - (fm.ascent + fm.descent) / 2f, mTextPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || getCount() == 0) {
			return false;
		}
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// A new touch stops a running fling or snap, so the finger picks the wheel up where it
			// is.
			mScroller.forceFinished(true);
			mFlinging = false;
			mLastY = event.getY();
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			float y = event.getY();
			// A finger moving down lowers the offset and brings earlier rows to the middle; the
			// offset is held between 0 and maxOffset.
			mWheelOffset = Math.max(0, Math.min(maxOffset(), mWheelOffset - Math.round(y - mLastY)));
			mLastY = y;
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
			int velocity = (int) mVelocityTracker.getYVelocity();
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			if (Math.abs(velocity) > mMinFlingVelocity) {
				mFlinging = true;
				// Velocity is negated because the offset grows as the finger moves up; the fling
				// stays within 0 and maxOffset, and computeScroll snaps after it.
				mScroller.fling(0, mWheelOffset, 0, -velocity, 0, 0, 0, maxOffset());
				invalidate();
			} else {
				snap();
			}
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Scrolls to the nearest item, or settles on it when already there.
	 */
	private void snap() {
		// Rounds to the nearest row: with 76px rows an offset of 190 is round(2.5) = 3 rows,
		// target 228.
		int target = Math.round((float) mWheelOffset / mItemHeight) * mItemHeight;
		target = Math.max(0, Math.min(maxOffset(), target));
		if (target == mWheelOffset) {
			settle();
		} else {
			mScroller.startScroll(0, mWheelOffset, 0, target - mWheelOffset, SNAP_DURATION);
			invalidate();
		}
	}

	private void settle() {
		// settle is reached only when the offset equals a whole number of rows, so this division
		// is exact.
		int index = clamp(mWheelOffset / mItemHeight);
		if (index != mCurrentItem) {
			mCurrentItem = index;
			if (mListener != null) {
				mListener.onItemSelected(index);
			}
		}
	}

	@Override
	public void computeScroll() {
		// computeScrollOffset is false when nothing runs or the final position was already taken.
		if (mScroller.computeScrollOffset()) {
			mWheelOffset = mScroller.getCurrY();
			invalidate();
			if (!mScroller.isFinished()) {
				return;
			}
		} else if (!mFlinging) {
			return;
		}
		// A fling or snap has just ended.
		mFlinging = false;
		// After a snap scroll this finds the offset on a row and settles; after a fling it starts
		// the snap scroll.
		snap();
	}
}
