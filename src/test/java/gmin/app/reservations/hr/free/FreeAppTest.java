/*
 * Tests the app's screen-level behavior without the editor fixture, using only the application
 * context and a fresh activity per test. It covers the banner on four screens, the back key while
 * a sync runs and when the calendar was opened for a date, and the rating prompt on exit. It also
 * covers the day widget refreshed on pause and old appointments removed when the calendar closes.
 * The helpers store and look up appointments through a DatabaseHelper that they open and close on
 * every call, so no connection is kept between steps.
 */
package gmin.app.reservations.hr.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;

import app.settings.AppointmentStore;
import app.settings.DatabaseHelper;
import app.settings.NotificationGate;
import app.settings.SettingsStore;
import app.settings.SyncTask;
import gmin.app.reservations.hr.free.wdg.DayWidgetProvider;

@RunWith(RobolectricTestRunner.class)
public class FreeAppTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Only the banner view and its direct parent are checked. A null child fails the instanceof
     * check, so a missing banner gives false instead of throwing.
     */
    private static boolean bannerShown(View v) {
        return v instanceof AdView && v.getVisibility() == View.VISIBLE && ((View) v.getParent()).getVisibility() == View.VISIBLE;
    }

    /**
     * Stores a 30-minute appointment from hour:00 to hour:30 with the caption as its description,
     * with no client or servant. It goes through AppointmentStore, not a raw insert.
     */
    private long insertAppointment(Calendar day, int hour, String caption) {
        ContentValues v = new ContentValues();
        v.put(ctx.getString(R.string.appointment_year), day.get(Calendar.YEAR));
        v.put(ctx.getString(R.string.appointment_month_of_year), day.get(Calendar.MONTH));
        v.put(ctx.getString(R.string.appointment_day_of_month), day.get(Calendar.DATE));
        v.put(ctx.getString(R.string.appointment_hour_of_day), hour);
        v.put(ctx.getString(R.string.appointment_minute), 0);
        v.put(ctx.getString(R.string.appointment_end_hour), hour);
        v.put(ctx.getString(R.string.appointment_end_minute), 30);
        v.put(ctx.getString(R.string.appointment_description), caption);
        DatabaseHelper db = new DatabaseHelper(ctx);
        long id = AppointmentStore.insert(ctx, db, v);
        db.close();
        return id;
    }

    private boolean exists(long id) {
        DatabaseHelper db = new DatabaseHelper(ctx);
        Cursor c = db.getReadableDatabase().query(ctx.getString(R.string.appointments_table_name), null, "_id = ?", new String[] {"" + id}, null, null, null);
        // The query selects by _id, so a count of exactly 1 means the row is still there.
        boolean found = c.getCount() == 1;
        c.close();
        db.close();
        return found;
    }

    private static void back(Activity a) {
        // Only the key-down event is sent, straight to onKeyDown; no key-up follows.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /** The free app shows the stand-in banner on the main screen, the editor and both searches. */
    @Test
    public void bannerOnMainEditorAndSearches() {
        Activity main = Robolectric.buildActivity(CsAppMl21Activity.class).setup().get();
        assertTrue(bannerShown(((ViewGroup) main.findViewById(R.id.banner_container)).getChildAt(0)));

        Activity editor = Robolectric.buildActivity(AddAppointmentActivity.class).setup().get();
        assertTrue(bannerShown(((ViewGroup) editor.findViewById(R.id.ad_container)).getChildAt(0)));

        Activity search = Robolectric.buildActivity(SearchReservationActivity.class).setup().get();
        assertTrue(bannerShown(search.findViewById(R.id.adView)));

        Activity searchService = Robolectric.buildActivity(SearchServiceReservationActivity.class).setup().get();
        assertTrue(bannerShown(searchService.findViewById(R.id.adView)));
    }

    /** Back shows the exit overlay; it is held while the sync task runs and closes the app after. */
    @Test
    public void backLeavesOnceTheSyncHasRun() {
        CsAppMl21Activity a = Robolectric.buildActivity(CsAppMl21Activity.class).setup().get();
        // The test replaces mSyncTask with its own task that reports to the activity's handler.
        // Until the main looper runs, the task's posted work has not run, so the first back press
        // only shows the overlay.
        a.mSyncTask = new SyncTask(a, a.mHandler);
        a.mSyncTask.execute();

        back(a);
        assertFalse(a.isFinishing());
        assertEquals(View.VISIBLE, a.findViewById(R.id.overlay).getVisibility());

        ShadowLooper.idleMainLooper();
        // Once the looper has run, a second back press closes the activity. No screen is started,
        // because ntbcp is not set in this test.
        back(a);
        assertTrue(a.isFinishing());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    /** Opened by another screen for a date, back hands RESULT_CANCELED to it and closes. */
    @Test
    public void backWithDateCancels() {
        // The date extras are year 2026, month 0 as in Calendar, and day 5. A calendar opened this
        // way answers back with RESULT_CANCELED instead of running the exit steps.
        Intent intent = new Intent(ctx, CsAppMl21Activity.class).putExtra("y", 2026).putExtra("m", 0).putExtra("d", 5);
        CsAppMl21Activity a = Robolectric.buildActivity(CsAppMl21Activity.class, intent).setup().get();
        back(a);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    }

    /** The rating prompt opens on exit only while the gate is open and ntbcp is set. */
    @Test
    public void ratingPromptOnExitFollowsItsGates() {
        // The flag is written with commit, which stores it before the activity below is created
        // and reads it.
        ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE).edit().putBoolean("ntbcp", true).commit();
        CsAppMl21Activity a = Robolectric.buildActivity(CsAppMl21Activity.class).setup().get();
        back(a);
        Intent rate = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // The prompt is a view intent whose data names this app's own package.
        assertEquals("market://details?id=" + ctx.getPackageName(), rate.getDataString());

        CsAppMl21Activity b = Robolectric.buildActivity(CsAppMl21Activity.class).setup().get();
        // This call closes the gate, so b finishes without starting the prompt even though ntbcp
        // is still set.
        NotificationGate.setEnabled(b, null, 0);
        back(b);
        assertTrue(b.isFinishing());
        assertNull(shadowOf(b).getNextStartedActivity());
    }

    /** When the main screen pauses, the widget lists today's appointments (the caption, by start). */
    @Test
    public void pauseUpdatesTheWidget() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(ctx));
        // The widget exists before the calendar is built. The appointments are inserted after it,
        // so only the pause can bring them into the widget.
        int widgetId = widgets.createWidget(DayWidgetProvider.class, R.layout.widget_day);
        ActivityController<CsAppMl21Activity> main = Robolectric.buildActivity(CsAppMl21Activity.class).setup();
        Calendar today = Calendar.getInstance();
        insertAppointment(today, 14, "Colour");
        insertAppointment(today, 9, "Haircut");
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        insertAppointment(tomorrow, 11, "Tomorrow");

        main.pause();

        TextView list = widgets.getViewFor(widgetId).findViewById(R.id.widget_day_list);
        // Only today's rows appear, sorted by start: Haircut at 09:00 comes before Colour at 14:00
        // even though Colour was inserted first. Each line reads start-end and then the caption,
        // and tomorrow's row is left out.
        assertEquals("09:00-09:30 Haircut\n14:00-14:30 Colour", list.getText().toString());
    }

    /** With retention WEEK, closing the main screen removes an appointment two weeks old. */
    @Test
    public void closeRemovesAppointmentsOlderThanTheRetention() {
        ActivityController<CsAppMl21Activity> main = Robolectric.buildActivity(CsAppMl21Activity.class).setup();
        // With retention WEEK, a row 14 days old falls outside the period and one 3 days old
        // stays. The check runs only after the calendar has gone through pause, stop and destroy.
        SettingsStore.updateSetting(ctx, ctx.getString(R.string.setting_retention_period), "WEEK");
        Calendar old = Calendar.getInstance();
        old.add(Calendar.DATE, -14);
        long oldId = insertAppointment(old, 10, "old");
        Calendar recent = Calendar.getInstance();
        recent.add(Calendar.DATE, -3);
        long recentId = insertAppointment(recent, 10, "recent");

        main.pause().stop().destroy();

        assertFalse(exists(oldId));
        assertTrue(exists(recentId));
    }
}
