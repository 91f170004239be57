// Stand-in for AndroidPdfViewer's (com.github.barteksc) page-error listener.
package com.github.barteksc.pdfviewer.listener;

/**
 * Called on the main thread when a page (or, for page 0, the document) cannot be read.
 */
public interface OnPageErrorListener {
    void onPageError(int page, Throwable t);
}
