/*
 * Stores one boolean flag under KEY_CONFIRMED; no method here ever clears it once it is set.
 */
package dialogs;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.activity.ComponentActivity;

/**
 * Remembers that the user has accepted the reminder notice once. The answer is kept in the app's
 * SharedPreferences (file = package name), so the notice is shown until it is accepted.
 */
public class ConfirmDialog {
    static final String KEY_CONFIRMED = "rncf";

    private static SharedPreferences prefs(ComponentActivity activity) {
        return activity.getSharedPreferences(activity.getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
    }

    public boolean isConfirmed(ComponentActivity activity) {
        // Returns false when the flag has never been written.
        return prefs(activity).getBoolean(KEY_CONFIRMED, false);
    }

    public void confirm(ComponentActivity activity) {
        // commit() writes synchronously, so the flag is on disk when this returns.
        prefs(activity).edit().putBoolean(KEY_CONFIRMED, true).commit();
    }
}
