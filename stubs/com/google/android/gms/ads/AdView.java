// Stand-in for Google Mobile Ads' AdView: a plain stand-in, no ad is ever served (see README).
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** A blank banner: every load fails with no fill, reported on the main thread. */
public class AdView extends View {
    private AdListener listener;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /** Reports the failure to the listener set when the report runs, so one set just after loadAd hears it. */
    public void loadAd(AdRequest request) {
        LoadAdError.reportNoFill(() -> listener);
    }

    /** No ad is shown, so wrap_content gives an empty banner (a plain View would take all the room it is offered). */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(0, widthMeasureSpec), resolveSize(0, heightMeasureSpec));
    }
}
