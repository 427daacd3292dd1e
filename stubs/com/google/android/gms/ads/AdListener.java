// Stand-in for Google Mobile Ads' AdListener: a plain stand-in, no ad is ever served (see README).
package com.google.android.gms.ads;

/** Every callback does nothing unless overridden; the two failure callbacks chain, so a load reports once. */
public class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdFailedToLoad(LoadAdError error) {
        onAdFailedToLoad(error.getCode());
    }

    public void onAdClosed() {
    }
}
