package com.soldenor.mlplayer.ui;

/**
 * Told by the fling layouts (RelativeLayoutCustom, LinearLayoutCustom, FrameLayoutCustom) about a
 * horizontal swipe: 1 when released left of the start, 2 when right of it.
 */
public interface OnFlingListener {
	void OnFling(int orientation);
}
