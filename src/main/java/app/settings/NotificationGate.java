/*
 * Holds an on/off flag in the app's private preferences; notifyChanged calls WidgetService.update
 * only while the flag is on. prepare writes 0 and start writes 1, while setEnabled writes any
 * value. isEnabled reads any non-zero value as on. notifyCreated behaves exactly like
 * notifyChanged.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;

import gmin.app.reservations.hr.free.wdg.WidgetService;

/**
 * The gate for the app's own notices: the rating prompt on exit and the change notice to the
 * home-screen widget. It is opened when the database is first set up (prepare, start) and closed
 * while the editor writes its scratch row (setEnabled(.., 0) before the write, (.., 1) after).
 * Its state lives in the app's preferences (file = package name). While it is open, a new or
 * changed appointment brings the widget up to date.
 */
public final class NotificationGate {

    /**
     * The preferences key under which the flag is stored as an int.
     */
    static final String KEY_OPEN = "notification_gate";

    private NotificationGate() {
    }

    private static SharedPreferences prefs(Context context) {
        // The file is named after the package and opened in private mode, so every call with any
        // context of the app reads the same flag.
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    /** Sets the gate up closed; start opens it. Before either runs, the gate counts as open. */
    public static void prepare(Context context) {
        // apply writes to disk in the background, but a read through the same preferences straight
        // afterwards already sees the new value.
        prefs(context).edit().putInt(KEY_OPEN, 0).apply();
    }

    public static void start(Context context) {
        prefs(context).edit().putInt(KEY_OPEN, 1).apply();
    }

    public static boolean isEnabled(Context context, DatabaseHelper db) {
        // The default of 1 is why an unset flag counts as on.
        return prefs(context).getInt(KEY_OPEN, 1) != 0;
    }

    /** 0 closes the gate, any other value opens it again. */
    public static void setEnabled(Context context, DatabaseHelper db, int open) {
        prefs(context).edit().putInt(KEY_OPEN, open).apply();
    }

    public static void notifyCreated(Context context, DatabaseHelper db) {
        notifyChanged(context, db);
    }

    public static void notifyChanged(Context context, DatabaseHelper db) {
        if (isEnabled(context, db)) {
            WidgetService.update(context.getApplicationContext());
        }
    }
}
