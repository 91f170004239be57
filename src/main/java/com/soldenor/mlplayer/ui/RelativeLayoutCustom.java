/*
 * Takes horizontal swipes from its children and reports them as flings. onInterceptTouchEvent
 * follows each gesture and claims the rest of it once the finger moves mainly sideways past the
 * paging touch slop. onTouchEvent then measures, on release, the horizontal distance from the down
 * point that interception recorded, and passes a direction to the OnFlingListener. Vertical
 * movement past the slop first leaves the gesture with the children until the next down.
 */
package com.soldenor.mlplayer.ui;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewConfigurationCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

public class RelativeLayoutCustom extends RelativeLayout {

	private static final String TAG = "RelativeLayoutCustom";
	private static final boolean DEBUG = false;
	private static final int INVALID_POINTER = -1;

	private int mActivePointerId = INVALID_POINTER;

	private int mTouchSlop;
	private int mFlingDistance;
	private static final int MIN_DISTANCE_FOR_FLING = 70;

	private float mLastMotionX;
	private float mLastMotionY;
	private float mInitialMotionX;

	private boolean mIsBeingDragged;
	private boolean mIsUnableToDrag;

	private OnFlingListener mListener;

	public void setOnFlingListener(OnFlingListener listener) {
		mListener = listener;
	}

	public RelativeLayoutCustom(Context context) {
		super(context);
		init(context);
	}

	public RelativeLayoutCustom(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	void init(Context context) {
		final ViewConfiguration configuration = ViewConfiguration
				.get(context);
		mTouchSlop = ViewConfigurationCompat
				.getScaledPagingTouchSlop(configuration);

		final float density = getResources().getDisplayMetrics().density;
		// The threshold scales with screen density, so at density 2.0 a fling must travel more
		// than 140 pixels.
		mFlingDistance = (int) (MIN_DISTANCE_FOR_FLING * density);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {

			final int savedindex = ev.getAction() & MotionEvent.ACTION_MASK;

			// Ending a gesture clears both decisions, so the next gesture starts undecided.
			if (savedindex == MotionEvent.ACTION_CANCEL
					|| savedindex == MotionEvent.ACTION_UP) {
				mIsBeingDragged = false;
				mIsUnableToDrag = false;
				mActivePointerId = INVALID_POINTER;
				return false;
			}

			// After the down, a decision already made is returned unchanged: a claimed gesture
			// stays claimed, and a rejected one stays with the children.
			if (savedindex != MotionEvent.ACTION_DOWN) {

				if (mIsBeingDragged) {
					return true;
				}

				if (mIsUnableToDrag) {
					return false;
				}
			}

			switch (savedindex) {
			case MotionEvent.ACTION_DOWN: {
					mLastMotionX = mInitialMotionX = ev.getX();
					mLastMotionY = ev.getY();
					mActivePointerId = MotionEventCompat.getPointerId(ev, 0);
	
					mIsUnableToDrag = false;
					mIsBeingDragged = false;
					break;
				}
			case MotionEvent.ACTION_MOVE:
				if (mActivePointerId != INVALID_POINTER) {
					final int pointerIndex = MotionEventCompat.findPointerIndex(ev,mActivePointerId);
					final float x = MotionEventCompat.getX(ev, pointerIndex);
					final float dx = x - mLastMotionX;
					final float xDiff = Math.abs(dx);
					final float y = MotionEventCompat.getY(ev, pointerIndex);
					final float yDiff = Math.abs(y - mLastMotionY);

					// To count as a drag, horizontal movement must exceed both the slop and the
					// vertical movement. From then on this method returns true and the events go
					// to onTouchEvent.
					if (xDiff > mTouchSlop && xDiff > yDiff) {
						mIsBeingDragged = true;
						if (dx > 0) {
							mLastMotionX = mInitialMotionX + mTouchSlop;
						} else {
							mLastMotionX = mInitialMotionX - mTouchSlop;
						}
					} else if (yDiff > mTouchSlop) {
						mIsUnableToDrag = true;
					}
				}
				break;
			case MotionEvent.ACTION_POINTER_UP: {
					// When the followed finger lifts, carry on with another finger still down.
					final int upIndex = MotionEventCompat.getActionIndex(ev);
					if (MotionEventCompat.getPointerId(ev, upIndex) == mActivePointerId) {
						final int newIndex = upIndex == 0 ? 1 : 0;
						mLastMotionX = MotionEventCompat.getX(ev, newIndex);
						mLastMotionY = MotionEventCompat.getY(ev, newIndex);
						mActivePointerId = MotionEventCompat.getPointerId(ev, newIndex);
					}
					break;
				}
			}
		} catch (Exception e) {
			// Any exception, such as a bad pointer index, is printed, and the current drag flag is
			// returned.
			e.printStackTrace();
		}

		return mIsBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// getAction() is compared without masking, so multi-touch actions fall to the default
		// case.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			super.onTouchEvent(event);
			break;
		case MotionEvent.ACTION_UP:
			float x = event.getX();
			float distance = Math.abs(x - mInitialMotionX);
			// Only the release point counts. A down at x 300 and an up at x 100 give 200 pixels,
			// which is above 140, so direction 1 (leftward) is reported; rightward releases give
			// 2.
			if (mListener != null && distance > mFlingDistance) {
				int direction = 1;
				if (x > mInitialMotionX) {
					direction = 2;
				}
				mListener.OnFling(direction);
			}
			break;
		case MotionEvent.ACTION_MOVE:

			break;
		default:
			break;
		}
		// Returning true for every event keeps the whole gesture coming to this layout.
		return true;
	}

}
