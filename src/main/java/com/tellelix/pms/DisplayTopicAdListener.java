/*
 * Tracks ad results in Common for DisplayTopic: a loaded ad raises adCount and clears both error
 * counters, while each failure raises totalAdCountError and, past four, calls the activity's
 * checkAdBlocker.
 */
package com.tellelix.pms;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;

class DisplayTopicAdListener extends AdListener {

    final DisplayTopic activity;

    DisplayTopicAdListener(DisplayTopic activity) {
        this.activity = activity;
    }

    @Override
    public void onAdLoaded() {
        Common.adCount++;
        Common.totalNetworkError = 0;
        Common.totalAdCountError = 0;
    }

    @Override
    public void onAdFailedToLoad(LoadAdError adError) {
        super.onAdFailedToLoad(adError);
        Common.totalAdCountError++;
        // Counting from zero, the fifth failure in a row triggers the check, and so does every
        // later failure until an ad loads.
        if(Common.totalAdCountError>4){
            activity.checkAdBlocker();
        }
    }

}
