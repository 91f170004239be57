package com.soldenor.mlplayer.ui;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewConfigurationCompat;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * The touch handling of the fling layouts (RelativeLayoutCustom's, shared by LinearLayoutCustom and
 * FrameLayoutCustom): takes over mostly-horizontal drags from the children and reports a horizontal
 * swipe on release through OnFlingListener.
 */
class FlingTouchHandler {

	private static final int INVALID_POINTER = -1;
	private static final int MIN_DISTANCE_FOR_FLING = 70;

	private int mActivePointerId = INVALID_POINTER;

	private final int mTouchSlop;
	private final int mFlingDistance;

	private float mLastMotionX;
	private float mLastMotionY;
	private float mInitialMotionX;

	private boolean mIsBeingDragged;
	private boolean mIsUnableToDrag;

	OnFlingListener mListener;

	FlingTouchHandler(Context context) {
		mTouchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(ViewConfiguration.get(context));
		// 70 dp in pixels, so density 2 gives 140 px.
		mFlingDistance = (int) (MIN_DISTANCE_FOR_FLING * context.getResources().getDisplayMetrics().density);
	}

	boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			final int action = ev.getAction() & MotionEvent.ACTION_MASK;

			// The end of a gesture clears all drag state, so the next ACTION_DOWN starts fresh.
			if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
				mIsBeingDragged = false;
				mIsUnableToDrag = false;
				mActivePointerId = INVALID_POINTER;
				return false;
			}

			// Once a gesture is judged a drag or not, later moves keep that verdict.
			if (action != MotionEvent.ACTION_DOWN) {
				if (mIsBeingDragged) {
					return true;
				}
				if (mIsUnableToDrag) {
					return false;
				}
			}

			switch (action) {
			case MotionEvent.ACTION_DOWN:
				mLastMotionX = mInitialMotionX = ev.getX();
				mLastMotionY = ev.getY();
				mActivePointerId = MotionEventCompat.getPointerId(ev, 0);
				mIsUnableToDrag = false;
				mIsBeingDragged = false;
				break;
			case MotionEvent.ACTION_MOVE:
				if (mActivePointerId != INVALID_POINTER) {
					final int pointerIndex = MotionEventCompat.findPointerIndex(ev, mActivePointerId);
					final float dx = MotionEventCompat.getX(ev, pointerIndex) - mLastMotionX;
					final float xDiff = Math.abs(dx);
					final float yDiff = Math.abs(MotionEventCompat.getY(ev, pointerIndex) - mLastMotionY);
					// More horizontal than vertical past the slop is a drag; vertical past the slop
					// rules dragging out for the rest of the gesture.
					if (xDiff > mTouchSlop && xDiff > yDiff) {
						mIsBeingDragged = true;
						mLastMotionX = dx > 0 ? mInitialMotionX + mTouchSlop : mInitialMotionX - mTouchSlop;
					} else if (yDiff > mTouchSlop) {
						mIsUnableToDrag = true;
					}
				}
				break;
			case MotionEvent.ACTION_POINTER_UP: {
				// The tracked finger lifted: follow another finger still down from where it is now.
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
			e.printStackTrace();
		}
		return mIsBeingDragged;
	}

	/**
	 * On release, a horizontal distance from the start past the fling distance is reported: 1 means
	 * released left of the start, 2 right of it.
	 */
	void onTouchUp(MotionEvent event) {
		float x = event.getX();
		if (mListener != null && Math.abs(x - mInitialMotionX) > mFlingDistance) {
			mListener.OnFling(x > mInitialMotionX ? 2 : 1);
		}
	}
}
