// Stand-in for Google Mobile Ads' LoadAdError: a plain stand-in, no ad is ever served (see README).
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.function.Supplier;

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

    /** Posts a no-fill failure to the main thread, for the listener that is set when it runs. */
    static void reportNoFill(Supplier<AdListener> listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener.get() != null) {
                listener.get().onAdFailedToLoad(new LoadAdError(NO_FILL));
            }
        });
    }
}
