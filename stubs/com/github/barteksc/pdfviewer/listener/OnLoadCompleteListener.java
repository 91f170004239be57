// Stand-in for AndroidPdfViewer's (com.github.barteksc) load-complete listener.
package com.github.barteksc.pdfviewer.listener;

/**
 * Called on the main thread once the document has been read.
 */
public interface OnLoadCompleteListener {
    void loadComplete(int nbPages);
}
