/*
 * A FrameLayout whose touch interception and release handling go to one FlingTouchHandler, made in
 * each constructor; setOnFlingListener stores the listener on that handler, so the listener can be
 * set at any time after construction.
 */
package com.soldenor.mlplayer.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * FrameLayout that takes over mostly-horizontal drags from its children and reports a horizontal swipe
 * on release through OnFlingListener, like RelativeLayoutCustom.
 */
public class FrameLayoutCustom extends FrameLayout {

	private final FlingTouchHandler mFling;

	public void setOnFlingListener(OnFlingListener listener) {
		mFling.mListener = listener;
	}

	public FrameLayoutCustom(Context context) {
		super(context);
		mFling = new FlingTouchHandler(context);
	}

	public FrameLayoutCustom(Context context, AttributeSet attrs) {
		super(context, attrs);
		mFling = new FlingTouchHandler(context);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return mFling.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			super.onTouchEvent(event);
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			mFling.onTouchUp(event);
		}
		// Returning true for every event keeps the rest of the gesture coming here after a down;
		// moves are consumed with no further handling.
		return true;
	}
}
