package com.soldenor.mlplayer;

/**
 * 播放工具: holds the observer that receives the player's state, progress, frames and errors.
 */
public class CMPlayerUtility {

	private final IMDataInter.IMPlayerUtilityObserver mObserver;

	public CMPlayerUtility(IMDataInter.IMPlayerUtilityObserver observer) {
		mObserver = observer;
	}
}
