/*
 * Tests the activities reached from the calendar's main menu: settings (shown days, theme, guide,
 * opening days and hours, volume), groups, mass message, and a customer's timeline. The calendar
 * activity, database, application and helpers come from EditorBaseTest. Robolectric only records
 * the intents an activity starts, so fromMenu and the tests build each target activity from the
 * recorded intent. Answering text dialogs and running the SMS service reuse ContactTest's static
 * helpers. Rows are inserted into the database directly, and the calendar is paused and resumed
 * when it must reload them.
 */
package gmin.app.reservations.hr.free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.viewpager2.widget.ViewPager2;

import app.settings.DateFormatter;
import app.settings.ExceptionLoader;
import app.settings.SettingsStore;
import app.settings.ViewStyler;
import com.google.android.material.tabs.TabLayout;
import gmin.app.reservations.hr.free.shape.DayLinearLayout;
import gmin.app.reservations.hr.free.timeline.ActTimeLine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

/** Settings (theme, guide), groups, mass message and a customer's timeline, from the main menus. */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest extends EditorBaseTest {

    <T extends Activity> T fromMenu(int entry, Class<T> cls) {
        // Opens the main menu popup, clicks the requested entry, and idles after each click so the
        // popup and the start request are processed before they are read.
        main.findViewById(R.id.menu_button).performClick();
        idle();
        latestPopup().getContentView().findViewById(entry).performClick();
        idle();
        Intent asked = shadowOf(main).getNextStartedActivity();
        assertEquals(cls.getName(), asked.getComponent().getClassName());
        // The request is stored so a test can later hand its result back to the calendar through
        // receiveResult.
        editorRequest = asked;
        return Robolectric.buildActivity(cls, asked).setup().get();
    }

    /**
     * The settings, groups, mass message and timeline screens all show their rows in a list with
     * this same id.
     */
    static ListView list(Activity a) { return a.findViewById(R.id.misc_list); }

    static String item(Activity a, int i) { return list(a).getAdapter().getItem(i).toString(); }

    /** Taps the settings entry with this label, and answers its text dialog when there is one. */
    void entry(AppConfigActivity config, int label, String answer) {
        // Matches by prefix, so an item that shows more text after its label still matches; every
        // matching item is clicked.
        for (int i = 0; i < list(config).getCount(); i++) {
            if (item(config, i).startsWith(s(label))) shadowOf(list(config)).performItemClick(i);
        }
        idle();
        // A null answer leaves whatever the click opened (a choice dialog, a popup or an activity)
        // for the test to handle.
        if (answer != null) ContactTest.answerInput(answer);
    }

    /**
     * Returns the new row id. The last name is always the same, which the expected list and
     * message texts rely on.
     */
    long client(String first, String mobile) {
        ContentValues v = new ContentValues();
        v.put(s(R.string.client_first_name), first);
        v.put(s(R.string.client_last_name), "Doe");
        v.put(s(R.string.client_cell_number), mobile);
        return db.getWritableDatabase().insert(s(R.string.clients_table_name), null, v);
    }

    @Test
    public void shownDaysAndThemeChangedInTheSettingsShowOnTheMainScreen() {
        AppConfigActivity config = fromMenu(R.id.menu_settings, AppConfigActivity.class);
        entry(config, R.string.misc_cfg_view_days, "5");
        entry(config, R.string.misc_cfg_theme, null);
        // Picks the fifth theme in the list, and the stored theme id follows the item's position,
        // here 4.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        assertEquals(4, ViewStyler.getThemeId(app));

        mainController.pause().stop().restart(); // the calendar comes back, then gets the result: it restarts once
        // Returning from settings, even cancelled, makes the calendar finish and start itself
        // again.
        shadowOf(main).receiveResult(editorRequest, Activity.RESULT_CANCELED, null);
        assertTrue(main.isFinishing());
        CsAppMl21Activity restarted = Robolectric.buildActivity(CsAppMl21Activity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // No second start is queued, so the restart happens only once.
        assertNull(shadowOf(main).getNextStartedActivity());
        idle();
        ViewGroup days = restarted.findViewById(R.id.daysRow);
        int columns = 0;
        // Counts only day columns, because the row can also hold other views.
        for (int i = 0; i < days.getChildCount(); i++) if (days.getChildAt(i) instanceof DayLinearLayout) columns++;
        assertEquals(5, columns);
        // The restarted activity applies the resource at the chosen index of ViewStyler.THEMES.
        assertEquals(ViewStyler.THEMES[4], (int) shadowOf(restarted).callGetThemeResId());
    }

    @Test
    public void guideShowsSevenTitledPagesAndReturnsTheChosenOne() {
        AppConfigActivity config = fromMenu(R.id.menu_settings, AppConfigActivity.class);
        entry(config, R.string.misc_cfg_guide, null);
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, shadowOf(config).getNextStartedActivity()).setup().get();
        idle();
        TabLayout tabs = guide.findViewById(R.id.tab_layout);
        assertEquals(7, tabs.getTabCount());
        assertEquals(s(R.string.guide_remote_control), tabs.getTabAt(2).getText().toString());
        ((ViewPager2) guide.findViewById(R.id.pager)).setCurrentItem(3, false);
        guide.findViewById(R.id.done).performClick();
        // The -9 default makes a missing "idx" extra fail the check instead of passing by chance.
        assertEquals(3, shadowOf(guide).getResultIntent().getIntExtra("idx", -9));
        assertEquals(3, ViewStyler.getSavedIndex(app));
        assertTrue(guide.isFinishing());
    }

    @Test
    public void openDaysAndHoursReachTheOpeningTableAndBadNumbersAreRefused() {
        AppConfigActivity config = fromMenu(R.id.menu_settings, AppConfigActivity.class);
        entry(config, R.string.misc_cfg_days, "1,2,3,4,5");
        entry(config, R.string.misc_cfg_open, "8:30");
        // The answers land in the opening table: Monday becomes active and "8:30" is split into an
        // hour column of 8 and a minute column of 30, while Saturday stays inactive.
        ContentValues monday = ExceptionLoader.loadException(Calendar.MONDAY, app, db);
        assertEquals(1, (int) monday.getAsInteger(s(R.string.active_day)));
        assertEquals(8, (int) monday.getAsInteger(s(R.string.day_starttime)));
        assertEquals(30, (int) monday.getAsInteger(s(R.string.day_starttime_minute)));
        assertEquals(0, (int) ExceptionLoader.loadException(Calendar.SATURDAY, app, db).getAsInteger(s(R.string.active_day)));
        // A non-number, 40 and 0 are each refused for the shown-days setting, so the stored value
        // stays "7" after every attempt.
        for (String bad : new String[] {"abc", "40", "0"}) {
            entry(config, R.string.misc_cfg_view_days, bad);
            assertEquals("7", SettingsStore.getSettingValue(app, s(R.string.preferenceKeyDaysList)));
        }
    }

    @Test
    public void groupsListTheirCustomers() {
        ContentValues group = new ContentValues();
        group.put(s(R.string.automatic_group_name), "Regulars");
        long id = db.getWritableDatabase().insert(s(R.string.automatic_group_table), null, group);
        ContentValues member = new ContentValues();
        member.put(s(R.string.group_id), id);
        member.put(s(R.string.group_contact_id), client("Cy", ""));
        db.getWritableDatabase().insert(s(R.string.groups_table), null, member);
        ActGroupMenuItems groups = fromMenu(R.id.menu_groups, ActGroupMenuItems.class);
        // The list shows one row for the group and one row for its member, which reads last name
        // first and is trimmed of its padding.
        assertEquals(2, list(groups).getCount());
        assertEquals("Regulars", item(groups, 0));
        assertEquals("Doe Cy", item(groups, 1).trim());
    }

    @Test
    public void massMessageToTwoCustomersReachesTheSmsService() {
        client("Cy", "5550123");
        client("Dee", "5550124");
        MassMessageActivity2 mass = fromMenu(R.id.menu_mass_message, MassMessageActivity2.class);
        // The mass message screen is opened as a pick request.
        assertEquals(Intent.ACTION_PICK, editorRequest.getAction());
        assertEquals(2, list(mass).getCount());
        list(mass).setItemChecked(0, true);
        list(mass).setItemChecked(1, true);
        mass.findViewById(R.id.misc_action).performClick();
        idle();
        ContactTest.answerInput("Closed on Monday");
        Intent service = ContactTest.smsService();
        // The service receives the checked numbers in list order in "tn", and in "ts" one copy of
        // the typed text for each of them.
        assertEquals(Arrays.asList("5550123", "5550124"), service.getSerializableExtra("tn"));
        assertEquals(Collections.nCopies(2, "Closed on Monday"), service.getSerializableExtra("ts"));
        // runSmsService reports only the last message sent, which goes to the second number.
        assertEquals("5550124", ContactTest.runSmsService(service).getDestinationAddress());
        assertTrue(mass.isFinishing());
    }

    @Test
    public void timelineListsTheCustomersAppointmentsInTimeOrder() {
        long cy = client("Cy", "5550123");
        // The third argument is the hour. The 15:00 appointment is expected first and the 9:00 one
        // second, so the timeline order follows the second argument before the hour.
        long later = appt(cy, 2, 9), first = appt(cy, 0, 15);
        // This appointment is not among the two rows the timeline shows.
        appt(1, 0, 10);
        // Pausing and resuming makes the calendar reload, so the appointments inserted above get
        // grid buttons.
        mainController.pause().resume();
        idle();
        gridButton(first).performLongClick();
        idle();
        latestPopup().getContentView().findViewById(R.id.appt_timeline).performClick();
        ActTimeLine timeline = Robolectric.buildActivity(ActTimeLine.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(2, list(timeline).getCount());
        assertTrue(item(timeline, 0).contains(DateFormatter.formatTime(app, 15, 0)));
        assertTrue(item(timeline, 1).contains(DateFormatter.formatTime(app, 9, 0)));
    }


    /** Each step of the volume slider sets the stream the alarm sound plays on, dismissed or not. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "h1500dp") // a screen that lays out every entry: the popup hangs from its row
    public void alarmVolumeStepSetsTheAlarmStream() {
        AppConfigActivity config = fromMenu(R.id.menu_settings, AppConfigActivity.class);
        entry(config, R.string.misc_cfg_volume, null);
        ((android.widget.SeekBar) latestPopup().getContentView().findViewById(R.id.seekBar1)).setProgress(3);
        android.media.AudioManager audio = (android.media.AudioManager) app.getSystemService(android.content.Context.AUDIO_SERVICE);
        // The slider position is read back from STREAM_MUSIC.
        assertEquals(3, audio.getStreamVolume(android.media.AudioManager.STREAM_MUSIC));
    }
}
