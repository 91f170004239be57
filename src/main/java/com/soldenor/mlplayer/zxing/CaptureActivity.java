/*
 * Scans a QR code from the back camera's preview, or from a picture picked through a content
 * chooser, and finishes with the decoded text. Camera frames are decoded one at a time.
 * requestFrame arms a one-shot preview callback, onPreviewFrame hands the frame to a decode
 * thread, and the UI thread then either returns the text or arms the next frame. The camera opens
 * only when the activity is resumed and the surface exists, and on API 23 and up only once the
 * camera permission is granted; onPause releases it. The first result sets mDone, which stops any
 * further frame or camera opening, and a sign-in code delays finishing until the sign-in request
 * answers.
 */
package com.soldenor.mlplayer.zxing;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TTrainSignInItem;

import java.io.InputStream;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

/**
 * 扫描二维码: decodes the camera preview, or a picture chosen from the album, and returns the text
 * as RESULT_OK with the extra "result". A sign-in code also carries its id as "signId", and the
 * scan signs the user in to that session.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	/**
	 * Intent extra keys of the result: callers read the decoded text from the first and, for
	 * sign-in codes, the id from the second.
	 */
	public static final String RESULT = "result";
	public static final String SIGN_ID = "signId";

	/**
	 * Request codes that tell the album pick and the permission answer apart in their callbacks.
	 */
	private static final int REQUEST_ALBUM = 1;
	private static final int REQUEST_CAMERA_PERMISSION = 2;

	private Camera mCamera = null;
	private SurfaceView mSurfaceView = null;
	/**
	 * True between surfaceCreated and surfaceDestroyed. onResume opens the camera at once only
	 * when this holds, and otherwise waits for surfaceCreated.
	 */
	private boolean mHasSurface = false;
	/**
	 * Set by the first returnResult call. After it no camera is opened and no frame is armed, and
	 * a late frame or album result cannot return a second result.
	 */
	private boolean mDone = false;
	/**
	 * Set once the user refuses, after which openCamera stops asking for the rest of this
	 * activity's life.
	 */
	private boolean mPermissionDenied = false;
	private HandlerThread mDecodeThread = null;
	/**
	 * Runs the decoding of camera frames on mDecodeThread's looper, off the UI thread.
	 */
	private Handler mDecodeHandler = null;
	/**
	 * The pending sign-in request, whose listener finishes the activity when the server answers.
	 */
	private TTrainSignInItem mSignItem = null;
	/**
	 * Decode hints filled in onCreate and shared by camera and album decoding: QR codes only, text
	 * read as UTF-8, and the slower, more thorough search.
	 */
	private final Map<DecodeHintType, Object> mHints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);

	/**
	 * The id in a code: the value after "=" up to the next "&", or the whole text when it has no
	 * "=". "ulp://signin?id=12&x=1" gives "12".
	 */
	public static String getCodeValue(String text) {
		// Null gives an empty id rather than an exception.
		if (text == null) {
			return "";
		}
		int start = text.indexOf("=");
		if (start < 0) {
			// Only this case, with no '=', is trimmed; a value after '=' keeps any spaces, so "id=
			// 5" gives " 5".
			return text.trim();
		}
		// The search for '&' starts at the first '=', so an '&' before it is ignored: "a&b=3"
		// gives "3".
		int end = text.indexOf("&", start);
		return end < 0 ? text.substring(start + 1) : text.substring(start + 1, end);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE));
		mHints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
		mHints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);

		FrameLayout root = new FrameLayout(this);
		root.setBackgroundColor(Color.BLACK);
		mSurfaceView = new SurfaceView(this);
		root.addView(mSurfaceView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		TextView hint = new TextView(this);
		hint.setText("将二维码放入框内，即可自动扫描");
		hint.setTextColor(Color.WHITE);
		FrameLayout.LayoutParams lpHint = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.TOP);
		lpHint.topMargin = 40;
		root.addView(hint, lpHint);

		Button album = new Button(this);
		album.setText("相册");
		album.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("image/*");
				startActivityForResult(intent, REQUEST_ALBUM);
			}
		});
		root.addView(album, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM));
		setContentView(root);

		// The decode thread lives from here until onDestroy, across pause and resume, so frames
		// from a reopened camera use the same thread.
		mDecodeThread = new HandlerThread("decode");
		mDecodeThread.start();
		mDecodeHandler = new Handler(mDecodeThread.getLooper());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// After a pause the surface can still exist, and surfaceCreated is not called again for
		// it, so the camera is opened here; otherwise surfaceCreated opens it.
		if (mHasSurface) {
			openCamera();
		} else {
			mSurfaceView.getHolder().addCallback(this);
		}
	}

	@Override
	protected void onPause() {
		// Releases the camera while paused so other apps can open it. mHasSurface is left for
		// surfaceDestroyed to clear.
		closeCamera();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (mDecodeThread != null) {
			// quit discards messages still queued, so a frame posted but not yet decoded is
			// dropped.
			mDecodeThread.quit();
			mDecodeThread = null;
		}
		super.onDestroy();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Opens the camera only on the first callback for this surface.
		if (!mHasSurface) {
			mHasSurface = true;
			openCamera();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Cleared so that the next onResume waits for surfaceCreated instead of opening the camera
		// on a surface that is gone.
		mHasSurface = false;
	}

	private void openCamera() {
		// Reached from onResume, from surfaceCreated and after the permission is granted, so an
		// open camera or a finished scan makes it return.
		if (mCamera != null || mDone) {
			return;
		}
		if (Build.VERSION.SDK_INT >= 23
				&& checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			// Asks only until the user refuses; after that, each call returns without a camera and
			// without asking again.
			if (!mPermissionDenied) {
				requestPermissions(new String[] { Manifest.permission.CAMERA }, REQUEST_CAMERA_PERMISSION);
			}
			return;
		}
		try {
			// Camera.open takes the first back-facing camera and gives null on a device that has
			// none; throwing sends that case to the same close-and-toast path as other failures.
			mCamera = Camera.open();
			if (mCamera == null) {
				throw new RuntimeException("no camera");
			}
			Camera.Parameters params = mCamera.getParameters();
			// Continuous focus is set only where the device supports it; otherwise the camera's
			// default focus mode is kept.
			if (params.getSupportedFocusModes() != null
					&& params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				mCamera.setParameters(params);
			}
			// Turns only the on-screen preview by 90 degrees for portrait; the buffers passed to
			// onPreviewFrame keep the sensor's orientation and are decoded as they are.
			mCamera.setDisplayOrientation(90);
			mCamera.setPreviewDisplay(mSurfaceView.getHolder());
			mCamera.startPreview();
			// Arms the first frame; each later frame is armed by requestFrame after a failed
			// decode.
			requestFrame();
		} catch (Exception e) {
			// Releases a camera that opened but failed in a later step, so the next openCamera
			// call starts from nothing.
			closeCamera();
			Toast.makeText(this, "无法打开相机", Toast.LENGTH_SHORT).show();
		}
	}

	private void closeCamera() {
		if (mCamera != null) {
			// The pending one-shot callback is cleared before stopping, so no frame is delivered
			// for a released camera.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	private void requestFrame() {
		if (mCamera != null && !mDone) {
			// A one-shot callback delivers a single frame, so at most one frame is waiting or
			// being decoded at any time.
			mCamera.setOneShotPreviewCallback(this);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == REQUEST_CAMERA_PERMISSION) {
			// An empty grantResults, as when the request is cancelled, counts as refused.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				openCamera();
			} else {
				mPermissionDenied = true;
				Toast.makeText(this, "请授权使用相机", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * One preview frame is decoded at a time on the decode thread; a frame without a code asks
	 * for the next one.
	 */
	@Override
	public void onPreviewFrame(final byte[] data, Camera camera) {
		// A null buffer, or a handler not made yet, cannot be decoded; the next frame is armed so
		// scanning goes on.
		if (data == null || mDecodeHandler == null) {
			requestFrame();
			return;
		}
		// The size is read for each frame from the camera that produced it and tells
		// PlanarYUVLuminanceSource the buffer's layout. The default NV21 buffer starts with width
		// × height luminance bytes, which is all that is read.
		Camera.Size size = camera.getParameters().getPreviewSize();
		final int width = size.width;
		final int height = size.height;
		mDecodeHandler.post(new Runnable() {
			@Override
			public void run() {
				// The whole frame is the crop (left 0, top 0, full width and height), not
				// mirrored.
				final String text = decode(new PlanarYUVLuminanceSource(data, width, height, 0, 0, width,
						height, false));
				// The UI thread, which owns the camera and mDone, either returns the text or arms
				// the next frame.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (text != null) {
							returnResult(text);
						} else {
							requestFrame();
						}
					}
				});
			}
		});
	}

	private String decode(LuminanceSource source) {
		// A new reader for each call, because decode runs on the decode thread for frames and on
		// the UI thread for album pictures.
		MultiFormatReader reader = new MultiFormatReader();
		try {
			// HybridBinarizer turns grey levels into black and white block by block, which copes
			// with uneven light.
			Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)), mHints);
			return result.getText();
		} catch (ReaderException e) {
			return null;
		} finally {
			reader.reset();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick, or a result without a Uri, is ignored, and the camera reopened by
		// onResume keeps scanning.
		if (requestCode == REQUEST_ALBUM && resultCode == RESULT_OK && data != null && data.getData() != null) {
			// The picture is read and decoded here on the UI thread, unlike camera frames.
			String text = decodeImage(data.getData());
			if (text != null) {
				returnResult(text);
			} else {
				Toast.makeText(this, "未发现二维码", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Scales the picture down to at most about 1024 px on its long side before decoding.
	 */
	private String decodeImage(Uri uri) {
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// The first pass reads only the size, without pixels, to choose the sample size.
			opts.inJustDecodeBounds = true;
			InputStream in = getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(in, null, opts);
			in.close();
			int sample = 1;
			// Doubles the sample until the long side fits in 1024. A 4000 × 3000 picture gives
			// 4000, then 2000, then 1000, so sample 4 and a 1000 × 750 bitmap.
			while (Math.max(opts.outWidth, opts.outHeight) / sample > 1024) {
				sample *= 2;
			}
			// The options are made fresh because the first ones still ask for bounds only. The
			// stream is opened again because the first pass used it up and closed it.
			opts = new BitmapFactory.Options();
			opts.inSampleSize = sample;
			in = getContentResolver().openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, opts);
			in.close();
			// Data that is not an image decodes to null. Its bounds were then -1, so the loop left
			// the sample at 1.
			if (bitmap == null) {
				return null;
			}
			int w = bitmap.getWidth();
			int h = bitmap.getHeight();
			int[] pixels = new int[w * h];
			bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
			// Recycled once its ARGB pixels are copied, since RGBLuminanceSource needs only the
			// array.
			bitmap.recycle();
			return decode(new RGBLuminanceSource(w, h, pixels));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * For a sign-in code the result goes back once the server has answered the sign-in; the
	 * callers then show that session as the server has it.
	 */
	private void returnResult(String text) {
		// Camera frames and an album result can both reach here; only the first is returned.
		if (mDone) {
			return;
		}
		// Set before closeCamera and before any request. A frame still on the decode thread then
		// stops at the guard above, and openCamera won't reopen the camera.
		mDone = true;
		closeCamera();
		final Intent data = new Intent();
		data.putExtra(RESULT, text);
		if (text.toLowerCase().contains("signin")) {
			data.putExtra(SIGN_ID, getCodeValue(text));
			mSignItem = new TTrainSignInItem();
			mSignItem.SetID(getCodeValue(text));
			// The listener finishes with the same data whatever errcode the sign-in request ends
			// with.
			mSignItem.SetListener(null, new IMCommon.IMSimpleResultListener() {
				@Override
				public void OnRequestFinish(int errcode) {
					setResult(RESULT_OK, data);
					finish();
				}
			});
			// True means the request is under way and its listener will finish the activity. False
			// falls through to finish at once, with signId still in the data.
			if (mSignItem.SignInTrain()) {
				return;
			}
		}
		setResult(RESULT_OK, data);
		finish();
	}
}
