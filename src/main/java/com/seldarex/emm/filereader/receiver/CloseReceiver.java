/*
 * Deletes the file named by the broadcast's "CurrentPath" extra, but only when its canonical path
 * lies inside the app's data directory; otherwise it does nothing.
 */
package com.seldarex.emm.filereader.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;
import java.io.IOException;

/**
 * <p>Title:关闭word等离线文件时的广播接收者，关闭时删除保存在沙盒中的解密文件。</p>
 */

public class CloseReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		String path = bundle.getString("CurrentPath");// 文件路径
		if (path == null) {
			return;
		}
		File file = new File(path);
		if (!isInsideDataDir(context, file)) {
			return;
		}
		if (file.exists()) {
			file.delete();
		}
	}

	private static boolean isInsideDataDir(Context context, File file) {
		try {
			String base = new File(context.getApplicationInfo().dataDir).getCanonicalPath();
			String target = file.getCanonicalPath();
			// The trailing separator stops a sibling such as ".../appdata2" from matching
			// ".../appdata" and excludes the data directory itself. The canonical paths have ".."
			// and links resolved before the comparison.
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

}
