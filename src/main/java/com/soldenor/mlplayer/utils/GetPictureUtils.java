/*
 * Gets an image from the camera or the gallery, and can optionally crop it, for a listener that
 * receives a file path. Both entry points record the crop choice and a target file in the image
 * cache dir. They then start the request through the host BaseActivity with this object as the
 * result listener, so the context must be a BaseActivity. onFragmentResult either starts a 1:1
 * crop that writes into mPhoto, or compresses the image and reports the new path. mPhoto and mCut
 * are shared by every step, so only one pick should be in flight at a time; a new call replaces
 * both.
 */
package com.soldenor.mlplayer.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import com.lorvoza.app.elearning.R;
import com.soldenor.mlplayer.BaseActivity;
import com.soldenor.mlplayer.ui.WebImageCache;

import java.io.File;

public class GetPictureUtils implements BaseActivity.OnFragmentResultListener {
    public final static int REQUEST_PHOTOGRAPH = 11;
    public final static int REQUEST_ALBUM = 12;
    public final static int REQUEST_CUT = 13;
    public static interface OnSelectPicFinishListener {
        public void selectPicFinish(int type, String imgPath);
    }

    /**
     * Camera output target, and the crop output for both sources; it is named by the current time
     * in milliseconds.
     */
    File mPhoto = null;
    boolean mCut = false;
    Context mCxt = null;
    private OnSelectPicFinishListener mListener = null;
    public GetPictureUtils(Context cxt, OnSelectPicFinishListener listener) {
        mCxt = cxt;
        mListener = listener;
    }

    public void getPicWithPhotograph(boolean cut) {
        mPhoto = new File(FileUtils.getImageCacheDir(), (System.currentTimeMillis()+".jpg"));
        mCut = cut;
        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes the full image to mPhoto instead of returning a thumbnail in the
        // result intent.
        i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mPhoto));
        ((BaseActivity)mCxt).startFragmentForResult(i, REQUEST_PHOTOGRAPH, this);
    }

    public void getPicWithAlbum(boolean cut) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        mCut = cut;
        // The gallery never writes this file; it is created only as the destination should
        // cropping follow.
        mPhoto = new File(FileUtils.getImageCacheDir(), (System.currentTimeMillis()+".jpg"));
        ((BaseActivity)mCxt).startFragmentForResult(intent, REQUEST_ALBUM, this);
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored, and the listener is not called.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_PHOTOGRAPH) {
				if (mCut) {
					cropPhoto(Uri.fromFile(mPhoto));
				} else {
		            if (null != mListener)
		                mListener.selectPicFinish(requestCode, scaleBitmap(requestCode, mPhoto.getPath()));
				}
            }
            if(requestCode == REQUEST_ALBUM){
            	// The picked image's file path is resolved from the returned intent by
            	// WebImageCache.selectPhotoPath.
            	File picture= new File(WebImageCache.selectPhotoPath(data, mCxt));
            	if (mCut) {
					cropPhoto(Uri.fromFile(picture));
				} else {
		            if (null != mListener)
		                mListener.selectPicFinish(requestCode, scaleBitmap(requestCode, picture.getPath()));
				}
            }
            // A cropped result is reported as the mPhoto path as it is, without compression.
            if (requestCode == REQUEST_CUT) {
                if (null != mListener)
                    mListener.selectPicFinish(requestCode, mPhoto.getPath());
            }
        }
    }

    /**
     * Returns "" for a null or empty path or an image that cannot be decoded (a toast is shown
     * then), otherwise the path from compressBitmap.
     */
    private String scaleBitmap(int code, String imgPath) {
        String scalePath = "";
        if (imgPath!=null && imgPath.length()>0) {
            Bitmap bitmap = WebImageCache.getBitmapFromFile(imgPath);
            if (bitmap != null) {
                scalePath = WebImageCache.compressBitmap(bitmap);
            } else {
                if (mCxt!=null) {
                    Toast.makeText(mCxt, R.string.getpic_error, Toast.LENGTH_SHORT).show();
                }
            }
            // Any file that did not come from the album, such as the camera shot, is deleted after
            // compressing, even when decoding failed. Gallery files are left alone.
            if (code!=REQUEST_ALBUM) {
                File file= new File(imgPath);
                if (file.exists()) {
                    file.delete();
                }
            }
        }
        return scalePath;
    }

    public void cropPhoto(Uri uri) {
        // Crop settings: a 1:1 aspect, a 220x220 output, and return-data false, so the result is
        // written to mPhoto and not carried in the intent.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "circle");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 220);
        intent.putExtra("outputY", 220);
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(mPhoto));//保存截取图片到mPhoto
        intent.putExtra("noFaceDetection", true); // no face detection
        ((Activity)mCxt).startActivityForResult(intent, REQUEST_CUT);
    }
}
