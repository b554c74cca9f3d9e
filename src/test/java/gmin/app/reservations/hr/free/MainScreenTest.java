/*
 * Drives the main calendar screen under Robolectric the way a user would: each test writes
 * clients, appointments and settings rows straight into the app database, starts the activity, and
 * then clicks, long-clicks and answers popups, confirm dialogs and the date picker before checking
 * both the views and the stored rows. The helpers share the current controller ctl and activity a,
 * so start must run before any helper that looks up views, and a second start replaces both. After
 * a direct database write, redraw pauses and resumes the screen so it shows the new rows. All
 * dates are built relative to today through day, so results do not depend on when the tests run.
 */
package gmin.app.reservations.hr.free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.RelativeLayout;

import app.settings.DatabaseHelper;
import app.settings.SettingsStore;
import app.ui.SelectableButton;
import gmin.app.reservations.hr.free.shape.DayLinearLayout;
import widgets.DateButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;

/** The main calendar screen, started and used as a user would: start, navigation, main menu. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Every string lookup, database helper and system shadow below goes through this application
     * context.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Both fields are set only by start; a later start replaces them, so helpers always work on
     * the newest activity.
     */
    ActivityController<CsAppMl21Activity> ctl;
    CsAppMl21Activity a;

    /**
     * Table and column names are read from string resources, the same way the screen reads them,
     * so no name is hard-coded here.
     */
    String s(int id) { return app.getString(id); }
    /**
     * Opens a new helper on every call; each insert and query in these tests goes through it.
     */
    SQLiteDatabase db() { return new DatabaseHelper(app).getWritableDatabase(); }
    /**
     * Tests that change settings or days-off rows before start call this first to write the
     * default settings with "en".
     */
    void seed() { new SettingsStore(app).initDatabase("en"); }
    /**
     * Runs every task queued on the main looper, so work that clicks post is finished before the
     * next assertion.
     */
    void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Today moved by offset days, keeping the current time of day; Calendar.add rolls the month
     * and year over, so day(-7) is the same weekday one week back.
     */
    static Calendar day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, offset);
        return c;
    }

    CsAppMl21Activity start(Intent intent) {
        // setup() takes the activity through create, start, resume and visible; the idle
        // afterwards lets work posted during start-up finish.
        ctl = Robolectric.buildActivity(CsAppMl21Activity.class, intent).setup();
        idle();
        return a = ctl.get();
    }

    /**
     * Pausing and resuming is how these tests make the screen reload after rows were written
     * behind its back.
     */
    void redraw() { ctl.pause().resume(); idle(); }

    long client(String first, String last, String mobile) {
        ContentValues v = new ContentValues();
        v.put(s(R.string.client_first_name), first);
        v.put(s(R.string.client_last_name), last);
        v.put(s(R.string.client_cell_number), mobile);
        // Returns the new row id, which becomes the appointment_user_id of appointments for this
        // client.
        return db().insert(s(R.string.clients_table_name), null, v);
    }

    /** A grid appointment dayOffset days from today, or (dayOffset null) a parked one; len minutes. */
    long appt(Integer dayOffset, int h, int min, int len, long client) {
        ContentValues v = new ContentValues();
        // A parked row still computes today's Calendar, but every date field below is then written
        // as -1.
        Calendar c = day(dayOffset == null ? 0 : dayOffset);
        boolean parked = dayOffset == null;
        v.put(s(R.string.appointment_year), parked ? -1 : c.get(Calendar.YEAR));
        v.put(s(R.string.appointment_month_of_year), parked ? -1 : c.get(Calendar.MONTH));
        v.put(s(R.string.appointment_day_of_month), parked ? -1 : c.get(Calendar.DATE));
        // Minutes since midnight feed the end time: 14:30 with len 30 gives 870 + 30 = 900, so end
        // 15:00; a parked row with len 45 gives -61 + 45 = -16, stored as end hour 0 and end
        // minute -16 because Java division and remainder truncate toward zero.
        int start = parked ? -61 : h * 60 + min;
        v.put(s(R.string.appointment_hour_of_day), parked ? -1 : h);
        v.put(s(R.string.appointment_minute), parked ? -1 : min);
        v.put(s(R.string.appointment_end_hour), (start + len) / 60);
        v.put(s(R.string.appointment_end_minute), (start + len) % 60);
        v.put(s(R.string.appointment_servant_id), 1);
        v.put(s(R.string.appointment_user_id), client);
        // The note carries the start hour, so an 11:00 appointment reads "note11", which the
        // details test checks.
        v.put(s(R.string.appointment_notes), "note" + h);
        // The state resource decides whether the row shows in a day column or in the parked list.
        v.put(s(R.string.appointment_state), app.getResources().getInteger(parked ? R.integer.appointment_state_list : R.integer.appointment_state_slot));
        return db().insert(s(R.string.appointments_table_name), null, v);
    }

    ContentValues row(long id) {
        // Reads every column of the one row with this id.
        Cursor c = db().query(s(R.string.appointments_table_name), null, "_id = ?", new String[] {"" + id}, null, null, null);
        ContentValues v = new ContentValues();
        // Each column is copied as a string, so tests compare values such as "12" or "-1" as text,
        // and two reads of an unchanged row give equal ContentValues.
        if (c.moveToFirst()) for (int i = 0; i < c.getColumnCount(); i++) v.put(c.getColumnName(i), c.getString(i));
        c.close();
        // Returns null when no row matched, which is how the tests assert that a row was deleted.
        return c.getCount() == 0 ? null : v;
    }

    /**
     * Counts rows dated d in any state; the month is 0-based on both sides because appt stores
     * Calendar.MONTH unchanged.
     */
    int rows(Calendar d) {
        Cursor c = db().query(s(R.string.appointments_table_name), null, s(R.string.appointment_year) + "=? AND " + s(R.string.appointment_month_of_year) + "=? AND " + s(R.string.appointment_day_of_month) + "=?",
                new String[] {"" + d.get(Calendar.YEAR), "" + d.get(Calendar.MONTH), "" + d.get(Calendar.DATE)}, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    ArrayList<DayLinearLayout> columns() {
        ArrayList<DayLinearLayout> list = new ArrayList<>();
        ViewGroup days = a.findViewById(R.id.daysRow);
        // Only DayLinearLayout children count, so index 0 is the first shown day even when the row
        // holds other views.
        for (int i = 0; i < days.getChildCount(); i++) if (days.getChildAt(i) instanceof DayLinearLayout) list.add((DayLinearLayout) days.getChildAt(i));
        return list;
    }

    DateButton dateButton(int col) {
        ViewGroup dates = a.findViewById(R.id.dates_row);
        // col is decremented only on DateButton children, so dateButton(3) is the fourth date
        // button; null when fewer exist.
        for (int i = 0; i < dates.getChildCount(); i++) if (dates.getChildAt(i) instanceof DateButton && col-- == 0) return (DateButton) dates.getChildAt(i);
        return null;
    }

    /**
     * Depth-first in child order, so get(0) is the first button in the view tree, not necessarily
     * the earliest time.
     */
    static void buttons(View v, ArrayList<AppointmentButton> out) {
        if (v instanceof AppointmentButton) out.add((AppointmentButton) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) buttons(((ViewGroup) v).getChildAt(i), out);
    }

    ArrayList<AppointmentButton> buttons(View v) { ArrayList<AppointmentButton> out = new ArrayList<>(); buttons(v, out); return out; }

    void assertFirstDay(Calendar c) {
        DayLinearLayout first = columns().get(0);
        // Packs each date into year*10000 + month*100 + day so one assertion compares the whole
        // date; with 0-based months, 15 May 2030 becomes 20300415 on both sides.
        assertEquals(c.get(Calendar.YEAR) * 10000 + c.get(Calendar.MONTH) * 100 + c.get(Calendar.DATE), first.year * 10000 + first.month * 100 + first.day);
    }

    SelectableButton slot(String text) {
        ViewGroup row = a.findViewById(R.id.timeRow);
        // Matches the slot label exactly, e.g. "12:30", and casts every child of the time row to
        // SelectableButton; null when no label matches.
        for (int i = 0; i < row.getChildCount(); i++) if (((SelectableButton) row.getChildAt(i)).getText().toString().equals(text)) return (SelectableButton) row.getChildAt(i);
        return null;
    }

    /** Where an appointment starting at this slot sits in its day column. */
    int top(SelectableButton slot) {
        ViewGroup row = (ViewGroup) slot.getParent();
        // Slot index times slot height plus the top offset; with made-up numbers, the slot at
        // index 4 with height 40 and offset 10 gives 4*40 + 10 = 170.
        return row.indexOfChild(slot) * slot.getLayoutParams().height + app.getResources().getDimensionPixelSize(R.dimen.topoffset);
    }

    /** Clicks entry in the popup the last action opened. */
    void popup(int entry) {
        // Uses the latest popup the application shadow saw; the enabled check makes a greyed-out
        // entry fail the test instead of being clicked silently.
        View content = shadowOf(app).getLatestPopupWindow().getContentView();
        assertTrue(content.findViewById(entry).isEnabled());
        content.findViewById(entry).performClick();
        idle();
    }

    /**
     * Opens the main menu button first so the entry is looked up in the freshly shown popup.
     */
    void menu(int entry) { a.findViewById(R.id.menu_button).performClick(); idle(); popup(entry); }

    /**
     * Answers yes on whichever dialog the last action opened.
     */
    void confirm() { ShadowDialog.getLatestDialog().findViewById(R.id.yes_button).performClick(); idle(); }

    /** Answers the date picker the last action started with date c. */
    void pickDate(Calendar c) {
        // Takes the queued for-result intent off the queue, so a later pickDate answers a later
        // request.
        IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        // Builds the real picker activity from the very intent the main screen sent.
        DatePickerAct picker = Robolectric.buildActivity(DatePickerAct.class, asked.intent).setup().get();
        ((DatePicker) picker.findViewById(R.id.datePicker)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
        picker.findViewById(R.id.btnDateOk).performClick();
        // The "svi" extra must come back unchanged in the picker's result.
        assertEquals(asked.intent.getIntExtra("svi", 0), shadowOf(picker).getResultIntent().getIntExtra("svi", -1));
        // Hands the result to the main screen as if the picker had finished, then redraws so the
        // screen shows the new date.
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        redraw();
    }

    @Test
    public void startSetsUpDatabaseAndShowsWeekWithAppointmentsAndParkedList() {
        // Start-up on an empty database must create the settings itself.
        start(null);
        assertNotNull(SettingsStore.getSettingValue(app, s(R.string.config_time_earliest)));
        assertEquals(7, columns().size());
        assertFirstDay(day(0));
        long who = client("Ann", "Lee", "5550100");
        // first is today at 11:00, second tomorrow at 14:30, then a 45-minute parked one and a
        // 20:00 one two days ahead.
        long first = appt(0, 11, 0, 60, who), second = appt(1, 14, 30, 30, who);
        appt(null, 0, 0, 45, who);
        appt(2, 20, 0, 30, who);
        redraw();
        assertNotNull(slot("20:00")); // the grid widens past closing time to the end of the last appointment
        // Each of the first two columns holds exactly one appointment, so get(0) is that day's
        // button.
        AppointmentButton b1 = buttons(columns().get(0)).get(0), b2 = buttons(columns().get(1)).get(0);
        assertEquals(first, b1.getAppointmentId());
        assertEquals(second, b2.getAppointmentId());
        assertEquals(top(slot("11:00")), ((RelativeLayout.LayoutParams) b1.getLayoutParams()).topMargin);
        assertEquals(top(slot("14:30")), ((RelativeLayout.LayoutParams) b2.getLayoutParams()).topMargin);
        // The parked appointment appears only in the list, and its duration there equals the 45
        // minutes it was stored with.
        assertEquals(1, ((ViewGroup) a.findViewById(R.id.appointment_list)).getChildCount());
        assertEquals(45, ((AppointmentButton) ((ViewGroup) a.findViewById(R.id.appointment_list)).getChildAt(0)).getDuration());
    }

    @Test
    public void nextAndPreviousMoveByTheShownDays() {
        start(null);
        // Seven columns are shown, so one step forward moves the first day by seven.
        a.findViewById(R.id.date_next).performClick();
        idle();
        assertFirstDay(day(7));
        android.content.res.Configuration turned = new android.content.res.Configuration(a.getResources().getConfiguration());
        turned.orientation = android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        // A configuration change recreates the activity; the shown week must survive it.
        a = ctl.configurationChange(turned).get();
        assertFirstDay(day(7));
        // Two steps back from +7 land on -7.
        a.findViewById(R.id.date_previous).performClick();
        a.findViewById(R.id.date_previous).performClick();
        idle();
        assertFirstDay(day(-7));
    }

    @Test
    public void withFewerThanSevenDaysNextStepsToTheNextOpenDay() {
        seed();
        ContentValues days = new ContentValues();
        // Replaces the days-shown setting with "1" so a single column is shown.
        days.put(s(R.string.name), s(R.string.preferenceKeyDaysList));
        days.put(s(R.string.value), "1");
        db().insertWithOnConflict(s(R.string.config_table), null, days, SQLiteDatabase.CONFLICT_REPLACE);
        // Blocks the weekday of tomorrow, so stepping forward from today must skip it.
        openDays(1);
        start(null);
        assertEquals(1, columns().size());
        a.findViewById(R.id.date_next).performClick();
        idle();
        // Next skips the blocked day 1 and lands on day 2; previous skips it again back to today.
        assertFirstDay(day(2));
        a.findViewById(R.id.date_previous).performClick();
        idle();
        assertFirstDay(day(0));
    }

    @Test
    public void yearsOutside1971To2100AreRefused() {
        // Month 11 is December, so 28 Dec 2100 plus seven shown days would reach 2101; the first
        // day must stay put.
        start(new Intent().putExtra("y", 2100).putExtra("m", 11).putExtra("d", 28));
        a.findViewById(R.id.date_next).performClick();
        idle();
        assertEquals(2100, columns().get(0).year);
        assertEquals(28, columns().get(0).day);
        // 3 Jan 1971 minus seven days would fall in 1970, so the selected year and day must stay
        // put.
        start(new Intent().putExtra("y", 1971).putExtra("m", 0).putExtra("d", 3));
        a.findViewById(R.id.date_previous).performClick();
        idle();
        assertEquals(1971, a.mSelectedYear);
        assertEquals(3, columns().get(0).day);
        a.findViewById(R.id.date_button).performClick();
        DatePicker dp = Robolectric.buildActivity(DatePickerAct.class, shadowOf(a).getNextStartedActivityForResult().intent).setup().get()
                .findViewById(R.id.datePicker);
        // The picker clamps an earlier year to 1971.
        dp.updateDate(1950, 0, 1);
        assertEquals(1971, dp.getYear());
    }

    @Test
    public void dateButtonOpensThePickerAndTheGridJumpsThere() {
        start(null);
        a.findViewById(R.id.date_button).performClick();
        // Peeks without taking the intent off the queue, so pickDate can still answer it.
        Intent asked = shadowOf(a).peekNextStartedActivityForResult().intent;
        assertEquals(DatePickerAct.class.getName(), asked.getComponent().getClassName());
        assertEquals(day(0).get(Calendar.DATE), asked.getIntExtra("d", -1));
        Calendar target = Calendar.getInstance();
        // Month 4 is May, so the target is 15 May 2030.
        target.set(2030, 4, 15);
        pickDate(target);
        assertFirstDay(target);
    }

    @Test
    public void tappingADateSelectsThatDay() {
        start(null);
        // The fourth date button is today + 3; tapping it makes that day the selected one and the
        // first column.
        dateButton(3).performClick();
        idle();
        assertEquals(day(3).get(Calendar.DATE), a.mSelectedDay);
        assertFirstDay(day(3));
        assertTrue(((android.widget.Button) a.findViewById(R.id.date_button)).getText().length() > 0);
    }

    @Test
    public void shownDaysCycleSevenFourteenThirtyOne() {
        start(null);
        // Starting from 7, each press goes to 14, then 31, then back to 7, and the setting is
        // stored as text.
        int[] expected = {14, 31, 7};
        for (int n : expected) {
            menu(R.id.menu_days_shown);
            assertEquals(n, columns().size());
            assertEquals("" + n, SettingsStore.getSettingValue(app, s(R.string.preferenceKeyDaysList)));
        }
        // The default passed is 0, so the assertion only passes when a scale of 1.0 was actually
        // written.
        assertEquals(1.0f, app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).getFloat(s(R.string.preferneceKeyScale), 0), 0);
    }

    @Test
    public void otherMainMenuEntriesOpenTheirScreens() {
        start(null);
        // Parallel arrays: entry i must start the screen at the same index.
        int[] entries = {R.id.menu_customers, R.id.menu_groups, R.id.menu_mass_message, R.id.menu_report, R.id.menu_settings, R.id.menu_todo};
        Class<?>[] screens = {CustomersActivity.class, ActGroupMenuItems.class, MassMessageActivity2.class,
                gmin.app.reservations.hr.free.rpt.SelRsvItems4rptDlg.class, AppConfigActivity.class, gmin.app.reservations.hr.free.tdl.ToDoTasksActivity.class};
        for (int i = 0; i < entries.length; i++) {
            menu(entries[i]);
            assertEquals(screens[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
        // Search opens a second popup whose client entry starts the search screen.
        menu(R.id.menu_search);
        popup(R.id.search_by_client);
        assertEquals(SearchReservationActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    // Details panel, appointment menu, day menu, parked list, time slots

    String text(int id) { return ((android.widget.TextView) a.findViewById(id)).getText().toString(); }
    ViewGroup list() { return a.findViewById(R.id.appointment_list); }
    /**
     * State as text, to compare with parked().
     */
    String state(long id) { return row(id).getAsString(s(R.string.appointment_state)); }
    String parked() { return "" + app.getResources().getInteger(R.integer.appointment_state_list); }

    /**
     * Returns null when no button under root carries this id, which tests use to assert removal.
     */
    AppointmentButton find(View root, long id) {
        for (AppointmentButton b : buttons(root)) if (b.getAppointmentId() == id) return b;
        return null;
    }

    /**
     * Fails on a missing view before long-clicking it, then lets posted work finish.
     */
    void longTap(View v) { assertNotNull(v); v.performLongClick(); idle(); }

    /**
     * Takes the next started activity off the queue, so each call sees a newer start.
     */
    Intent started() { return shadowOf(a).getNextStartedActivity(); }

    /**
     * Marks every weekday as blocked, then clears only the weekday of day(closedOffset); the tests
     * treat that weekday as the blocked one, where next skips it and the day menu is greyed out.
     */
    void openDays(int closedOffset) {
        ContentValues v = new ContentValues();
        v.put(s(R.string.tvIsHolKey), 1);
        db().update(s(R.string.attributesdaysoff_table), v, null, null);
        v.put(s(R.string.tvIsHolKey), 0);
        db().update(s(R.string.attributesdaysoff_table), v, s(R.string.weekday) + " = ?", new String[] {"" + day(closedOffset).get(Calendar.DAY_OF_WEEK)});
    }

    @Test
    public void tapOnAppointmentShowsDetailsAndTapOrBackClosesThem() {
        seed();
        appt(0, 11, 0, 90, client("Ann", "Lee", "5550100"));
        start(null);
        buttons(columns().get(0)).get(0).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.details_panel).getVisibility());
        // The name line joins first name, last name and mobile as "Ann Lee / 5550100".
        assertEquals("Ann Lee / 5550100", text(R.id.details_name));
        assertEquals("note11", text(R.id.details_field1));
        assertTrue(text(R.id.details_duration).length() > 0);
        a.findViewById(R.id.details_header).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.details_panel).getVisibility());
        buttons(columns().get(0)).get(0).performClick();
        // Back closes the open details panel instead of finishing the activity.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, a.findViewById(R.id.details_panel).getVisibility());
        assertFalse(a.isFinishing());
    }

    @Test
    public void appointmentMenuEditsParksCopiesShowsTimelineAndDeletesAfterConfirm() {
        seed();
        // x is today at 11:00 and y tomorrow at 12:00, both for the same client.
        long who = client("Ann", "Lee", "5550100"), x = appt(0, 11, 0, 60, who), y = appt(1, 12, 0, 60, who);
        start(null);
        longTap(find(columns().get(0), x));
        popup(R.id.appt_open);
        Intent edit = started();
        assertEquals(AddAppointmentActivity.class.getName(), edit.getComponent().getClassName());
        // The editor gets the database id of the appointment that was long-tapped.
        assertEquals(x, edit.getLongExtra("appointment_db_id", 0));
        longTap(find(columns().get(0), x));
        // Sending to the list parks x: state becomes the list value, the year becomes -1, and the
        // button moves from the column to the list.
        popup(R.id.appt_send_to_list);
        assertEquals(parked(), state(x));
        assertEquals("-1", row(x).getAsString(s(R.string.appointment_year)));
        assertNull(find(columns().get(0), x));
        assertNotNull(find(list(), x));
        longTap(find(columns().get(1), y));
        // Put back keeps y in the grid and adds a parked copy, so the list now holds x and that
        // copy.
        popup(R.id.appt_put_back);
        assertEquals(2, list().getChildCount());
        assertNotNull(find(columns().get(1), y));
        longTap(find(columns().get(1), y));
        popup(R.id.appt_timeline);
        Intent timeline = started();
        assertEquals(gmin.app.reservations.hr.free.timeline.ActTimeLine.class.getName(), timeline.getComponent().getClassName());
        // The timeline receives the client's id in the "pi" extra.
        assertEquals(who, timeline.getLongExtra("pi", 0));
        longTap(find(columns().get(1), y));
        popup(R.id.appt_delete);
        // Before confirmation the row must still exist.
        assertNotNull(row(y));
        confirm();
        assertNull(row(y));
        assertNull(find(columns().get(1), y));
    }

    @Test
    public void dayMenuMovesCopiesAndDeletesTheDay() {
        seed();
        // Blocks the weekday six days ahead, so today, day 2 and day 3 keep an enabled day menu.
        openDays(6);
        long who = client("Ann", "Lee", "5550100");
        appt(0, 10, 0, 30, who);
        appt(0, 11, 0, 30, who);
        start(null);
        longTap(dateButton(0));
        // Moving today to day 2 moves both rows and makes day 2 the first column.
        popup(R.id.day_move);
        pickDate(day(2));
        assertEquals(0, rows(day(0)));
        assertEquals(2, rows(day(2)));
        assertFirstDay(day(2));
        assertEquals(2, buttons(columns().get(0)).size());
        longTap(dateButton(0));
        // Copying day 2 to day 3 keeps day 2's rows, duplicates them onto day 3 and leaves day 3
        // first.
        popup(R.id.day_copy);
        pickDate(day(3));
        assertEquals(2, rows(day(2)));
        assertEquals(2, rows(day(3)));
        longTap(dateButton(0));
        // So this delete clears the two copied rows of day 3.
        popup(R.id.day_delete);
        confirm();
        assertEquals(0, rows(day(3)));
        assertEquals(0, buttons(columns().get(0)).size());
    }

    @Test
    public void blockedDayDisablesTheDayMenu() {
        seed();
        // Blocks today's weekday, so every action in today's day menu must be disabled.
        openDays(0);
        start(null);
        longTap(dateButton(0));
        View content = shadowOf(app).getLatestPopupWindow().getContentView();
        for (int id : new int[] {R.id.day_move, R.id.day_copy, R.id.day_other, R.id.day_sms, R.id.day_delete}) {
            assertFalse(content.findViewById(id).isEnabled());
        }
    }

    @Test
    public void parkedListShowsDetailsEditsMovesCopiesAndRemoves() {
        seed();
        // p is a 60-minute and q a 30-minute parked appointment.
        long who = client("Ann", "Lee", "5550100"), p = appt(null, 0, 0, 60, who), q = appt(null, 0, 0, 30, who);
        start(null);
        find(list(), q).performClick();
        // The tapped list entry turns yellow and opens the details panel.
        assertEquals(android.graphics.Color.YELLOW, find(list(), q).getCurrentTextColor());
        assertEquals(View.VISIBLE, a.findViewById(R.id.details_panel).getVisibility());
        longTap(find(list(), p));
        popup(R.id.details_open);
        assertEquals(p, started().getLongExtra("appointment_db_id", 0));
        // The selected slot is where details_move puts the parked appointment.
        slot("12:00").performClick();
        longTap(find(list(), p));
        popup(R.id.details_move);
        // A 60-minute appointment moved to 12:00 starts at hour 12 and ends at hour 13, leaves the
        // list and appears in today's column.
        assertEquals("12", row(p).getAsString(s(R.string.appointment_hour_of_day)));
        assertEquals("13", row(p).getAsString(s(R.string.appointment_end_hour)));
        assertNotNull(find(columns().get(0), p));
        assertNull(find(list(), p));
        // The move writes exactly one log row for p.
        assertEquals(1, db().query(s(R.string.log_table), null, s(R.string.log_appointment_id) + " = " + p, null, null, null, null).getCount());
        slot("14:00").performClick();
        longTap(find(list(), q));
        // Copying q to 14:00 keeps q parked and adds a 30-minute grid copy, the second button in
        // today's column.
        popup(R.id.details_copy);
        assertEquals(2, rows(day(0)));
        AppointmentButton copy = buttons(columns().get(0)).get(1);
        assertEquals(30, copy.getDuration());
        assertEquals(parked(), state(q));
        longTap(find(list(), q));
        // Removing waits for the confirm dialog and then deletes the row, emptying the list.
        popup(R.id.details_remove);
        confirm();
        assertNull(row(q));
        assertEquals(0, list().getChildCount());
    }

    @Test
    public void slotTapSelectsAndLongTapsOpenTheNewAppointmentMenu() {
        seed();
        start(null);
        slot("12:30").performClick();
        // Selection is exclusive: the previously selected 12:00 slot is not selected.
        assertTrue(slot("12:30").selected);
        assertFalse(slot("12:00").selected);
        longTap(slot("12:30"));
        popup(R.id.slot_new_appointment);
        Intent i = started();
        assertEquals(AddAppointmentActivity.class.getName(), i.getComponent().getClassName());
        // The new-appointment intent carries the day's year, 0-based month and date plus the
        // slot's hour and minute.
        assertArrayEquals(new int[] {day(0).get(Calendar.YEAR), day(0).get(Calendar.MONTH), day(0).get(Calendar.DATE), 12, 30},
                new int[] {i.getIntExtra("year", 0), i.getIntExtra("month", 0), i.getIntExtra("day", 0), i.getIntExtra("hour", 0), i.getIntExtra("minute", 0)});
        slot("15:00").performClick();
        // The touch at (5, 5) on the third column precedes the long click, so the new appointment
        // is for day 2 at the selected 15:00 slot.
        columns().get(2).dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        longTap(columns().get(2));
        popup(R.id.slot_new_appointment);
        i = started();
        assertEquals(day(2).get(Calendar.DATE), i.getIntExtra("day", 0));
        assertEquals(15, i.getIntExtra("hour", 0));
    }

    @Test
    public void slotMenuMovesOrCopiesTheParkedAppointmentButNotIntoAnOccupiedSlot() {
        seed();
        long who = client("Ann", "Lee", "5550100");
        // Today 12:00 to 13:00 is taken.
        appt(0, 12, 0, 60, who);
        long p = appt(null, 0, 0, 60, who), q = appt(null, 0, 0, 45, who);
        start(null);
        // 12:30 overlaps that appointment, so the move is refused and p stays parked.
        slot("12:30").performClick();
        longTap(slot("12:30"));
        popup(R.id.slot_move_here);
        assertEquals(parked(), state(p));
        // 13:00 starts where the booked hour ends, so p moves there.
        slot("13:00").performClick();
        longTap(slot("13:00"));
        popup(R.id.slot_move_here);
        assertEquals("13", row(p).getAsString(s(R.string.appointment_hour_of_day)));
        assertNotNull(find(columns().get(0), p));
        slot("15:00").performClick();
        longTap(slot("15:00"));
        // With p placed, q is the parked one; copying keeps q parked and adds a third row today,
        // 45 minutes long.
        popup(R.id.slot_copy_here);
        assertEquals(parked(), state(q));
        assertEquals(3, rows(day(0)));
        assertEquals(45, buttons(columns().get(0)).get(2).getDuration());
        appt(null, 0, 0, 30, who);
        // Restarts with one more parked appointment, then deletes from the 15:00 slot, removing
        // the copy placed there.
        start(null);
        slot("15:00").performClick();
        longTap(slot("15:00"));
        popup(R.id.slot_delete);
        assertEquals(2, rows(day(0)));
    }

    /** A parked copy keeps its date, yet blocks no slot and no day action touches it. */
    @Test
    public void parkedCopyNeitherBlocksTheSlotNorFollowsTheDayActions() {
        seed();
        openDays(6);
        long who = client("Ann", "Lee", "5550100"), x = appt(0, 11, 0, 60, who), p = appt(null, 0, 0, 60, who);
        start(null);
        // Put back leaves x in the grid and adds a parked copy that keeps x's date.
        longTap(find(columns().get(0), x));
        popup(R.id.appt_put_back);
        longTap(find(columns().get(0), x));
        popup(R.id.appt_delete);
        confirm();
        // The list holds p and the copy; takes whichever id is not p.
        long copy = buttons(list()).get(0).getAppointmentId() == p ? buttons(list()).get(1).getAppointmentId() : buttons(list()).get(0).getAppointmentId();
        // Snapshot of the copy's row; each day action must leave it unchanged.
        ContentValues dated = row(copy);
        find(list(), p).performClick();
        // p moves into 11:00, which the dated copy does not block.
        slot("11:00").performClick();
        longTap(slot("11:00"));
        popup(R.id.slot_move_here);
        assertNotNull(find(columns().get(0), p));
        for (int action : new int[] {R.id.day_copy, R.id.day_move, R.id.day_delete}) {
            // Each action restarts on today, so the day menu always acts on today.
            start(null);
            longTap(dateButton(0));
            popup(action);
            if (action == R.id.day_delete) confirm(); else pickDate(day(2));
            assertEquals(dated, row(copy));
            assertEquals(1, list().getChildCount());
        }
        // Copy, then move, each put p on day 2; the delete then ran on today, which the move had
        // emptied.
        assertEquals(2, rows(day(2)));
    }
}
