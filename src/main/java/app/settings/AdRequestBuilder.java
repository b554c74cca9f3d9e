/*
 * Delegates to a new ActivityUtils on each call, so both search screens get exactly the request
 * AdBannerLoader gets.
 */
package app.settings;

import android.app.Activity;

import com.google.android.gms.ads.AdRequest;

/** The ad request of the two search screens: the same request as AdBannerLoader's. */
public class AdRequestBuilder {

    public AdRequest build(Activity activity) {
        return new ActivityUtils().buildAdRequest(activity);
    }
}
