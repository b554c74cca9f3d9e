/*
 * Loads the whole to-do table into memory, one EventRecord per row, ordered by the tdl_due column.
 */
package app.settings;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

/**
 * Reads the to-do table (tdl_table_name).
 */
public class TaskListProvider {

    /** Every task, by due time. */
    public static ArrayList<EventRecord> getTasks(Context ctx, DatabaseHelper db) {
        ArrayList<EventRecord> tasks = new ArrayList<>();
        Cursor cursor = db.getReadableDatabase().query(ctx.getString(R.string.tdl_table_name), null, null, null, null, null,
                ctx.getString(R.string.tdl_due));
        while (cursor.moveToNext()) {
            // Each record carries the row's _id and all its columns as values; an empty table
            // gives an empty list.
            tasks.add(new EventRecord(cursor.getLong(cursor.getColumnIndex("_id")), DatabaseHelper.toValues(cursor)));
        }
        cursor.close();
        return tasks;
    }
}
