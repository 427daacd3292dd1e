// Stand-in for AndroidPdfViewer's OnPageChangeListener: a plain stand-in, the pdfium renderer can't load here (see README).
package com.github.barteksc.pdfviewer.listener;

public interface OnPageChangeListener {
    void onPageChanged(int page, int pageCount);
}
