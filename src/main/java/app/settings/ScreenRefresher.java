package app.settings;

import android.app.Activity;

import androidx.activity.ComponentActivity;

/**
 * Redraws an activity's window after its panels changed.
 */
public class ScreenRefresher {
    public void attach(ComponentActivity activity) {
        refresh(activity);
    }

    public void refresh(Activity activity) {
        activity.getWindow().getDecorView().invalidate();
    }
}
