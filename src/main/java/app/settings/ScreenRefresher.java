/*
 * Invalidates the activity's decor view, so the whole window is drawn again on the next frame.
 */
package app.settings;

import android.app.Activity;

/**
 * Redraws an activity's window after its panels changed.
 */
public class ScreenRefresher {
    public void refresh(Activity activity) {
        activity.getWindow().getDecorView().invalidate();
    }
}
