/*
 * Puts the pager's touch handling behind a single flag that starts true; both touch entry points
 * test it before ViewPager sees the event.
 */
package com.soldenor.mlplayer.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose paging by touch can be switched off; setCurrentItem still works when it is.
 */
public class ViewPagerCustom extends ViewPager {

	private boolean mSwipable = true;

	public ViewPagerCustom(Context context) {
		super(context);
	}

	public ViewPagerCustom(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSwipable(boolean swipable) {
		mSwipable = swipable;
	}

	public boolean isSwipable() {
		return mSwipable;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// When the flag is off, the short-circuit keeps super from seeing the event, so no drag
		// starts and the children keep every touch.
		return mSwipable && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return mSwipable && super.onTouchEvent(ev);
	}
}
