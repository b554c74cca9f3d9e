/*
 * Static helpers with no shared state. AlarmScheduler asks alarmProgramatically whether to set
 * exact alarms, alarmSettings sends the user to the grant screen, and hasItems checks the items
 * table.
 */
package app.alarm;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import androidx.activity.ComponentActivity;

import app.settings.DatabaseHelper;
import gmin.app.reservations.hr.free.R;

/**
 * Exact alarms: the check and the system screen that grants them (API 31 and above), as
 * AddAppointmentActivity.handleReminderPermission does inline; and whether the items list that
 * reminder two works from holds anything.
 */
public class ExactAlarmHelper {

    /** True when exact alarms may be set: always below API 31, else when the user granted them. */
    public static boolean alarmProgramatically(Context context) {
        // Below API 31 there is no grant to check, so true is returned without asking the
        // AlarmManager.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ((AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE)).canScheduleExactAlarms();
    }

    /** Opens the system screen where the user grants exact alarms to this package. */
    public static void alarmSettings(ComponentActivity activity) {
        // Earlier API levels have no such screen, so nothing is started.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return;
        Intent it = new Intent("android.settings.REQUEST_SCHEDULE_EXACT_ALARM");
        // The package URI opens the screen for this app itself rather than a list of apps.
        it.setData(Uri.parse("package:" + activity.getPackageName()));
        activity.startActivity(it);
    }

    /** True when the items table holds at least one row; a missing table counts as empty. */
    public static boolean hasItems(ComponentActivity activity) {
        DatabaseHelper db = new DatabaseHelper(activity.getApplicationContext());
        // The limit of "1" reads at most one row, and try-with-resources closes the cursor on
        // every path; any exception, such as one for a missing table, lands in the catch below.
        try (Cursor cursor = db.getReadableDatabase().query(activity.getString(R.string.items_table), new String[]{"_id"}, null, null, null, null, null, "1")) {
            return cursor.moveToFirst();
        } catch (Exception e) {
            return false;
        }
    }
}
