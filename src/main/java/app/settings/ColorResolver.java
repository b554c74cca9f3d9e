/*
 * Maps palette indexes to colours and reads the servants table for per-servant colour and name
 * maps. getRecords is the single reader; loadColors and getNameMap each call it and fold its rows
 * into a map keyed by servant id, so every map call runs its own query.
 */
package app.settings;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The colour palette (index 0..15) and the servants' colours and names.
 */
public class ColorResolver {
    /** The palette as ARGB values; index 0 is the neutral colour. */
    public static final int[] colors = {0xffffffff, 0xffaaccaa, 0xffaabbfe, 0xffdd9988, 0xffcccc88, 0xff99cec3, 0xffc692de, 0xffdb91de,
            0xffc2d587, 0xff77b6c6, 0xffd1b777, 0xffb7cafa, 0xffa7daea, 0xffb1ceb7, 0xfffba7da, 0xffe7b1a1};
    /**
     * Parallel to colors by index, with 16 entries; index 0 is the system dark grey instead of an
     * app colour resource.
     */
    private static final int[] backgrounds = {android.R.color.darker_gray, R.color.activity_1, R.color.activity_2, R.color.activity_3,
            R.color.activity_4, R.color.activity_5, R.color.activity_6, R.color.activity_7, R.color.activity_8, R.color.activity_9,
            R.color.activity_10, R.color.activity_11, R.color.activity_12, R.color.activity_13, R.color.activity_14, R.color.activity_15};

    /** The background resource of a palette index; the neutral one for a missing or unknown index. */
    public static int getColorResource(Context ctx, Integer index) {
        // A null or out-of-range index falls back to entry 0, so both 16 and -1 give the neutral
        // background.
        return index == null || index < 0 || index >= backgrounds.length ? backgrounds[0] : backgrounds[index];
    }

    /** The servant row (colour, scheduling and calendar flags), or null when there is none. */
    public static ContentValues getColorRecord(long servantId, Context ctx, DatabaseHelper db) {
        return DatabaseHelper.readRow(db, ctx.getString(R.string.servants_table_name), servantId);
    }

    /** Every servant with its row. */
    public static ArrayList<EventRecord> getRecords(Context ctx, DatabaseHelper db) {
        ArrayList<EventRecord> records = new ArrayList<>();
        // Ordered by _id, so servants come back in the order their ids were assigned; all columns
        // are read.
        Cursor cursor = db.getReadableDatabase().query(ctx.getString(R.string.servants_table_name), null, null, null, null, null, "_id");
        while (cursor.moveToNext()) {
            // toValues leaves out _id, so the id is read here and stored beside the values.
            records.add(new EventRecord(cursor.getLong(cursor.getColumnIndex("_id")), DatabaseHelper.toValues(cursor)));
        }
        cursor.close();
        return records;
    }

    /** Servant id to the background resource of its colour. */
    public static HashMap<Long, Integer> loadColors(Context ctx, DatabaseHelper db) {
        HashMap<Long, Integer> map = new HashMap<>();
        for (EventRecord record : getRecords(ctx, db)) {
            // A missing or null colour column gives a null index, and with it the neutral
            // background.
            map.put(record.getId(), getColorResource(ctx, record.getValues().getAsInteger(ctx.getString(R.string.color_color_id))));
        }
        return map;
    }

    /** Servant id to its "first last" name. */
    public static HashMap<Long, String> getNameMap(Context ctx, DatabaseHelper db) {
        HashMap<Long, String> map = new HashMap<>();
        for (EventRecord record : getRecords(ctx, db)) {
            // trim removes the space left over when one of the two names is empty.
            map.put(record.getId(), (record.getValues().getAsString(ctx.getString(R.string.servant_first_name)) + " "
                    + record.getValues().getAsString(ctx.getString(R.string.servant_last_name))).trim());
        }
        return map;
    }
}
