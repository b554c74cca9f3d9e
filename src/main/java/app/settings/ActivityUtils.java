/*
 * Builds the same empty AdRequest for every caller. buildConsentAdRequest does not read its flag,
 * so a null Boolean is accepted and consent changes nothing in the request.
 */
package app.settings;

import android.app.Activity;

import com.google.android.gms.ads.AdRequest;

/**
 * Builds the ad requests AdBannerLoader hands to AdView.loadAd. The ads service is a stand-in (see
 * README): its request carries no personalisation extras, so the consent request is the same
 * plain request whichever flag it is given.
 */
public class ActivityUtils {

    public AdRequest buildAdRequest(Activity activity) {
        return new AdRequest.Builder().build();
    }

    public AdRequest buildConsentAdRequest(Activity activity, Boolean consentGranted) {
        return buildAdRequest(activity);
    }
}
