// Stand-in for Google Mobile Ads' InterstitialAd: a plain stand-in, no ad is ever served (see README).
package com.google.android.gms.ads;

import android.content.Context;

/** A full-screen ad that never loads: every load fails with no fill, reported on the main thread. */
public class InterstitialAd {
    private String adUnitId;
    private AdListener listener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /** Reports the failure to the listener set when the report runs. */
    public void loadAd(AdRequest request) {
        LoadAdError.reportNoFill(() -> listener);
    }

    public boolean isLoaded() {
        return false;
    }

    /** Nothing is loaded, so nothing is shown. */
    public void show() {
    }
}
