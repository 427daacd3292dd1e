// Stand-in for Google Mobile Ads' AdRequest: a plain stand-in, no ad is ever served (see README).
package com.google.android.gms.ads;

public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
