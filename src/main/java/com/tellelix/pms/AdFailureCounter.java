/*
 * Ad listener that does nothing when an ad loads and adds one to Common.totalAdCountError for each
 * failed load; the stored Subjects reference is not read.
 */
package com.tellelix.pms;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;

class AdFailureCounter extends AdListener {
    final Subjects subjects;

    AdFailureCounter(Subjects subjects) {
        super();
        this.subjects = subjects;
    }

    @Override
    public void onAdLoaded() {
    }

    @Override
    public void onAdFailedToLoad(LoadAdError loadAdError) {
        super.onAdFailedToLoad(loadAdError);
        Common.totalAdCountError++;
    }
}
