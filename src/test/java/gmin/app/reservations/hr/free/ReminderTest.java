/*
 * Checks appointment reminders end to end: an appointment saved through the editor with its first
 * reminder set to fifteen minutes must schedule one alarm fifteen minutes before its start, firing
 * that alarm must post a notification, and editing or deleting the appointment must reschedule or
 * clear it. When exact alarms or notification permission are missing, saving must send the user to
 * the matching system settings and store nothing. Alarms and notifications are read from
 * Robolectric's AlarmManager and NotificationManager shadows. The day field is moved by the tests
 * and serves both as editor input and as the base of the expected trigger time.
 */
package gmin.app.reservations.hr.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.List;

import app.settings.DateFormatter;
import app.settings.PermissionHandler;
import app.settings.TimeRangeHelper;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest extends EditorBaseTest {
    /**
     * JUnit makes a new instance per test, so day starts at the current moment in every test.
     */
    final Calendar day = Calendar.getInstance();

    /**
     * The alarms the app has handed to AlarmManager so far.
     */
    List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    long at(Calendar date, int h, int m) {
        // Clones so date is not changed, then returns h:m:00.000 of that day in milliseconds in
        // the default time zone.
        Calendar c = (Calendar) date.clone();
        c.set(Calendar.HOUR_OF_DAY, h);
        c.set(Calendar.MINUTE, m);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** Ann Lee on day at 10:00 with reminder one 15 minutes before, saved through the notice the first save shows. */
    long saveWithFifteenMinuteReminder() {
        // Three days ahead, so 9:45 of that day always lies in the future.
        day.add(Calendar.DAY_OF_MONTH, 3);
        AddAppointmentActivity editor = newFromMain();
        typeClient(editor, "Ann Lee");
        pickDate(editor, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        pickTime(editor, R.id.btnTime, 10, 0);
        choose(editor, R.id.btnReminderOne, R.id.buttonShowLastTripInvoices15HOrShorter);
        // The chosen reminder shows the label for value 2, the value later found in the stored
        // row.
        assertEquals(TimeRangeHelper.getLabel(app, 2), ((TextView) editor.findViewById(R.id.txtReminderOne)).getText().toString());
        // The first apply only shows a notice and keeps the editor open; after it is confirmed,
        // the second apply saves and finishes.
        apply(editor);
        assertFalse(editor.isFinishing());
        confirmDialog();
        apply(editor);
        assertTrue(editor.isFinishing());
        backToMain(editor);
        return lastStoredId();
    }

    @Test
    public void aFifteenMinutesBeforeReminderSetsAnAlarmThen() {
        long id = saveWithFifteenMinuteReminder();
        assertEquals(2, col(id, R.string.appointment_notification));
        assertEquals(1, alarms().size());
        // 10:00 minus 15 minutes gives a trigger at 9:45 on the appointment's day.
        assertEquals(at(day, 9, 45), alarms().get(0).getTriggerAtMs());
    }

    @Test
    public void theFiredAlarmPostsANotificationNamingTheAppointment() throws Exception {
        saveWithFifteenMinuteReminder();
        // Sends the alarm's PendingIntent as the system would; idle lets the resulting work post
        // the notification.
        alarms().get(0).operation.send();
        idle();

        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals(ChannelSetup.CHANNEL_ID, posted.get(0).getChannelId());
        assertEquals("Ann Lee", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        String text = posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        assertTrue(text, text.contains(DateFormatter.formatTime(app, 10, 0)));
        assertTrue(text, text.contains(DateFormatter.formatDate(app, day)));
    }

    @Test
    public void movingOrDeletingTheAppointmentReplacesItsAlarm() {
        long id = saveWithFifteenMinuteReminder();
        gridButton(id).performLongClick();
        idle();
        // With the parked copy in place, the only alarm must still belong to the grid appointment.
        latestPopup().getContentView().findViewById(R.id.appt_put_back).performClick(); // a parked copy rings no alarm
        AddAppointmentActivity editor = editFromGrid(id);
        // The same appointment moved one day later must leave exactly one alarm, now at 9:45 on
        // the new day.
        day.add(Calendar.DAY_OF_MONTH, 1);
        pickDate(editor, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        apply(editor);
        backToMain(editor);
        assertEquals(1, alarms().size());
        assertEquals(at(day, 9, 45), alarms().get(0).getTriggerAtMs());

        editor = editFromGrid(id);
        // Deleting from the editor, once confirmed, must leave no alarm.
        editor.findViewById(R.id.btnChoice).performClick();
        confirmDialog();
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void withoutExactAlarmsTheSaveOpensTheirSettingsAndStoresNothing() {
        // Exact alarms are reported as not allowed, so the save must stop before storing.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        AddAppointmentActivity editor = newFromMain();
        typeClient(editor, "Ann Lee");
        choose(editor, R.id.btnReminderOne, R.id.buttonShowLastTripInvoices15HOrShorter);
        // The last stored id before saving; an unchanged id proves nothing was written.
        long before = lastStoredId();
        apply(editor);

        Intent settings = shadowOf(editor).getNextStartedActivity();
        assertEquals("android.settings.REQUEST_SCHEDULE_EXACT_ALARM", settings.getAction());
        assertEquals(before, lastStoredId());
        assertTrue(alarms().isEmpty());
        // Returning from the settings without granting must not open them again.
        editorController.pause().resume(); // back from the settings without granting
        assertNull(shadowOf(editor).getNextStartedActivity());
    }

    @Test
    public void aRefusedNotificationPermissionLeadsToTheNotificationSettings() {
        // With notification permission denied, saving first requests it with the app's
        // notification request code.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        AddAppointmentActivity editor = newFromMain();
        typeClient(editor, "Ann Lee");
        choose(editor, R.id.btnReminderOne, R.id.buttonShowLastTripInvoices15HOrShorter);
        long before = lastStoredId();
        apply(editor);

        assertEquals(PermissionHandler.REQUEST_NOTIFICATIONS, shadowOf(editor).getLastRequestedPermission().requestCode);
        // Answering the request with a denial must open the app's notification settings and still
        // store nothing.
        editor.onRequestPermissionsResult(PermissionHandler.REQUEST_NOTIFICATIONS, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(editor).getNextStartedActivity().getAction());
        assertEquals(before, lastStoredId());
    }
}
