package com.soldenor.mlplayer.utils;

import android.content.res.AssetManager;

import com.soldenor.mlplayer.CMGlobal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Folders of the app's cached files, and file copy and delete helpers.
 */
public class FileUtils {

	/**
	 * Root of the app's cached files (images, videos), cleared by CMGlobal.ClearCache: the app's
	 * cache folder on external storage, or the internal one when there is none.
	 */
	public static String getStorageDir() {
		File dir = CMGlobal.mApp.getExternalCacheDir();
		if (dir == null) {
			dir = CMGlobal.mApp.getCacheDir();
		}
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir.getPath();
	}

	/**
	 * Folder of the image loader's disc cache, camera shots and compressed uploads.
	 */
	public static String getImageCacheDir() {
		File dir = new File(getStorageDir(), "images");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir.getPath();
	}

	/**
	 * Deletes a file, or a folder with everything in it.
	 */
	public static boolean deleteFile(File file) {
		if (file == null || !file.exists()) {
			return false;
		}
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			if (files != null) {
				for (File child : files) {
					deleteFile(child);
				}
			}
		}
		return file.delete();
	}

	/**
	 * Copies the assets folder (or single asset) assetPath to destPath, with everything below it.
	 */
	public static void CopyAssetsTo(AssetManager assets, String assetPath, String destPath) throws IOException {
		String[] children = assets.list(assetPath);
		if (children != null && children.length > 0) {
			File dir = new File(destPath);
			if (!dir.exists() && !dir.mkdirs()) {
				throw new IOException("cannot create " + destPath);
			}
			for (String child : children) {
				CopyAssetsTo(assets, assetPath + "/" + child, destPath + "/" + child);
			}
			return;
		}
		InputStream in = assets.open(assetPath);
		OutputStream out = null;
		try {
			out = new FileOutputStream(destPath);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
			if (out != null) {
				out.close();
			}
		}
	}
}
