package com.soldenor.mlplayer;

/**
 * 播放工具的数据接口
 */
public class IMDataInter {

	/**
	 * Receives the player state, progress, video frames, completion and errors.
	 */
	public interface IMPlayerUtilityObserver {
		void StateChange(int nNew, int nOld);

		void ProgressChange(int nBufPer, int nPlayPos);

		void VideoDraw(int[] data, int width, int height);

		void OnAllCompleted();

		void OnError(int nErrorCode);
	}
}
