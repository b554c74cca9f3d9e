/*
 * Reads one client row by id through a DatabaseHelper that it opens for this call, so callers need
 * no helper of their own.
 */
package app.settings;

import android.content.ContentValues;
import android.content.Context;

/**
 * Reads one row of the clients table for callers that hold no DatabaseHelper.
 */
public class EventLookup {

    /** The client row, or null when there is none. */
    public static ContentValues findUser(Context ctx, long id) {
        DatabaseHelper db = new DatabaseHelper(ctx);
        ContentValues values = ItemDetailsReader.readItem(id, ctx, db);
        // The helper is closed before the row is returned, so each call opens a fresh one.
        db.close();
        return values;
    }
}
