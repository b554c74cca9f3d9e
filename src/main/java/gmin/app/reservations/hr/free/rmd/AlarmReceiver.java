/*
 * Reads the appointment whose id arrives in the "appointment_db_id" extra, but only while it is
 * still in the slot state, and turns its date, time and client into a reminder notification. The
 * cursor is read to the end and closed before the client lookup's result and the notification are
 * built. The notification id and the tap intent's request code are both the appointment id cast to
 * int, so a second alarm for the same appointment replaces its notification instead of adding one.
 * The sound starts even when the notification cannot be posted.
 */
package gmin.app.reservations.hr.free.rmd;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.Calendar;

import app.settings.DatabaseHelper;
import app.settings.DateFormatter;
import app.settings.EventLookup;
import gmin.app.reservations.hr.free.ChannelSetup;
import gmin.app.reservations.hr.free.CsAppMl21Activity;
import gmin.app.reservations.hr.free.R;

/**
 * Fired by the alarms that app.alarm.AlarmScheduler sets. Posts a notification on the reminder
 * channel naming the appointment (client, date and time); tapping it opens the calendar on that
 * day. Then it starts AlarmAudioService to ring until the calendar is opened.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra gives -1, which is then queried like any other id.
        long id = intent.getLongExtra("appointment_db_id", -1);
        String[] columns = {context.getString(R.string.appointment_year), context.getString(R.string.appointment_month_of_year), context.getString(R.string.appointment_day_of_month), context.getString(R.string.appointment_hour_of_day), context.getString(R.string.appointment_minute), context.getString(R.string.appointment_user_id)};
        DatabaseHelper db = new DatabaseHelper(context.getApplicationContext());
        Cursor cursor = db.getReadableDatabase().query(context.getString(R.string.appointments_table_name), columns, "_id = ? AND " + context.getString(R.string.appointment_state) + " = ?",
                new String[]{String.valueOf(id), "" + context.getResources().getInteger(R.integer.appointment_state_slot)}, null, null, null);
        // Gone, or parked since the alarm was set: nothing to remind of.
        if (!cursor.moveToFirst()) {
            cursor.close();
            return;
        }
        Calendar start = Calendar.getInstance();
        // Columns are read by their position in the columns array: 0 to 4 are the date and time
        // parts and 5 is the client id. The month goes straight into Calendar.set, so it is stored
        // 0-based (4 means May).
        start.set(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2), cursor.getInt(3), cursor.getInt(4), 0);
        // Read before the cursor is closed, because column 5 comes from it; a null result leaves
        // the title empty.
        ContentValues client = EventLookup.findUser(context.getApplicationContext(), cursor.getLong(5));
        cursor.close();
        String name = client == null ? "" : client.getAsString(context.getString(R.string.client_first_name)) + " " + client.getAsString(context.getString(R.string.client_last_name));

        // The extras y, m and d name the day the calendar opens on. NEW_TASK is needed because the
        // start comes from a receiver, not from an activity; CLEAR_TOP clears whatever sits above
        // an existing calendar screen in its task.
        Intent open = new Intent(context, CsAppMl21Activity.class);
        open.putExtra("y", start.get(Calendar.YEAR));
        open.putExtra("m", start.get(Calendar.MONTH));
        open.putExtra("d", start.get(Calendar.DAY_OF_MONTH));
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The request code is the appointment id, so each appointment keeps its own pending
        // intent; FLAG_UPDATE_CURRENT refreshes the day extras of an existing one.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, ChannelSetup.CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle(name.trim())
                .setContentText(DateFormatter.formatDate(context, start) + "  " + DateFormatter.formatTime(context, start.get(Calendar.HOUR_OF_DAY), start.get(Calendar.MINUTE)))
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, (int) id, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        try {
            // Without the notification permission, notify throws SecurityException; it is caught
            // so the sound below still starts.
            NotificationManagerCompat.from(context).notify((int) id, builder.build());
        } catch (SecurityException e) {
            // Notifications not permitted: the editor asks for the permission when a reminder is set.
        }
        AlarmAudioService.ring(context);
    }
}
