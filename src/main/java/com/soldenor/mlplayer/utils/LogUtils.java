package com.soldenor.mlplayer.utils;

import android.util.Log;

/**
 * Log output of the app's screens.
 */
public class LogUtils {

	public static void e(String tag, String msg) {
		Log.e(tag, msg == null ? "null" : msg);
	}
}
