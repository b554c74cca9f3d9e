/*
 * Opens the app's store page through an ACTION_VIEW Intent, trying the market scheme first and the
 * store's web page second.
 */
package app.rating;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

/**
 * Asks the user to rate the app by opening its page in the app store. The main screen calls it
 * on exit, so an activity is started rather than a dialog, which would close with the screen.
 */
public class RatingPrompt {

    public void show(Activity activity) {
        String pkg = activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
        } catch (ActivityNotFoundException e) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)));
            } catch (ActivityNotFoundException ignored) {
            }
        }
    }
}
