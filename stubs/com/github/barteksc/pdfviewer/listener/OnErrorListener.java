// Stand-in for AndroidPdfViewer's OnErrorListener: a plain stand-in, the pdfium renderer can't load here (see README).
package com.github.barteksc.pdfviewer.listener;

public interface OnErrorListener {
    void onError(Throwable t);
}
