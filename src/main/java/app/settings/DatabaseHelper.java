/*
 * Opens the single SQLite file through SQLiteOpenHelper, which calls onCreate once when the file
 * is new and onOpen on every open. onCreate builds six tables from resource-string names and seeds
 * one servant. onOpen adds missing settings rows, but only after another part has created the
 * config table. readRow and toValues turn rows into ContentValues for the other helpers, keeping
 * each column's stored type.
 */
package app.settings;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's one database. All names come from res/values/db.xml; every naming set of one table or
 * column resolves to the same value there.
 *
 * Schema (months 0-based as Calendar.MONTH):
 * - appointments (appointments_table_name): start year/month/day/hour/minute, END hour/minute
 *   (durationHourCol/reservation_duration_* are the end), duration (minutes), user_id (client),
 *   servant_id (resource), description (caption), notes, second_notes, state (appointment_state_slot =
 *   in the grid, appointment_state_list = parked: every date field -1, or a copy's kept date), status (changed flag),
 *   two reminder types, scode (service code), cost, notification masks. Row _id 0 is AddAppointmentActivity's scratch row.
 * - clients (clients_table_name = db_table_clients = customer_details_table_name): the persons
 *   booked; first_name, last_name, mobile, email, address, notes, servant_id, color.
 * - servants (servants_table_name = customers_table_name): the resources an appointment is booked
 *   with, the "customer" of CustomerLookup, SearchServiceReservationActivity and ReportWriter;
 *   first_name, last_name, notes, color (colour index), scheduling_allowed, show_in_calendar.
 * - services (events_table_name): name, duration, price, notes; a service code is "id[:price],..."
 * - tasks (tdl_table_name): the to-do list; appointment_log: AppointmentLogger's entries.
 * SettingsStore.initDatabase adds the config table, the week-day opening table and its seed tables.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private final Context context;

    public DatabaseHelper(Context context) {
        // Version 1: SettingsStore and CsAppMl21Activity set the version to 1 themselves.
        super(context.getApplicationContext(), "reservations.db", null, 1);
        // The application context is kept instead of the caller's, so a helper kept across calls
        // does not hold an activity; every name lookup in s goes through it.
        this.context = context.getApplicationContext();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Integer start and end fields let other helpers compute minutes in SQL as hour*60+minute.
        // The -1 defaults mean none: AlarmScheduler skips a reminder type of -1, and an unset
        // client or servant is -1. New rows take the grid state and the unchanged status unless
        // the caller sets them.
        db.execSQL("CREATE TABLE " + s(R.string.appointments_table_name) + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + s(R.string.appointment_year) + " INTEGER," + s(R.string.appointment_month_of_year) + " INTEGER,"
                + s(R.string.appointment_day_of_month) + " INTEGER," + s(R.string.appointment_hour_of_day) + " INTEGER,"
                + s(R.string.appointment_minute) + " INTEGER," + s(R.string.appointment_end_hour) + " INTEGER,"
                + s(R.string.appointment_end_minute) + " INTEGER," + s(R.string.appointment_duration_minutes) + " INTEGER DEFAULT -1,"
                + s(R.string.appointment_user_id) + " INTEGER DEFAULT -1," + s(R.string.appointment_servant_id) + " INTEGER DEFAULT -1,"
                + s(R.string.appointment_description) + " TEXT DEFAULT ''," + s(R.string.appointment_notes) + " TEXT DEFAULT '',"
                + s(R.string.appointment_second_notes) + " TEXT DEFAULT '',"
                + s(R.string.appointment_state) + " INTEGER DEFAULT " + context.getResources().getInteger(R.integer.appointment_state_slot) + ","
                + s(R.string.appointment_status) + " INTEGER DEFAULT " + context.getResources().getInteger(R.integer.appointment_status_unchanged) + ","
                + s(R.string.appointment_notification) + " INTEGER DEFAULT -1," + s(R.string.appointment_notification_option_two) + " INTEGER DEFAULT -1,"
                + s(R.string.appointment_scode) + " TEXT DEFAULT ''," + s(R.string.appointment_cost) + " REAL DEFAULT 0,"
                + s(R.string.appointment_notification_mask) + " INTEGER DEFAULT 0," + s(R.string.appointment_notification_mask_id) + " INTEGER DEFAULT 0)");
        // A client's servant defaults to 1, the _id that the servant seeded below receives, since
        // AUTOINCREMENT starts at 1 in a new table.
        db.execSQL("CREATE TABLE " + s(R.string.clients_table_name) + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + s(R.string.client_first_name) + " TEXT DEFAULT ''," + s(R.string.client_last_name) + " TEXT DEFAULT '',"
                + s(R.string.client_cell_number) + " TEXT DEFAULT ''," + s(R.string.client_email) + " TEXT DEFAULT '',"
                + s(R.string.client_address) + " TEXT DEFAULT ''," + s(R.string.client_notes) + " TEXT DEFAULT '',"
                + s(R.string.client_servant_id) + " INTEGER DEFAULT 1," + s(R.string.col_type) + " INTEGER DEFAULT 0)");
        // Colour defaults to palette index 1, and scheduling_allowed and show_in_calendar default
        // to 1, so a new servant takes appointments and is shown.
        db.execSQL("CREATE TABLE " + s(R.string.servants_table_name) + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + s(R.string.servant_first_name) + " TEXT DEFAULT ''," + s(R.string.servant_last_name) + " TEXT DEFAULT '',"
                + s(R.string.customer_notes) + " TEXT DEFAULT ''," + s(R.string.color_color_id) + " INTEGER DEFAULT 1,"
                + s(R.string.appointment_scheduling_allowed) + " INTEGER DEFAULT 1," + s(R.string.eventresource_show_in_calendar) + " INTEGER DEFAULT 1)");
        db.execSQL("CREATE TABLE " + s(R.string.events_table_name) + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + s(R.string.event_name) + " TEXT DEFAULT ''," + s(R.string.event_duration) + " INTEGER DEFAULT 0,"
                + s(R.string.event_price) + " REAL DEFAULT 0," + s(R.string.event_notes) + " TEXT DEFAULT '')");
        // Links to other rows default to -1 when none, and the due and done fields default to 0.
        db.execSQL("CREATE TABLE " + s(R.string.tdl_table_name) + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + s(R.string.tdl_due) + " INTEGER DEFAULT 0," + s(R.string.tdl_cust_record_id) + " INTEGER DEFAULT -1,"
                + s(R.string.tdl_done) + " INTEGER DEFAULT 0," + s(R.string.tdl_rule_id) + " INTEGER DEFAULT -1,"
                + s(R.string.tdl_title) + " TEXT DEFAULT ''," + s(R.string.tdl_notes) + " TEXT DEFAULT ''," + s(R.string.tdl_comments) + " TEXT DEFAULT '')");
        // The log columns have no defaults, so AppointmentLogger.log supplies all three values.
        db.execSQL("CREATE TABLE " + s(R.string.log_table) + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + s(R.string.log_appointment_id) + " INTEGER," + s(R.string.log_code) + " INTEGER," + s(R.string.log_time) + " INTEGER)");
        // Appointments need a servant that allows scheduling; the first one is the default.
        ContentValues servant = new ContentValues();
        // Only the first name is set; every other column takes its default.
        servant.put(s(R.string.servant_first_name), s(R.string.standard));
        db.insert(s(R.string.servants_table_name), null, servant);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Adds the settings the code reads but SettingsStore.initDatabase does not seed, once its config
     * table exists. Existing rows are kept.
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
        // A read-only database cannot take the inserts, so seeding waits for a writable open.
        if (db.isReadOnly()) return;
        // A flat list of name and value pairs, read two at a time: the view preference, a
        // 30-minute time slot, default duration 0, default time and period -1, and a message
        // template joined from the tpl_date, tpl_duration and tpl_signature strings.
        String[] defaults = {s(R.string.preferenceKeyAppView), "" + context.getResources().getInteger(R.integer.showInEventFirst),
                s(R.string.setting_name_time_slot_minutes), "30", s(R.string.setting_name_default_duration), "0",
                s(R.string.setting_name_default_time), "-1", s(R.string.setting_name_default_time_period), "-1",
                s(R.string.setting_message_template), s(R.string.tpl_date) + " (" + s(R.string.tpl_duration) + ")\n" + s(R.string.tpl_signature)};
        try {
            for (int i = 0; i < defaults.length; i += 2) {
                // Bound arguments keep the values out of the SQL text, and INSERT OR IGNORE skips
                // a pair whose insert would break a constraint on the table.
                db.execSQL("INSERT OR IGNORE INTO " + s(R.string.config_table) + "(" + s(R.string.name) + "," + s(R.string.value) + ") VALUES (?,?)",
                        new Object[] {defaults[i], defaults[i + 1]});
            }
        } catch (SQLException e) {
            // no config table yet: initDatabase has not run
        }
    }

    private String s(int id) {
        return context.getString(id);
    }

    /** The row with this _id as typed values without the _id, or null when there is none. */
    static ContentValues readRow(DatabaseHelper db, String table, long id) {
        // A null column list reads every column, and the id is a bound argument.
        Cursor cursor = db.getReadableDatabase().query(table, null, "_id = ?", new String[] {"" + id}, null, null, null);
        // Only the first row is read; _id is the primary key, so there is at most one.
        ContentValues values = cursor.moveToFirst() ? toValues(cursor) : null;
        cursor.close();
        return values;
    }

    /** The cursor's current row as typed values, without the _id column. */
    static ContentValues toValues(Cursor cursor) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            String column = cursor.getColumnName(i);
            // Leaving _id out means the values carry no key, so callers such as
            // ColorResolver.getRecords read the id themselves.
            if (column.equals("_id")) continue;
            // Integers are read as long and floats as double so no value is narrowed; every other
            // type, text included, is read as a string.
            switch (cursor.getType(i)) {
                case Cursor.FIELD_TYPE_NULL: values.putNull(column); break;
                case Cursor.FIELD_TYPE_INTEGER: values.put(column, cursor.getLong(i)); break;
                case Cursor.FIELD_TYPE_FLOAT: values.put(column, cursor.getDouble(i)); break;
                default: values.put(column, cursor.getString(i));
            }
        }
        return values;
    }
}
