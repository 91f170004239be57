package com.soldenor.mlplayer.ui;

import android.annotation.TargetApi;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.soldenor.mlplayer.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Loads web images into ImageViews through the image loader that CMMPlayer configures (memory and
 * disc cache), and holds the picture helpers the screens share: reading a picked photo's path,
 * decoding a file at a bounded size and writing a compressed copy for upload.
 */
public class WebImageCache {

	/**
	 * Progress of one loadBitmap call.
	 */
	public interface ImageLoadingListener {
		void onLoadingStared();

		void onLoadingComplete();

		void onLoadingFailed(FailReason reason);

		void onLoadingCancelled();
	}

	/** Longest side of a bitmap decoded by getBitmapFromFile. */
	private static final int MAX_DECODE_SIZE = 1280;
	private static final int COMPRESS_QUALITY = 80;

	private static WebImageCache mInstance;

	public static synchronized WebImageCache getInstance() {
		if (mInstance == null) {
			mInstance = new WebImageCache();
		}
		return mInstance;
	}

	/**
	 * defaultRes (0 for none) shows while the image loads, and stays when the url is empty or the
	 * load fails.
	 */
	public void loadBitmap(ImageView imageView, String url, int defaultRes) {
		loadBitmap(imageView, url, defaultRes, null);
	}

	public void loadBitmap(ImageView imageView, String url, int defaultRes,
			final ImageLoadingListener listener) {
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.considerExifParams(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.bitmapConfig(Bitmap.Config.RGB_565);
		if (defaultRes != 0) {
			builder.showImageOnLoading(defaultRes)
					.showImageForEmptyUri(defaultRes)
					.showImageOnFail(defaultRes);
		} else {
			builder.resetViewBeforeLoading(true);
		}
		com.nostra13.universalimageloader.core.assist.ImageLoadingListener uilListener = null;
		if (listener != null) {
			uilListener = new com.nostra13.universalimageloader.core.assist.ImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					listener.onLoadingStared();
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					listener.onLoadingFailed(failReason);
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					listener.onLoadingComplete();
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					listener.onLoadingCancelled();
				}
			};
		}
		ImageLoader.getInstance().displayImage(url, imageView, builder.build(), uilListener);
	}

	/**
	 * The child view with the given id (list row holders).
	 */
	public static View get(View view, int id) {
		return view.findViewById(id);
	}

	/**
	 * The current time in the given SimpleDateFormat pattern; an empty or null pattern gives
	 * "yyyy-MM-dd HH:mm:ss".
	 */
	public static String createTimestamp(String format) {
		String pattern = (format == null || format.length() == 0) ? "yyyy-MM-dd HH:mm:ss" : format;
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date());
	}

	/**
	 * Decodes a picture file, sampled down so that its longer side is at most 1280 pixels. Null
	 * when the file can't be decoded.
	 */
	public static Bitmap getBitmapFromFile(String path) {
		if (path == null || path.length() == 0) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		int sample = 1;
		while (Math.max(options.outWidth, options.outHeight) / sample > MAX_DECODE_SIZE) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		try {
			return BitmapFactory.decodeFile(path, options);
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	/**
	 * Writes the bitmap as a JPEG into the image cache folder and returns the file's path, or ""
	 * when it can't be written.
	 */
	public static String compressBitmap(Bitmap bitmap) {
		File file = new File(FileUtils.getImageCacheDir(), "upload_" + System.currentTimeMillis() + ".jpg");
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			if (!bitmap.compress(Bitmap.CompressFormat.JPEG, COMPRESS_QUALITY, out)) {
				return "";
			}
			out.flush();
			return file.getPath();
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * The file path of a photo picked from the album (the result Intent of ACTION_PICK or
	 * ACTION_GET_CONTENT), or "" when it can't be found.
	 */
	public static String selectPhotoPath(Intent data, Context context) {
		if (data == null || data.getData() == null) {
			return "";
		}
		Uri uri = data.getData();
		String path = null;
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			path = uri.getPath();
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
				&& DocumentsContract.isDocumentUri(context, uri)) {
			path = documentPath(context, uri);
		} else if ("content".equalsIgnoreCase(uri.getScheme())) {
			path = queryDataColumn(context, uri, null, null);
		}
		return path == null ? "" : path;
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private static String documentPath(Context context, Uri uri) {
		String docId = DocumentsContract.getDocumentId(uri);
		if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
			// "image:42" is row 42 of the images table.
			String[] split = docId.split(":");
			if (split.length < 2) {
				return null;
			}
			return queryDataColumn(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					MediaStore.Images.Media._ID + "=?", new String[] { split[1] });
		}
		if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
			try {
				Uri contentUri = ContentUris.withAppendedId(
						Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
				return queryDataColumn(context, contentUri, null, null);
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return queryDataColumn(context, uri, null, null);
	}

	private static String queryDataColumn(Context context, Uri uri, String selection,
			String[] selectionArgs) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri,
					new String[] { MediaStore.Images.Media.DATA }, selection, selectionArgs, null);
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}
}
