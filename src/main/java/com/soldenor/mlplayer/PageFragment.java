package com.soldenor.mlplayer;

import android.content.Context;
import android.support.v4.app.Fragment;

/**
 * One page of a tabbed pager. The pager marks its current page visible, and the page then loads
 * through onSelected. A page may be told before its view exists, so subclasses defer the load
 * until their view is created.
 */
public abstract class PageFragment extends BaseFragment {

	/**
	 * The fragment that owns the pager, or null.
	 */
	protected Fragment mParent = null;
	private boolean mPendingSelect = false;

	public PageFragment() {

	}

	public PageFragment(Fragment parent) {
		mParent = parent;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		boolean wasVisible = getUserVisibleHint();
		super.setUserVisibleHint(isVisibleToUser);
		// FragmentPagerAdapter marks the page visible each time it becomes the current one. A page
		// not yet attached is told once it is attached, still before its view exists.
		if (isVisibleToUser && !wasVisible) {
			if (isAdded()) {
				onSelected();
			} else {
				mPendingSelect = true;
			}
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (mPendingSelect && getUserVisibleHint()) {
			mPendingSelect = false;
			onSelected();
		}
	}

	/**
	 * Called when this page becomes the pager's current page.
	 */
	protected abstract void onSelected();
}
