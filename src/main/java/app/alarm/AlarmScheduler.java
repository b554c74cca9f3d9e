/*
 * Rebuilds every reminder alarm from the appointments table in one pass. schedule reads the
 * request codes it saved last time from the package-named SharedPreferences and cancels each one.
 * It then walks the grid appointments, sets one PendingIntent alarm per reminder still to come,
 * and saves the new code set over the old one. pendingIntent builds the same broadcast Intent for
 * setting and for cancelling, so only the request code has to be remembered between calls.
 */
package app.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import app.settings.DatabaseHelper;
import app.settings.TimeRangeHelper;
import gmin.app.reservations.hr.free.R;
import gmin.app.reservations.hr.free.rmd.AlarmReceiver;

/**
 * Sets one alarm for each reminder (appointment_notification and
 * appointment_notification_option_two) of the stored appointments that is still to come, at
 * TimeRangeHelper.computeStartMillis(type, start). The alarms set by the previous call are
 * cancelled first, so every change that calls schedule replaces them. Row 0 is the editor's
 * scratch row and is skipped, as are the parked appointments, which are not in the calendar.
 */
public class AlarmScheduler {
    /** SharedPreferences (file = package name) key of the request codes of the alarms now set. */
    static final String KEY_ALARM_CODES = "alarm_codes";

    /**
     * Reads the table as it is at call time, so it must run after an appointment change has been
     * written.
     */
    public void schedule(Context context, DatabaseHelper db) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        for (String code : prefs.getStringSet(KEY_ALARM_CODES, new HashSet<String>())) {
            // Cancelling matches on request code and the Intent's target, not its extras, so the
            // -1 id here still finds the alarm that was set with the real appointment id.
            alarmManager.cancel(pendingIntent(context, Integer.parseInt(code), -1));
        }
        Set<String> codes = new HashSet<>();
        // The column order fixes the cursor indexes below: 0 is the id, 1 to 5 are the start from
        // year to minute, and 6 and 7 are the two reminder types.
        String[] columns = {"_id", context.getString(R.string.appointment_year), context.getString(R.string.appointment_month_of_year), context.getString(R.string.appointment_day_of_month), context.getString(R.string.appointment_hour_of_day), context.getString(R.string.appointment_minute), context.getString(R.string.appointment_notification), context.getString(R.string.appointment_notification_option_two)};
        // Read once, so every reminder in this pass is compared against the same instant.
        long now = System.currentTimeMillis();
        Cursor cursor = db.getReadableDatabase().query(context.getString(R.string.appointments_table_name), columns, "_id > 0 AND " + context.getString(R.string.appointment_state) + " = ?",
                new String[] {"" + context.getResources().getInteger(R.integer.appointment_state_slot)}, null, null, null);
        while (cursor.moveToNext()) {
            Calendar start = Calendar.getInstance();
            // Month is 0-based in both the table and Calendar, so it is passed as stored; seconds
            // are zeroed here and milliseconds on the next line, so getTimeInMillis lands on the
            // whole minute.
            start.set(cursor.getInt(1), cursor.getInt(2), cursor.getInt(3), cursor.getInt(4), cursor.getInt(5), 0);
            start.set(Calendar.MILLISECOND, 0);
            // Reminder one is slot 0, reminder two slot 1; -1 or an empty column means none.
            for (int slot = 0; slot < 2; slot++) {
                if (cursor.isNull(6 + slot) || cursor.getInt(6 + slot) == -1) continue;
                long at = TimeRangeHelper.computeStartMillis(cursor.getInt(6 + slot), start.getTimeInMillis());
                // A reminder whose time has already passed gets no alarm, and its code is not
                // saved.
                if (at <= now) continue;
                // Two codes per appointment keep both reminders apart: id 7 gives 14 for reminder
                // one and 15 for reminder two.
                int code = (int) (cursor.getLong(0) * 2 + slot);
                PendingIntent operation = pendingIntent(context, code, cursor.getLong(0));
                // Below API 23 setExact fires exactly. From API 23 the AllowWhileIdle variants let
                // the alarm fire in Doze, exactly only when ExactAlarmHelper allows it, and
                // otherwise at a time the system may delay.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, at, operation);
                } else if (ExactAlarmHelper.alarmProgramatically(context)) {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, operation);
                } else {
                    alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, operation);
                }
                codes.add(String.valueOf(code));
            }
        }
        cursor.close();
        // commit writes synchronously, so the set is stored before schedule returns; when nothing
        // is due, the empty set clears the old codes.
        prefs.edit().putStringSet(KEY_ALARM_CODES, codes).commit();
    }

    private static PendingIntent pendingIntent(Context context, int code, long appointmentId) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra("appointment_db_id", appointmentId);
        // FLAG_UPDATE_CURRENT replaces the extra of an existing PendingIntent with the same code,
        // and FLAG_IMMUTABLE is required from API 31.
        return PendingIntent.getBroadcast(context, code, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
