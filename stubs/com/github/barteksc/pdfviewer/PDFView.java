// Stand-in for AndroidPdfViewer's (com.github.barteksc) PDFView: reads the document and its page count, renders nothing.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.github.barteksc.pdfviewer.listener.OnTapListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * fromFile / fromStream return a Configurator; its load() reads the whole document on a worker
 * thread, counts its pages and then, on the main thread, calls loadComplete and onPageChanged for
 * the default page. jumpTo moves the current page and reports it. Pages are not drawn.
 */
public class PDFView extends RelativeLayout {

    private static final Charset LATIN1 = Charset.forName("ISO-8859-1");
    /** A page object; "/Type /Pages" (the page tree) does not match. */
    private static final Pattern PAGE_OBJECT = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private static final Pattern OBJECT_STREAM = Pattern.compile("/Type\\s*/ObjStm(?![A-Za-z])");

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final GestureDetector gestureDetector;

    private int pageCount;
    private int currentPage;
    private OnPageChangeListener onPageChangeListener;
    private OnTapListener onTapListener;

    public PDFView(Context context, AttributeSet set) {
        super(context, set);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return onTapListener != null && onTapListener.onTap(e);
            }
        });
    }

    public Configurator fromFile(File file) {
        return new Configurator(file, null);
    }

    public Configurator fromStream(InputStream stream) {
        return new Configurator(null, stream);
    }

    /**
     * Pages outside 0..pageCount-1 are clamped; before a document is loaded nothing happens.
     */
    public void jumpTo(int page, boolean withAnimation) {
        if (pageCount <= 0) {
            return;
        }
        currentPage = Math.max(0, Math.min(page, pageCount - 1));
        if (onPageChangeListener != null) {
            onPageChangeListener.onPageChanged(currentPage, pageCount);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    /**
     * Counts the page objects, including those packed in compressed object streams.
     */
    static int countPages(byte[] pdf) {
        // This stub gets the page count by matching page objects in the raw bytes, including those
        // in Flate-compressed object streams, while the library reads the count through its PDF
        // engine.
        String text = new String(pdf, LATIN1);
        int count = countMatches(PAGE_OBJECT, text);
        Matcher objStm = OBJECT_STREAM.matcher(text);
        while (objStm.find()) {
            int streamKeyword = text.indexOf("stream", objStm.end());
            if (streamKeyword < 0) {
                break;
            }
            int start = streamKeyword + "stream".length();
            if (start < text.length() && text.charAt(start) == '\r') {
                start++;
            }
            if (start < text.length() && text.charAt(start) == '\n') {
                start++;
            }
            int end = text.indexOf("endstream", start);
            if (end < 0) {
                break;
            }
            count += countMatches(PAGE_OBJECT, new String(inflate(pdf, start, end - start), LATIN1));
        }
        return count;
    }

    private static int countMatches(Pattern pattern, String text) {
        int count = 0;
        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            count++;
        }
        return count;
    }

    /**
     * Flate-decodes one stream; anything that is not valid Flate data gives an empty result.
     */
    private static byte[] inflate(byte[] data, int offset, int length) {
        Inflater inflater = new Inflater();
        inflater.setInput(data, offset, length);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(buffer);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    break;
                }
                out.write(buffer, 0, n);
            }
        } catch (DataFormatException e) {
            return new byte[0];
        } finally {
            inflater.end();
        }
        return out.toByteArray();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public class Configurator {
        private final File file;
        private final InputStream stream;
        private int defaultPage = 0;
        private int spacing = 0;
        private boolean annotationRendering = false;
        private View scrollHandle;
        private OnLoadCompleteListener onLoadCompleteListener;
        private OnPageChangeListener pageChangeListener;
        private OnPageErrorListener onPageErrorListener;
        private OnTapListener tapListener;

        private Configurator(File file, InputStream stream) {
            this.file = file;
            this.stream = stream;
        }

        public Configurator defaultPage(int defaultPage) {
            this.defaultPage = defaultPage;
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener listener) {
            this.pageChangeListener = listener;
            return this;
        }

        /** Kept for a renderer; this stand-in draws no pages. */
        public Configurator enableAnnotationRendering(boolean annotationRendering) {
            this.annotationRendering = annotationRendering;
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener listener) {
            this.onLoadCompleteListener = listener;
            return this;
        }

        /** A view placed over the document as its scroll handle; null for none. */
        public Configurator scrollHandle(View scrollHandle) {
            this.scrollHandle = scrollHandle;
            return this;
        }

        /** Kept for a renderer: the gap between pages in dp. */
        public Configurator spacing(int spacing) {
            this.spacing = spacing;
            return this;
        }

        public Configurator onPageError(OnPageErrorListener listener) {
            this.onPageErrorListener = listener;
            return this;
        }

        public Configurator onTap(OnTapListener listener) {
            this.tapListener = listener;
            return this;
        }

        public void load() {
            onPageChangeListener = pageChangeListener;
            onTapListener = tapListener;
            pageCount = 0;
            currentPage = 0;
            if (scrollHandle != null && scrollHandle.getParent() == null) {
                addView(scrollHandle);
            }
            new Thread("PDFView-load") {
                @Override
                public void run() {
                    try {
                        byte[] pdf;
                        if (file != null) {
                            InputStream in = new FileInputStream(file);
                            try {
                                pdf = readAll(in);
                            } finally {
                                in.close();
                            }
                        } else {
                            pdf = readAll(stream);
                        }
                        final int pages = countPages(pdf);
                        if (pages == 0) {
                            // A document with no matching page object fails the load here.
                            throw new IOException("no page found in document");
                        }
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                pageCount = pages;
                                if (onLoadCompleteListener != null) {
                                    onLoadCompleteListener.loadComplete(pages);
                                }
                                jumpTo(defaultPage, false);
                            }
                        });
                    } catch (final IOException e) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (onPageErrorListener != null) {
                                    // A document that cannot be read is reported to the page-error
                                    // listener as page 0. The library reports load failures
                                    // through its separate OnErrorListener instead.
                                    onPageErrorListener.onPageError(0, e);
                                }
                            }
                        });
                    }
                }
            }.start();
        }
    }
}
