package com.soldenor.mlplayer.ui.swipe;

import java.util.ArrayList;
import java.util.List;

/**
 * The items a SwipeMenuCreator puts into one row's swipe menu, in the order they are added.
 */
public class SwipeMenu {

	private final List<SwipeMenuItem> mItems = new ArrayList<SwipeMenuItem>();

	public void addMenuItem(SwipeMenuItem item) {
		mItems.add(item);
	}

	public List<SwipeMenuItem> getMenuItems() {
		return mItems;
	}
}
