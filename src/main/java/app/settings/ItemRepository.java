/*
 * Reads and changes rows of the appointments table, either one row by id or all appointments of a
 * day that stand in the grid, meaning their state equals the appointment_state_slot integer
 * resource. Day-wide operations share placedWhere and placedArgs, whose four placeholders and four
 * arguments must stay in the same year, month, day, state order; day builds the date columns to
 * write. The class also builds an SMS batch for a day, counts a client's earlier or later
 * appointments, reads contact flags, and prices service codes of the form "id[:price],..." using
 * service rows from ValueCalculator.
 */
package app.settings;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.common.SmsRequest;
import data.ItemEntry;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Reads and writes rows of the appointments table (see DatabaseHelper for the schema).
 */
public class ItemRepository {

    /** The appointment row without its _id, or null when there is none. */
    public static ContentValues loadAppointment(long id, Context ctx, DatabaseHelper db) {
        // readRow is given the table name and reads the row by its _id.
        return DatabaseHelper.readRow(db, ctx.getString(R.string.appointments_table_name), id);
    }

    /** Inserts the row (an explicit _id, such as the scratch row 0, is kept); returns the new id. */
    public static long insertItem(ContentValues values, Context ctx, DatabaseHelper db) {
        // SQLiteDatabase.insert returns -1 when the row could not be written, and the caller gets
        // that value as it is.
        return db.getWritableDatabase().insert(ctx.getString(R.string.appointments_table_name), null, values);
    }

    public static void updateItem(long id, ContentValues values, Context ctx, DatabaseHelper db) {
        // The id goes in as a string argument to the _id placeholder; columns not in values are
        // left as they are.
        db.getWritableDatabase().update(ctx.getString(R.string.appointments_table_name), values, "_id = ?", new String[] {"" + id});
    }

    public static void deleteItem(long id, Context ctx, DatabaseHelper db) {
        db.getWritableDatabase().delete(ctx.getString(R.string.appointments_table_name), "_id = ?", new String[] {"" + id});
    }

    /** Deletes every appointment of the day in the grid (a parked copy keeps its date and stays). */
    public static void deleteDay(Context ctx, DatabaseHelper db, int y, int m, int d) {
        // Rows in any other state are kept, even when they carry this date.
        db.getWritableDatabase().delete(ctx.getString(R.string.appointments_table_name), placedWhere(ctx), placedArgs(ctx, y, m, d));
    }

    /** Moves every appointment of the day fy/fm/fd in the grid to the day ty/tm/td. */
    public static void moveDay(Context ctx, DatabaseHelper db, int fy, int fm, int fd, int ty, int tm, int td) {
        // Only the three date columns are rewritten; times, client and state stay, so moved rows
        // keep their hours.
        db.getWritableDatabase().update(ctx.getString(R.string.appointments_table_name), day(ctx, ty, tm, td), placedWhere(ctx), placedArgs(ctx, fy, fm, fd));
    }

    /** Copies every appointment of the day fy/fm/fd in the grid to the day ty/tm/td. */
    public static void copyDay(Context ctx, DatabaseHelper db, int fy, int fm, int fd, int ty, int tm, int td) {
        String table = ctx.getString(R.string.appointments_table_name);
        // Every matching row is read and the cursor closed before any insert, so copies written to
        // the same day are never read back as sources.
        Cursor cursor = db.getReadableDatabase().query(table, null, placedWhere(ctx), placedArgs(ctx, fy, fm, fd), null, null, null);
        ArrayList<ContentValues> rows = new ArrayList<>();
        while (cursor.moveToNext()) rows.add(DatabaseHelper.toValues(cursor));
        cursor.close();
        for (ContentValues row : rows) {
            // Only the date columns are overwritten; the other columns, state included, are copied
            // as read.
            row.putAll(day(ctx, ty, tm, td));
            db.getWritableDatabase().insert(table, null, row);
        }
    }

    /** A day is blocked when its weekday is not an open day of the week-day table. */
    public static boolean isBlocked(Context ctx, DatabaseHelper db, int y, int m, int d) {
        Calendar cal = Calendar.getInstance();
        // Calendar counts months from 0, so m must be in that form for the weekday to be right.
        // The time of day stays at the current time, which does not change the weekday.
        cal.set(y, m, d);
        // When the weekday has no row, the empty set yields null here.
        Integer open = ExceptionLoader.loadException(cal.get(Calendar.DAY_OF_WEEK), ctx, db).getAsInteger(ctx.getString(R.string.tvIsHolKey));
        // Only a stored 1 counts as open; null, 0 or any other value blocks the day.
        return open == null || open != 1;
    }

    /** One SMS per appointment of the day in the grid whose client has a mobile number. */
    public static SmsRequest buildSms(Context ctx, DatabaseHelper db, int y, int m, int d) {
        SmsRequest request = new SmsRequest();
        Cursor cursor = db.getReadableDatabase().query(ctx.getString(R.string.appointments_table_name), null,
                placedWhere(ctx), placedArgs(ctx, y, m, d), null, null,
                ctx.getString(R.string.appointment_hour_of_day) + "," + ctx.getString(R.string.appointment_minute));
        while (cursor.moveToNext()) {
            ContentValues appt = DatabaseHelper.toValues(cursor);
            ContentValues client = ItemDetailsReader.readItem(appt.getAsLong(ctx.getString(R.string.appointment_user_id)), ctx, db);
            String number = client == null ? null : client.getAsString(ctx.getString(R.string.client_cell_number));
            // Appointments without a client, or whose trimmed number has fewer than four
            // characters, get no message.
            if (number == null || number.trim().length() < 4) continue;
            // Each entry holds "first last", the trimmed number, and the start time as HH:MM.
            request.add(client.getAsString(ctx.getString(R.string.client_first_name)) + " " + client.getAsString(ctx.getString(R.string.client_last_name)),
                    number.trim(), DateFormatter.formatTime(ctx, appt.getAsInteger(ctx.getString(R.string.appointment_hour_of_day)),
                            appt.getAsInteger(ctx.getString(R.string.appointment_minute))));
        }
        cursor.close();
        return request;
    }

    /**
     * The number of the client's appointments in the grid before (kind 0) or after (kind 1) this
     * appointment.
     */
    public static String getCount(Context ctx, DatabaseHelper db, long id, int kind) {
        // A missing appointment counts as having no appointments either way.
        ContentValues appt = loadAppointment(id, ctx, db);
        if (appt == null) return "0";
        // This SQL expression packs the date and time into one number with the same weights as own
        // below, so comparing the two orders appointments by their start.
        String key = ctx.getString(R.string.appointment_year) + "*100000000+" + ctx.getString(R.string.appointment_month_of_year) + "*1000000+"
                + ctx.getString(R.string.appointment_day_of_month) + "*10000+" + ctx.getString(R.string.appointment_hour_of_day) + "*100+"
                + ctx.getString(R.string.appointment_minute);
        // Example: year 2029, month 2, day 5 at 10:30 gives 202902051030.
        long own = ((appt.getAsLong(ctx.getString(R.string.appointment_year)) * 100 + appt.getAsLong(ctx.getString(R.string.appointment_month_of_year))) * 100
                + appt.getAsLong(ctx.getString(R.string.appointment_day_of_month))) * 10000
                + appt.getAsLong(ctx.getString(R.string.appointment_hour_of_day)) * 100 + appt.getAsLong(ctx.getString(R.string.appointment_minute));
        // Only the same client's grid appointments are counted, and _id <> ? keeps this
        // appointment out of both counts; any kind other than 0 counts the later ones. The bound
        // value arrives as text, and SQLite ranks every number below every text, so the CAST is
        // what makes the comparison numeric.
        Cursor cursor = db.getReadableDatabase().query(ctx.getString(R.string.appointments_table_name), new String[] {"COUNT(*)"},
                ctx.getString(R.string.appointment_user_id) + " = ? AND " + ctx.getString(R.string.appointment_state) + " = ? AND _id <> ? AND "
                        + key + (kind == 0 ? " < CAST(? AS INTEGER)" : " > CAST(? AS INTEGER)"),
                new String[] {appt.getAsString(ctx.getString(R.string.appointment_user_id)),
                        "" + ctx.getResources().getInteger(R.integer.appointment_state_slot), "" + id, "" + own}, null, null, null);
        // COUNT(*) always returns exactly one row, so moveToFirst finds it.
        cursor.moveToFirst();
        String count = "" + cursor.getInt(0);
        cursor.close();
        return count;
    }

    /** Bit 1: the client has a mobile number, bit 2: an e-mail address. */
    public static int getFlags(String customerId, Context ctx, DatabaseHelper db) {
        int flags = 0;
        try {
            // An id that is not a number leaves the flags at 0, through the catch below.
            ContentValues client = ItemDetailsReader.readItem(Long.parseLong(customerId.trim()), ctx, db);
            if (client != null && client.getAsString(ctx.getString(R.string.client_cell_number)).trim().length() >= 4) flags |= 1;
            // Example: a client with both a mobile number and an e-mail address gives 1 | 2 = 3.
            if (client != null && client.getAsString(ctx.getString(R.string.client_email)).trim().length() >= 4) flags |= 2;
        } catch (NumberFormatException e) {
        }
        return flags;
    }

    /** "txt": the services of the code, as in getPriceSummary. */
    public static ContentValues loadExtraText(long id, String code, Context ctx, DatabaseHelper db) {
        ContentValues values = new ContentValues();
        // The full summary, total included, is computed, but only its text is kept.
        values.put("txt", getPriceSummary(id, code, ctx, db).getAsString("txt"));
        return values;
    }

    /** The entries of a service code "id[:price],...": the price is -1 when not given. */
    public static ArrayList<ItemEntry> getEntries(String code) {
        ArrayList<ItemEntry> entries = new ArrayList<>();
        // A null code gives an empty list; "" gives one empty part, which fails to parse and is
        // skipped.
        if (code == null) return entries;
        // Example: "12:30.5, 7" gives the entries (12, 30.5) and (7, -1).
        for (String part : code.split(",")) {
            String[] idPrice = part.trim().split(":");
            try {
                // A part whose id or price does not parse is dropped without stopping the rest.
                entries.add(new ItemEntry(Long.parseLong(idPrice[0].trim()), idPrice.length > 1 ? Double.parseDouble(idPrice[1].trim()) : -1));
            } catch (NumberFormatException e) {
            }
        }
        return entries;
    }

    /**
     * "txt": one line "name price" per service of the code; "tot": their sum, less the appointment's
     * cost taken as a percentage, as the editor's summary shows it.
     */
    public static ContentValues getPriceSummary(long id, String code, Context ctx, DatabaseHelper db) {
        StringBuilder text = new StringBuilder();
        double total = 0;
        for (ItemEntry entry : getEntries(code)) {
            ContentValues service = ValueCalculator.getValues(entry.getId(), ctx, db);
            // Codes for services with no row are skipped and add neither text nor price.
            if (service == null) continue;
            // A price of -1 means none was given, so the service's own LABEL_STAKE value is used;
            // an explicit -1 in the code is treated the same way.
            double price = entry.getPrice() != -1 ? entry.getPrice() : service.getAsDouble(ctx.getString(R.string.LABEL_STAKE));
            if (text.length() > 0) text.append("\n");
            text.append(service.getAsString(ctx.getString(R.string.LABEL_SELECTION))).append(" ").append(price);
            total += price;
        }
        ContentValues appt = loadAppointment(id, ctx, db);
        Double reduction = appt == null ? null : appt.getAsDouble(ctx.getString(R.string.appointment_cost));
        // Example: services of 30 and 20 with a cost of 10 give 50 - 5 = 45. A missing, zero or
        // negative cost leaves the sum whole.
        if (reduction != null && reduction > 0) total -= total * reduction / 100;
        ContentValues values = new ContentValues();
        values.put("txt", text.toString());
        values.put("tot", total);
        return values;
    }

    private static String dayWhere(Context ctx) {
        // Three placeholders, bound by placedArgs in year, month, day order.
        return ctx.getString(R.string.appointment_year) + " = ? AND " + ctx.getString(R.string.appointment_month_of_year) + " = ? AND "
                + ctx.getString(R.string.appointment_day_of_month) + " = ?";
    }

    /** The appointments of a day that stand in the grid: placedArgs gives y, m, d and the state. */
    private static String placedWhere(Context ctx) {
        return dayWhere(ctx) + " AND " + ctx.getString(R.string.appointment_state) + " = ?";
    }

    private static String[] placedArgs(Context ctx, int y, int m, int d) {
        // The state argument comes last, to match the placeholder that placedWhere appends after
        // the date.
        return new String[] {"" + y, "" + m, "" + d, "" + ctx.getResources().getInteger(R.integer.appointment_state_slot)};
    }

    private static ContentValues day(Context ctx, int y, int m, int d) {
        // Used as the new values in moveDay, and merged into each copied row in copyDay.
        ContentValues values = new ContentValues();
        values.put(ctx.getString(R.string.appointment_year), y);
        values.put(ctx.getString(R.string.appointment_month_of_year), m);
        values.put(ctx.getString(R.string.appointment_day_of_month), d);
        return values;
    }
}
