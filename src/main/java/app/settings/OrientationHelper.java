/*
 * Locks an activity to the orientation it shows right now, and unlocks it again.
 * setOrientationFromRotation infers whether the device's natural orientation is landscape from the
 * configuration orientation paired with the display rotation. It then maps the rotation to the
 * matching fixed orientation. unlockOrientation hands the choice back to the system. Both methods
 * swallow any exception.
 */
package app.settings;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.Surface;
import android.view.WindowManager;

/**
 * Låser aktivitetens orientering til den gjeldende skjermrotasjonen.
 */

public abstract class OrientationHelper {


    public static void setOrientationFromRotation(Activity activity){

        try {
            WindowManager wm =
                    (WindowManager) activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            Configuration config = activity.getResources().getConfiguration();
            // The rotation is measured from the device's natural orientation, which is why the
            // pair with config.orientation is needed.
            int rotation = wm.getDefaultDisplay().getRotation();

            // Enheter med landskap som naturlig orientering
            if (((config.orientation == Configuration.ORIENTATION_LANDSCAPE)
                    && (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180))

                    ||
                    ((config.orientation == Configuration.ORIENTATION_PORTRAIT)
                            && (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270))) {

                if (rotation == Surface.ROTATION_0) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

                } else if (rotation == Surface.ROTATION_90) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);

                } else if (rotation == Surface.ROTATION_180) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);

                } else if (rotation == Surface.ROTATION_270) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            } else {
                // Also reached for any other orientation value, such as undefined, which is then
                // treated as portrait-natural.
                if (rotation == Surface.ROTATION_0) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                } else if (rotation == Surface.ROTATION_90) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

                } else if (rotation == Surface.ROTATION_180) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);

                } else if (rotation == Surface.ROTATION_270) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                }
            }
        } catch (Exception ignored) {}
    }

    public static void unlockOrientation (Activity  activity){
        try {
            // UNSPECIFIED lets the system choose the orientation again.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } catch (Exception e) {
        }
    }
}
