/*
 * Adds no behaviour of its own: both constructors pass straight to XListView, so every list
 * behaviour comes from it.
 */
package com.soldenor.mlplayer.ui.swipe;

import android.content.Context;
import android.util.AttributeSet;

import me.maxwin.view.XListView;

/**
 * The push message list: a pull-to-refresh XListView.
 */
public class SwipeMenuListView extends XListView {

	public SwipeMenuListView(Context context) {
		super(context);
	}

	public SwipeMenuListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
