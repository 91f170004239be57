// Stand-in for AndroidPdfViewer's (com.github.barteksc) tap listener.
package com.github.barteksc.pdfviewer.listener;

import android.view.MotionEvent;

/**
 * Called on a confirmed single tap; returning true marks the tap as handled.
 */
public interface OnTapListener {
    boolean onTap(MotionEvent e);
}
