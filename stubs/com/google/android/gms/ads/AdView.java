// Stand-in for the Google Mobile Ads SDK banner view (com.google.android.gms.ads.AdView): no ad
// service is reached; the banner is a plain view showing "Ad". Members under the names the app calls.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class AdView extends TextView {
    private String adUnitId;

    public AdView(Context context) {
        this(context, null);
    }

    /** Inflated from the search layouts. */
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(Color.BLACK);
        setBackgroundColor(Color.LTGRAY);
    }

    public void setAdSize(AdSize size) {
        float density = getResources().getDisplayMetrics().density;
        setMinWidth(Math.round(size.getWidth() * density));
        setMinHeight(Math.round(size.getHeight() * density));
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** The stand-in banner shows itself. */
    public void loadAd(AdRequest request) {
        setVisibility(View.VISIBLE);
    }

    public void destroy() {
        setVisibility(View.GONE);
    }

    public void pause() {
    }

    public void resume() {
    }
}
