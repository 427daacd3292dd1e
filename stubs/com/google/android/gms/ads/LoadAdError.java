// Stand-in for Google Mobile Ads' LoadAdError: a plain stand-in, no ad is ever served (see README).
package com.google.android.gms.ads;

public class LoadAdError {
    /** The code every load here fails with: the request went through but no ad was there to serve. */
    static final int NO_FILL = 3;

    private final int code;

    public LoadAdError(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
