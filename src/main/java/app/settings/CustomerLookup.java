/*
 * Each method opens its own DatabaseHelper on the given context and closes it before returning, so
 * callers never hold a database handle.
 */
package app.settings;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

/**
 * Reads the servants table: the resources appointments are booked with, which ReportWriter and the
 * resource search call customers.
 */
public class CustomerLookup {

    /** The servant row, or null when there is none. */
    public static ContentValues find(Context ctx, long id) {
        DatabaseHelper db = new DatabaseHelper(ctx);
        ContentValues values = DatabaseHelper.readRow(db, ctx.getString(R.string.servants_table_name), id);
        db.close();
        return values;
    }

    /** Every servant's id and "first last" name. */
    public static ClientHistoryMap loadCustomers(Context ctx) {
        DatabaseHelper db = new DatabaseHelper(ctx);
        ClientHistoryMap map = new ClientHistoryMap();
        // The names come from ColorResolver.getNameMap; the recency list and the selection start
        // empty.
        map.putAll(ColorResolver.getNameMap(ctx, db));
        db.close();
        return map;
    }

    /** The first servant that takes appointments, or -1. */
    public static long loadDefaultServant(Context ctx) {
        DatabaseHelper db = new DatabaseHelper(ctx);
        // Picks servants with scheduling_allowed not 0, lowest _id first, one row only. The
        // servant seeded by onCreate has scheduling allowed by default, so a fresh database
        // returns that one.
        Cursor cursor = db.getReadableDatabase().query(ctx.getString(R.string.servants_table_name), new String[] {"_id"},
                ctx.getString(R.string.appointment_scheduling_allowed) + " <> 0", null, null, null, "_id", "1");
        long id = cursor.moveToFirst() ? cursor.getLong(0) : -1;
        cursor.close();
        db.close();
        return id;
    }
}
