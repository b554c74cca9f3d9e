/*
 * Reads the weekday table whose rows hold each day of the week's open flag and hours. load returns
 * every row, ordered by the weekday column. loadException scans that list for one weekday and
 * gives back an empty ContentValues when no row matches, which ItemRepository.isBlocked then reads
 * as a closed day.
 */
package app.settings;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

/**
 * Reads the week-day opening table that SettingsStore.initDatabase seeds: weekday (Calendar.DAY_OF_WEEK),
 * active_day (1 = open) and the opening and closing hour and minute.
 */
public class ExceptionLoader {

    public static ArrayList<ContentValues> load(Context ctx, DatabaseHelper db) {
        ArrayList<ContentValues> rows = new ArrayList<>();
        // Rows are ordered by ascending weekday value.
        Cursor cursor = db.getReadableDatabase().query(ctx.getString(R.string.attributesdaysoff_table), null, null, null, null, null,
                ctx.getString(R.string.weekday));
        while (cursor.moveToNext()) rows.add(DatabaseHelper.toValues(cursor));
        cursor.close();
        return rows;
    }

    /** The row of this weekday; empty values when there is none. */
    public static ContentValues loadException(int dayOfWeek, Context ctx, DatabaseHelper db) {
        // Each call reads the whole table again, and the first row with a matching weekday wins.
        for (ContentValues row : load(ctx, db)) {
            if (row.getAsInteger(ctx.getString(R.string.weekday)) == dayOfWeek) return row;
        }
        // A fresh empty set is returned, so getAsInteger on it yields null instead of failing.
        return new ContentValues();
    }
}
