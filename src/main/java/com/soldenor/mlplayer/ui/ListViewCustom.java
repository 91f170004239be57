package com.soldenor.mlplayer.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The courseware list of the course info page, which scrolls with the page around it: it shows
 * all its rows the way ListViewNoScroll does.
 */
public class ListViewCustom extends ListViewNoScroll {

	public ListViewCustom(Context context) {
		super(context);
	}

	public ListViewCustom(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ListViewCustom(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
