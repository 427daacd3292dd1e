// Stand-in for AndroidPdfViewer's PDFView: a plain stand-in, the pdfium renderer can't load here (see README).
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Checks and keeps a document and counts its pages, but renders none: a loaded document is drawn
 * as one blank page. Results are reported on the main thread, after load() returns.
 */
public class PDFView extends View {
    /** A page object: "/Type /Page" ending at a delimiter, so "/Type /Pages" doesn't count. */
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![^\\s()<>\\[\\]{}/%])");

    private final Paint pageFill = new Paint();
    private final Paint pageBorder = new Paint();
    private byte[] document;
    private int pageCount;
    private int spacing;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pageFill.setColor(Color.WHITE);
        pageBorder.setColor(Color.GRAY);
        pageBorder.setStyle(Paint.Style.STROKE);
        pageBorder.setStrokeWidth(2);
    }

    public Configurator fromBytes(byte[] bytes) {
        return new Configurator(bytes);
    }

    public int getPageCount() {
        return pageCount;
    }

    static boolean isPdf(byte[] bytes) {
        return bytes != null && new String(bytes, 0, Math.min(bytes.length, 5), StandardCharsets.ISO_8859_1).equals("%PDF-");
    }

    static int countPages(byte[] bytes) {
        Matcher m = PAGE.matcher(new String(bytes, StandardCharsets.ISO_8859_1));
        int n = 0;
        while (m.find()) {
            n++;
        }
        return n;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (document == null) {
            return;
        }
        // Draws one blank A4-shaped page however many pages were counted, whereas the library's
        // PDFView renders the document's pages.
        float left = spacing, top = spacing, right = getWidth() - spacing;
        float bottom = Math.min(getHeight() - spacing, top + (right - left) * 1.414f); // A4 proportions
        canvas.drawRect(left, top, right, bottom, pageFill);
        canvas.drawRect(left, top, right, bottom, pageBorder);
    }

    public class Configurator {
        private final byte[] bytes;
        private int defaultPage;
        private int spacing;
        private OnPageChangeListener onPageChange;
        private OnErrorListener onError;

        Configurator(byte[] bytes) {
            this.bytes = bytes;
        }

        public Configurator defaultPage(int page) {
            defaultPage = page;
            return this;
        }

        /**
         * The argument is ignored in this stub, while the library switches paging to horizontal
         * swipes.
         */
        public Configurator swipeHorizontal(boolean horizontal) {
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener listener) {
            onPageChange = listener;
            return this;
        }

        /**
         * Ignored in this stub, while the library turns annotation rendering on or off with it.
         */
        public Configurator enableAnnotationRendering(boolean annotationRendering) {
            return this;
        }

        /**
         * The handle is ignored and never drawn, unlike in the library, which shows it beside the
         * pages.
         */
        public Configurator scrollHandle(DefaultScrollHandle scrollHandle) {
            return this;
        }

        public Configurator onError(OnErrorListener listener) {
            onError = listener;
            return this;
        }

        public Configurator spacing(int spacing) {
            this.spacing = spacing;
            return this;
        }

        public void load() {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!isPdf(bytes)) {
                    if (onError != null) {
                        onError.onError(new IOException("Not a PDF document: no %PDF- header"));
                    }
                    return;
                }
                document = bytes;
                pageCount = countPages(bytes);
                PDFView.this.spacing = spacing;
                invalidate();
                if (onPageChange != null) {
                    onPageChange.onPageChanged(defaultPage, pageCount);
                }
            });
        }
    }
}
