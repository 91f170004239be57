package com.soldenor.mlplayer.ui.photoview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Zoomable image view of the picture viewer; the pinch, double-tap and drag handling is the
 * served PhotoView library's.
 */
public class PhotoView extends uk.co.senab.photoview.PhotoView {

	public PhotoView(Context context) {
		super(context);
	}

	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PhotoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
