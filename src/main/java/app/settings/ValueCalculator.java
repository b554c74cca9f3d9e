/*
 * Looks up one row of the events table by id through DatabaseHelper.readRow and returns its
 * values.
 */
package app.settings;

import android.content.ContentValues;
import android.content.Context;

/**
 * Reads one service: LABEL_SELECTION is its name, LABEL_STATUS its minutes, LABEL_STAKE its price.
 */
public class ValueCalculator {

    public static ContentValues getValues(long serviceId, Context ctx, DatabaseHelper db) {
        return DatabaseHelper.readRow(db, ctx.getString(R.string.events_table_name), serviceId);
    }
}
