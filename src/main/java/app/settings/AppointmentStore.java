/*
 * Static helpers over the appointments table that work in minutes of the day and in day keys.
 * updateSlot and hasConflict compare start and end as hour*60+minute. cleanup and getHourRange
 * filter whole days by a year*10000+month*100+day key, built once as SQL by dayKey(Context) and
 * once as a number by dayKey(Calendar). The two forms use the same formula, so they compare
 * directly, and only rows in the grid state are checked, deleted or ranged.
 */
package app.settings;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.Calendar;

/**
 * Slot-level writes and checks on the appointments table (see DatabaseHelper for the schema).
 */
public class AppointmentStore {

    public static long insert(Context ctx, DatabaseHelper db, ContentValues values) {
        // Delegates to ItemRepository.insertItem and returns whatever it returns.
        return ItemRepository.insertItem(values, ctx, db);
    }

    /**
     * Sets the state and the start of the appointment; the end moves with the start, so the length
     * stays (it is kept for a parked appointment too, whose start is -1:-1).
     */
    public static void updateSlot(Context ctx, DatabaseHelper db, long id, int state, int y, int m, int d, int h, int min) {
        ContentValues old = ItemRepository.loadAppointment(id, ctx, db);
        // An unknown id changes nothing and reports nothing.
        if (old == null) return;
        int length = DateFormatter.minutesBetween(old.getAsInteger(ctx.getString(R.string.appointment_hour_of_day)),
                old.getAsInteger(ctx.getString(R.string.appointment_minute)), old.getAsInteger(ctx.getString(R.string.appointment_end_hour)),
                old.getAsInteger(ctx.getString(R.string.appointment_end_minute)));
        ContentValues values = new ContentValues();
        values.put(ctx.getString(R.string.appointment_state), state);
        values.put(ctx.getString(R.string.appointment_year), y);
        values.put(ctx.getString(R.string.appointment_month_of_year), m);
        values.put(ctx.getString(R.string.appointment_day_of_month), d);
        values.put(ctx.getString(R.string.appointment_hour_of_day), h);
        values.put(ctx.getString(R.string.appointment_minute), min);
        // The end is the start plus the kept length, carried into hours: a start of 9:30 with a
        // 45-minute length gives 615 minutes, so end hour 10 and end minute 15.
        values.put(ctx.getString(R.string.appointment_end_hour), (h * 60 + min + length) / 60);
        values.put(ctx.getString(R.string.appointment_end_minute), (h * 60 + min + length) % 60);
        ItemRepository.updateItem(id, values, ctx, db);
    }

    /**
     * True when another appointment of the same servant in the grid on that day overlaps the time
     * from h:min for duration minutes. The appointment excludeId itself and parked copies do not count.
     */
    public static boolean hasConflict(Context ctx, DatabaseHelper db, int y, int m, int d, int h, int min, int duration,
                                      long servantId, long excludeId, ContentValues settings) {
        // SQL expressions for each row's start and end in minutes of the day.
        String start = ctx.getString(R.string.appointment_hour_of_day) + "*60+" + ctx.getString(R.string.appointment_minute);
        String end = ctx.getString(R.string.appointment_end_hour) + "*60+" + ctx.getString(R.string.appointment_end_minute);
        // Two ranges overlap when each starts before the other ends. Ends are exclusive, so a
        // booking from 10:00 to 11:00 (600 to 660) does not clash with a new one at 11:00 for 30
        // minutes, since 660 > 660 is false. The CASTs turn the bound text arguments into
        // integers, because a text value would not compare numerically with the integer
        // expressions.
        Cursor cursor = db.getReadableDatabase().query(ctx.getString(R.string.appointments_table_name), new String[] {"_id"},
                ctx.getString(R.string.appointment_year) + " = ? AND " + ctx.getString(R.string.appointment_month_of_year) + " = ? AND "
                        + ctx.getString(R.string.appointment_day_of_month) + " = ? AND " + ctx.getString(R.string.appointment_servant_id)
                        + " = ? AND _id <> ? AND " + start + " < CAST(? AS INTEGER) AND " + end + " > CAST(? AS INTEGER) AND "
                        + ctx.getString(R.string.appointment_state) + " = ?",
                new String[] {"" + y, "" + m, "" + d, "" + servantId, "" + excludeId, "" + (h * 60 + min + duration), "" + (h * 60 + min),
                        "" + ctx.getResources().getInteger(R.integer.appointment_state_slot)},
                null, null, null);
        // Any matching row is a conflict; only the count is needed, not the ids.
        boolean conflict = cursor.getCount() > 0;
        cursor.close();
        return conflict;
    }

    /**
     * Deletes the appointments in the grid that started more than days days before today; -1 (ALWAYS)
     * and 0 (an unknown setting) keep everything. Parked appointments stay, a copy with its date too.
     */
    public static void cleanup(Context ctx, DatabaseHelper db, int days) {
        // This also stops days = 0, which would otherwise delete every grid appointment before
        // today.
        if (days <= 0) return;
        Calendar cal = Calendar.getInstance();
        // Only the date matters, since dayKey drops the time of day: days = 30 deletes rows whose
        // day is earlier than the day 30 days back.
        cal.add(Calendar.DATE, -days);
        db.getWritableDatabase().delete(ctx.getString(R.string.appointments_table_name),
                ctx.getString(R.string.appointment_state) + " = ? AND " + dayKey(ctx) + " < CAST(? AS INTEGER)",
                new String[] {"" + ctx.getResources().getInteger(R.integer.appointment_state_slot), "" + dayKey(cal)});
    }

    /**
     * The earliest start hour and the latest end hour (rounded up to a whole hour) of the
     * appointments in the grid over days days from y/m/d; -1 where there is none.
     */
    public static int[] getHourRange(Context ctx, DatabaseHelper db, int y, int m, int d, int days) {
        Calendar cal = Calendar.getInstance();
        // set keeps the current time of day, which dayKey ignores.
        cal.set(y, m, d);
        long from = dayKey(cal);
        // The range is inclusive at both ends, so days = 7 covers the start day and the six after
        // it; days below 1 puts the end before the start and matches nothing.
        cal.add(Calendar.DATE, days - 1);
        // The second column adds 1 when the end minute is above 0, so an end of 17:15 counts as
        // hour 18 and an end of 17:00 as hour 17.
        Cursor cursor = db.getReadableDatabase().query(ctx.getString(R.string.appointments_table_name),
                new String[] {"MIN(" + ctx.getString(R.string.appointment_hour_of_day) + ")", "MAX(" + ctx.getString(R.string.appointment_end_hour) + " + (" + ctx.getString(R.string.appointment_end_minute) + " > 0))"},
                ctx.getString(R.string.appointment_state) + " = ? AND " + dayKey(ctx) + " BETWEEN CAST(? AS INTEGER) AND CAST(? AS INTEGER)",
                new String[] {"" + ctx.getResources().getInteger(R.integer.appointment_state_slot), "" + from, "" + dayKey(cal)}, null, null, null);
        // An aggregate query without GROUP BY always yields one row, so moveToFirst succeeds even
        // with no matches; MIN and MAX are then NULL and are read as -1.
        cursor.moveToFirst();
        int[] range = {cursor.isNull(0) ? -1 : cursor.getInt(0), cursor.isNull(1) ? -1 : cursor.getInt(1)};
        cursor.close();
        return range;
    }

    private static String dayKey(Context ctx) {
        return ctx.getString(R.string.appointment_year) + "*10000+" + ctx.getString(R.string.appointment_month_of_year) + "*100+"
                + ctx.getString(R.string.appointment_day_of_month);
    }

    private static long dayKey(Calendar cal) {
        // The month stays 0-based as in the table. Since both month and day are below 100, the
        // keys sort like dates: month index 2 and day 7 give year*10000+207. The long literal
        // keeps the product in long.
        return cal.get(Calendar.YEAR) * 10000L + cal.get(Calendar.MONTH) * 100 + cal.get(Calendar.DATE);
    }
}
