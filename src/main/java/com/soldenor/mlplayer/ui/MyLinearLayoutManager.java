package com.soldenor.mlplayer.ui;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * Vertical list layout for the action plan's RecyclerView.
 */
public class MyLinearLayoutManager extends LinearLayoutManager {

	public MyLinearLayoutManager(Context context) {
		super(context, LinearLayoutManager.VERTICAL, false);
	}
}
