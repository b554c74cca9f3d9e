package gmin.app.reservations.hr.free;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import app.settings.DatabaseHelper;
import gmin.app.lib.modcsappcommon.ActHtmlViewerCL;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

/** Steps shared by the search, report and to-do tests: the main screen, its menus, rows as the editors write them. */
public abstract class SearchBaseTest {
    final Application app = RuntimeEnvironment.getApplication();
    DatabaseHelper helper;
    CsAppMl21Activity cs;
    Intent started;

    @Before
    public void startMainScreen() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the search tasks run at once
        cs = Robolectric.buildActivity(CsAppMl21Activity.class).setup().get();
        idle();
        helper = new DatabaseHelper(app);
    }

    String s(int id) { return app.getString(id); }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static Calendar day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, offset);
        return c;
    }

    long insert(int table, Object... pairs) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) v.put(s((Integer) pairs[i]), String.valueOf(pairs[i + 1]));
        return helper.getWritableDatabase().insert(s(table), null, v);
    }

    long client(String first, String last) {
        return insert(R.string.clients_table_name, R.string.client_first_name, first, R.string.client_last_name, last);
    }

    long appt(Calendar c, int h, long client, long servant, String title, String notes) {
        return insert(R.string.appointments_table_name, R.string.appointment_year, c.get(Calendar.YEAR),
                R.string.appointment_month_of_year, c.get(Calendar.MONTH), R.string.appointment_day_of_month, c.get(Calendar.DATE),
                R.string.appointment_hour_of_day, h, R.string.appointment_minute, 0, R.string.appointment_end_hour, h + 1,
                R.string.appointment_end_minute, 0, R.string.appointment_duration_minutes, 60, R.string.appointment_user_id, client,
                R.string.appointment_servant_id, servant, R.string.appointment_description, title, R.string.appointment_notes, notes);
    }

    /** Posts a menu entry as its button does and builds the screen the main screen started. */
    @SuppressWarnings("unchecked")
    <T extends Activity> T open(Handler.Callback menu, int entry) throws Exception {
        Message m = new Message();
        m.arg1 = entry;
        menu.handleMessage(m);
        started = shadowOf(cs).getNextStartedActivity();
        return Robolectric.buildActivity((Class<T>) Class.forName(started.getComponent().getClassName()), started).setup().get();
    }

    /** The picked search row goes back to the main screen. */
    void returnResult(Activity search) {
        shadowOf(cs).receiveResult(started, Activity.RESULT_OK, shadowOf(search).getResultIntent());
    }

    View popup() {
        return shadowOf(app).getLatestPopupWindow().getContentView();
    }

    /** The report last exported: checks that it opens in the viewer, returns its text. */
    String viewedReport() throws Exception {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ActHtmlViewerCL.class.getName(), intent.getComponent().getClassName());
        ActHtmlViewerCL viewer = Robolectric.buildActivity(ActHtmlViewerCL.class, intent).setup().get();
        WebView web = (WebView) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(intent.getStringExtra("fp"), shadowOf(web).getLastLoadedUrl());
        return new String(Files.readAllBytes(new File(Uri.parse(intent.getStringExtra("fp")).getPath()).toPath()), "UTF-8");
    }
}
