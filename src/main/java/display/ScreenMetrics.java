/*
 * Reads the current display width in pixels from the activity's resources.
 */
package display;

import android.app.Activity;

public abstract class ScreenMetrics {
    /** Width of the activity's screen in pixels. */
    public static int getScreenWidth(Activity activity) {
        return activity.getResources().getDisplayMetrics().widthPixels;
    }
}
