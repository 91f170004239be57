// Stand-in for AndroidPdfViewer's (com.github.barteksc) page-change listener.
package com.github.barteksc.pdfviewer.listener;

/**
 * Called on the main thread when the current page changes; page counts from 0.
 */
public interface OnPageChangeListener {
    void onPageChanged(int page, int pageCount);
}
