/*
 * Robolectric tests of the schema and the stores that run on it. Each test gets a new
 * DatabaseHelper on the application context, closed after the test. seed runs the app's
 * first-start set-up, which also creates servant 1, and then adds one client and a second servant.
 * appt inserts an appointment through ItemRepository. Several asserts read the same row through
 * different sets of string-resource column names to check that they name the same columns. Months
 * are 0-based, as in Calendar.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import gmin.app.reservations.hr.free.CsAppMl21Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    private Context ctx;
    private DatabaseHelper db;
    /**
     * Set by seed; appt writes client into every appointment, so tests call seed before appt.
     */
    private long client, servant2;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        db = new DatabaseHelper(ctx);
    }

    @After
    public void tearDown() {
        db.close();
    }

    private String s(int id) {
        return ctx.getString(id);
    }

    private long count(String table, String where, String... args) {
        // A null where counts every row of the table.
        return DatabaseUtils.queryNumEntries(db.getReadableDatabase(), table, where, args);
    }

    /** A client as CreateUserActivity's names write it, a second servant, and the app's first-start set-up. */
    private void seed() {
        new SettingsStore(ctx).initDatabase("en");
        ContentValues c = new ContentValues();
        c.put(s(R.string.client_first_name), "Ann");
        c.put(s(R.string.client_last_name), "Lee");
        c.put(s(R.string.client_cell_number), "5550100");
        c.put(s(R.string.client_email), "ann@mail.example");
        client = db.getWritableDatabase().insert(s(R.string.clients_table_name), null, c);
        c = new ContentValues();
        c.put(s(R.string.servant_first_name), "Bo");
        // The first-start set-up already created servant 1, so this is the second servant row.
        servant2 = db.getWritableDatabase().insert(s(R.string.servants_table_name), null, c);
    }

    /** An appointment as AddAppointmentActivity's names write it (servant 1). */
    private long appt(int y, int m, int d, int h, int min, int eh, int em, long servant) {
        ContentValues v = new ContentValues();
        v.put(s(R.string.appointment_year), y);
        v.put(s(R.string.appointment_month_of_year), m);
        v.put(s(R.string.appointment_day_of_month), d);
        v.put(s(R.string.appointment_hour_of_day), h);
        v.put(s(R.string.appointment_minute), min);
        v.put(s(R.string.appointment_end_hour), eh);
        v.put(s(R.string.appointment_end_minute), em);
        v.put(s(R.string.appointment_user_id), client);
        v.put(s(R.string.appointment_servant_id), servant);
        v.put(s(R.string.appointment_description), "Cut");
        v.put(s(R.string.appointment_duration_minutes), -1);
        // Returns the new appointment's id.
        return ItemRepository.insertItem(v, ctx, db);
    }

    private long day(int y, int m, int d) {
        // Counts appointments on that date, whatever their state.
        return count(s(R.string.appointments_table_name), s(R.string.appointment_year) + "=? AND " + s(R.string.appointment_month_of_year)
                + "=? AND " + s(R.string.appointment_day_of_month) + "=?", "" + y, "" + m, "" + d);
    }

    @Test
    public void freshInstallCreatesTablesOnceAtStart() {
        // Starting the main screen twice must not repeat the set-up: one config_day_active row,
        // the same total config count after the second start, one days-off row per weekday, one
        // servant and no appointments.
        Robolectric.buildActivity(CsAppMl21Activity.class).setup().destroy();
        Robolectric.buildActivity(CsAppMl21Activity.class).setup().destroy();
        String cfg = s(R.string.config_table), name = s(R.string.name) + " = ?";
        assertEquals(1, count(cfg, name, s(R.string.config_day_active)));
        assertEquals("30", SettingsStore.getSettingValue(ctx, s(R.string.minutesPerSlotList)));
        assertEquals("ALWAYS", SettingsStore.getSettingValue(ctx, s(R.string.setting_retention_period)));
        assertEquals("7", SettingsStore.getSettingValue(ctx, s(R.string.preferenceKeyDaysList)));
        assertEquals(49, count(cfg, null));
        assertEquals(7, count(s(R.string.attributesdaysoff_table), null));
        assertEquals(1, count(s(R.string.servants_table_name), null));
        assertEquals(0, count(s(R.string.appointments_table_name), null));
    }

    @Test
    public void oneRowReadUnderEveryNamingSet() {
        seed();
        // 10:30 to 11:15, so the length is 45 minutes.
        long id = appt(2030, 4, 6, 10, 30, 11, 15, 1);
        // CsAppMl21Activity's numeric ids and the list/grid state
        ContentValues cs = ItemRepository.loadAppointment(id, ctx, db);
        assertEquals(2030, (int) cs.getAsInteger(ctx.getString(R.string.appointment_year)));
        assertEquals(45, DateFormatter.minutesBetween(cs.getAsInteger(ctx.getString(R.string.appointment_hour_of_day)), cs.getAsInteger(ctx.getString(R.string.appointment_minute)),
                cs.getAsInteger(ctx.getString(R.string.appointment_end_hour)), cs.getAsInteger(ctx.getString(R.string.appointment_end_minute))));
        assertEquals(client, (long) cs.getAsLong(ctx.getString(R.string.appointment_user_id)));
        assertEquals("Cut", cs.getAsString(ctx.getString(R.string.apptNoteCol)));
        // CalendarViews: the grid query
        assertEquals(1, count(s(R.string.tableKeyAppointments), s(R.string.apptCalendarViewCol) + "=? AND " + s(R.string.apptYearCol) + "=? AND "
                + s(R.string.apptMonthCol) + "=? AND " + s(R.string.apptDayCol) + "=?",
                "" + ctx.getResources().getInteger(R.integer.calendarViewEvents), "2030", "4", "6"));
        // SearchReservationActivity (client = location), SearchServiceReservationActivity (resource), ReportWriter
        assertEquals(1, count(s(R.string.db_table_reservations), s(R.string.db_col_location) + "=? AND " + s(R.string.db_col_client_type) + "<>?",
                "" + client, "" + ctx.getResources().getInteger(R.integer.ID_NEW_CLIENT)));
        assertEquals(1, count(s(R.string.db_table_reservations), s(R.string.col_customer_id) + "=? AND " + s(R.string.col_reservation_first_name)
                + "<>?", "1", "" + ctx.getResources().getInteger(R.integer.None)));
        Cursor rw = db.getReadableDatabase().query(s(R.string.reservations_table_name), null, s(R.string.reservation_removal_flag) + "<>?",
                new String[] {"" + ctx.getResources().getInteger(R.integer.FLAG_DELETED_INT_PERMANENT)}, null, null, null);
        assertTrue(rw.moveToFirst());
        ContentValues row = DatabaseHelper.toValues(rw);
        rw.close();
        // The reservation duration columns hold the end time: the minutes from 10:30 to them must
        // be 45, so they hold 11 and 15.
        assertEquals(45, DateFormatter.minutesBetween(10, 30, row.getAsInteger(s(R.string.reservation_duration_hours)),
                row.getAsInteger(s(R.string.reservation_duration_minutes))));
        assertEquals(1, (int) ColorResolver.getColorRecord(row.getAsLong(s(R.string.reservation_customer_id)), ctx, db)
                .getAsInteger(s(R.string.eventresource_show_in_calendar)));
        assertEquals("Ann", EventLookup.findUser(ctx, row.getAsLong(s(R.string.reservation_detail_id))).getAsString(s(R.string.detail_first_name)));
        // the customer under CsAppMl21Activity's, CalendarViews', the searches' and the editor's names
        ContentValues c = ItemDetailsReader.readItem(client, ctx, db);
        // The customer's names and phone number read under several name sets: "Ann" "Lee" /
        // "5550100".
        assertEquals("Ann Lee / 5550100", c.getAsString(ctx.getString(R.string.customersFirstNameCol)) + " " + c.getAsString(ctx.getString(R.string.customersNameCol)) + " / "
                + c.getAsString(ctx.getString(R.string.client_cell_number)));
        assertEquals("Lee", c.getAsString(s(R.string.customersNameCol)));
        assertEquals("Lee", c.getAsString(s(R.string.db_col_lname)));
        assertEquals(1, count(s(R.string.clients_table_name), s(R.string.client_cell_number) + "=?", "5550100"));
        assertEquals(1, count(ctx.getString(R.string.clients_table_name), s(R.string.col_first_name) + "=? AND " + s(R.string.db_col_fname) + "=?", "Ann", "Ann"));
        assertEquals(3, ItemRepository.getFlags("" + client, ctx, db));
        assertEquals(1, (long) EventLookup.findUser(ctx, client).getAsLong(s(R.string.client_servant_id)));
        // The first name in the message list for 6 May 2030 is the seeded client.
        assertEquals("Ann Lee", ItemRepository.buildSms(ctx, db, 2030, 4, 6).getNames().get(0));
    }

    @Test
    public void conflictIsAnotherOverlapOfTheSameServant() {
        seed();
        // Servant 1 is busy from 10:00 to 11:00 on 6 May 2030.
        long id = appt(2030, 4, 6, 10, 0, 11, 0, 1);
        // 10:30 for 60 minutes overlaps the second half; 9:30 for 31 minutes ends at 10:01, one
        // minute inside.
        assertTrue(AppointmentStore.hasConflict(ctx, db, 2030, 4, 6, 10, 30, 60, 1, -1, null));
        assertTrue(AppointmentStore.hasConflict(ctx, db, 2030, 4, 6, 9, 30, 31, 1, -1, null));
        // 11:00 for 30 minutes and 9:00 for 60 minutes only touch the existing range, so the end
        // minute is exclusive.
        assertFalse(AppointmentStore.hasConflict(ctx, db, 2030, 4, 6, 11, 0, 30, 1, -1, null));
        assertFalse(AppointmentStore.hasConflict(ctx, db, 2030, 4, 6, 9, 0, 60, 1, -1, null));
        // No conflict with another servant, with the appointment itself passed as the one to
        // exclude, or on another day.
        assertFalse(AppointmentStore.hasConflict(ctx, db, 2030, 4, 6, 10, 30, 60, servant2, -1, null));
        assertFalse(AppointmentStore.hasConflict(ctx, db, 2030, 4, 6, 10, 30, 60, 1, id, null));
        assertFalse(AppointmentStore.hasConflict(ctx, db, 2030, 4, 7, 10, 30, 60, 1, -1, null));
    }

    @Test
    public void parkingAndPlacingKeepTheLength() {
        seed();
        // 10:00 to 10:45, then parked in the list state with no date or time.
        long id = appt(2030, 4, 6, 10, 0, 10, 45, 1);
        AppointmentStore.updateSlot(ctx, db, id, ctx.getResources().getInteger(R.integer.appointment_state_list), -1, -1, -1, -1, -1);
        assertEquals(1, count(ctx.getString(R.string.appointments_table_name), "appointment_state = ?", "" + ctx.getResources().getInteger(R.integer.appointment_state_list)));
        // Placed on 8 May at 14:30, the end becomes 15:15, so the 45 minutes survive the trip
        // through the list.
        AppointmentStore.updateSlot(ctx, db, id, ctx.getResources().getInteger(R.integer.appointment_state_slot), 2030, 4, 8, 14, 30);
        ContentValues v = ItemRepository.loadAppointment(id, ctx, db);
        assertEquals(15, (int) v.getAsInteger(s(R.string.appointment_end_hour)));
        assertEquals(15, (int) v.getAsInteger(s(R.string.appointment_end_minute)));
        assertEquals(8, (int) v.getAsInteger(s(R.string.appointment_day_of_month)));
    }

    @Test
    public void moveCopyAndDeleteDay() {
        seed();
        appt(2030, 4, 6, 10, 0, 11, 0, 1);
        appt(2030, 4, 6, 12, 0, 13, 0, 1);
        appt(2030, 4, 7, 9, 0, 10, 0, 1);
        // Moving takes both appointments of 6 May to 1 June; copying then duplicates them on 2
        // June. Deleting 1 June leaves the copy and the untouched 7 May row.
        ItemRepository.moveDay(ctx, db, 2030, 4, 6, 2030, 5, 1);
        assertEquals(0, day(2030, 4, 6));
        assertEquals(2, day(2030, 5, 1));
        ItemRepository.copyDay(ctx, db, 2030, 5, 1, 2030, 5, 2);
        assertEquals(2, day(2030, 5, 1));
        assertEquals(2, day(2030, 5, 2));
        ItemRepository.deleteDay(ctx, db, 2030, 5, 1);
        assertEquals(0, day(2030, 5, 1));
        assertEquals(2, day(2030, 5, 2));
        assertEquals(1, day(2030, 4, 7));
    }

    @Test
    public void cleanupFollowsTheRetention() {
        seed();
        Calendar c = Calendar.getInstance();
        // Ten days ago: one slot appointment, and one list-state copy given the same date; five
        // days ago: one more slot appointment.
        c.add(Calendar.DATE, -10);
        appt(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE), 10, 0, 11, 0, 1);
        long copy = appt(-1, -1, -1, -1, -1, 0, 0, 1);
        AppointmentStore.updateSlot(ctx, db, copy, ctx.getResources().getInteger(R.integer.appointment_state_list),
                c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE), 10, 0);
        c.add(Calendar.DATE, 5);
        appt(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE), 10, 0, 11, 0, 1);
        String table = s(R.string.appointments_table_name);
        // Retention values -1 and 0 remove nothing, so all three rows stay.
        AppointmentStore.cleanup(ctx, db, -1);
        AppointmentStore.cleanup(ctx, db, 0);
        assertEquals(3, count(table, null));
        // Seven days removes the ten-day-old slot only; one day then removes the five-day-old
        // slot. The list-state copy is kept whatever its date.
        AppointmentStore.cleanup(ctx, db, 7);
        assertEquals(2, count(table, null));
        AppointmentStore.cleanup(ctx, db, 1);
        assertNotNull(ItemRepository.loadAppointment(copy, ctx, db));
        assertEquals(1, count(table, null));
    }

    @Test
    public void openingHoursComeFromTheWeekDayTable() {
        seed();
        // Monday is open from 10 to 19; Sunday is closed.
        ContentValues monday = ExceptionLoader.loadException(Calendar.MONDAY, ctx, db);
        assertEquals(1, (int) monday.getAsInteger(s(R.string.tvIsHolKey)));
        assertEquals(10, (int) monday.getAsInteger(s(R.string.tvHolStartHourCol)));
        assertEquals(19, (int) monday.getAsInteger(s(R.string.tvHolEndHourCol)));
        assertEquals(0, (int) ExceptionLoader.loadException(Calendar.SUNDAY, ctx, db).getAsInteger(ctx.getString(R.string.tvIsHolKey)));
        // 5 May 2030 is a Sunday, because month 4 is May.
        assertTrue(ItemRepository.isBlocked(ctx, db, 2030, 4, 5));   // a Sunday
        assertFalse(ItemRepository.isBlocked(ctx, db, 2030, 4, 6));
        // An appointment from 8:00 to 21:00 lies outside the opening hours, and the hour range for
        // that day stretches to 8 and 21.
        appt(2030, 4, 6, 8, 0, 21, 0, 1);
        int[] range = AppointmentStore.getHourRange(ctx, db, 2030, 4, 6, 7);
        // 7 May, with no appointments, gives -1 as the first element.
        assertEquals(-1, AppointmentStore.getHourRange(ctx, db, 2030, 4, 7, 7)[0]);
        assertEquals(8, range[0]);
        assertEquals(21, range[1]);
        // An id with no row gives null, not an empty ContentValues.
        assertNull(ItemRepository.loadAppointment(99, ctx, db));
    }
}
