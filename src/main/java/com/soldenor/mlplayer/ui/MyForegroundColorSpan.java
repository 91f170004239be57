package com.soldenor.mlplayer.ui;

import android.text.style.ForegroundColorSpan;

/**
 * Colour span that carries a tag, e.g. the id of the expert a highlighted "@name" stands for.
 */
public class MyForegroundColorSpan extends ForegroundColorSpan {

	private Object mTag;

	public MyForegroundColorSpan(int color) {
		super(color);
	}

	public void setTag(String tag) {
		mTag = tag;
	}

	public Object getTag() {
		return mTag;
	}
}
