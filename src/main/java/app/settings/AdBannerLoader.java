/*
 * Fills a given LinearLayout with a single adaptive banner ad. Each public method starts Mobile
 * Ads SDK initialization, clears the container, adds a fresh AdView with the unit id, and hands it
 * to loadAd. loadAd sizes the banner from the screen width through getAdSize. It then builds the
 * request through ActivityUtils, choosing the plain or the consent request by whether a consent
 * flag is given. The two public methods differ only in that flag: null for showBanner, false for
 * showNonPersonalizedBanner.
 */
package app.settings;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class AdBannerLoader {

    private AdSize getAdSize(Activity a) {

        Display display = a.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();

        display.getMetrics(outMetrics);
        float adWidthPixels =  outMetrics.widthPixels;
        float density = outMetrics.density;
        // AdSize expects the width in density-independent pixels; e.g. 1080 px at density 2.75
        // gives 392.7, truncated to 392 by the int cast.
        int adWidth = (int) (adWidthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerSize(a, adWidth);
    }

    private void loadAd(Activity a, AdView adView, Boolean consentGranted){
        ActivityUtils activityUtils = new ActivityUtils();
        // The size is set here, after the callers set the unit id and before loadAd, because the
        // AdView needs both before it can load.
        adView.setAdSize(getAdSize(a));
        if(consentGranted==null){
            adView.loadAd(activityUtils.buildAdRequest(a));
        }else {
            adView.loadAd(activityUtils.buildConsentAdRequest(a, consentGranted));
        }

    }

    public void showBanner( Activity activity, LinearLayout linearLayout) {

        MobileAds.initialize(activity, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        // Clearing first keeps a single banner in the container when a show method is called
        // again.
        linearLayout.removeAllViews();

        AdView adView = new AdView(activity);
        linearLayout.addView(adView);

        adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

        loadAd(activity, adView, null);

    }

    public void showNonPersonalizedBanner( Activity activity, LinearLayout linearLayout) {

        MobileAds.initialize(activity, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        linearLayout.removeAllViews();

        AdView adView = new AdView(activity);
        linearLayout.addView(adView);

        adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

        loadAd(activity, adView, false);
    }
}
