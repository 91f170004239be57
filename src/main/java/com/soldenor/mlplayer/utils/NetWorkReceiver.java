package com.soldenor.mlplayer.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.Toast;

import com.soldenor.mlplayer.CMGlobal;

/**
 * Follows network changes (CMMPlayer registers it for CONNECTIVITY_ACTION) and tells the user
 * when the connection is lost. The state at registration time, which Android sends at once, is
 * only noted.
 */
public class NetWorkReceiver extends BroadcastReceiver {

	/** CMGlobal.CurrentType of the last change: 0 none, 1 wap, 2 other mobile, 3 wifi; -1 unknown. */
	private int mLastType = -1;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()) || CMGlobal.mApp == null) {
			return;
		}
		int type = CMGlobal.getInstance().CurrentType();
		if (type == 0 && mLastType != 0 && !isInitialStickyBroadcast()) {
			Toast.makeText(context, "网络连接不可用，请检查网络设置", Toast.LENGTH_SHORT).show();
		}
		mLastType = type;
	}
}
