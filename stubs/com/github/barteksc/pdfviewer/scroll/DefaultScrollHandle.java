// Stand-in for AndroidPdfViewer's DefaultScrollHandle: a plain stand-in with no handle drawn (see README).
package com.github.barteksc.pdfviewer.scroll;

import android.content.Context;

public class DefaultScrollHandle {
    public DefaultScrollHandle(Context context) {
    }
}
