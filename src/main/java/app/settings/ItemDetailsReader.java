/*
 * Reads client rows by id and picks single fields out of them for display. readField maps a small
 * field number to a column and builds the full name from the first-name and last-name columns. A
 * missing client, an unknown field number or a null value all become an empty string.
 */
package app.settings;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;

/**
 * Reads the clients table (the persons booked).
 */
public class ItemDetailsReader {

    /** The client row, or null when there is none. */
    public static ContentValues readItem(long id, Context ctx, DatabaseHelper db) {
        return DatabaseHelper.readRow(db, ctx.getString(R.string.clients_table_name), id);
    }

    /**
     * One field of the client: 0 first name, 1 last name, 2 "first last", 3 mobile, 4 e-mail,
     * 5 address; "" when the client or field is missing.
     */
    public static String readField(Context ctx, DatabaseHelper db, long id, int field) {
        ContentValues client = readItem(id, ctx, db);
        if (client == null) return "";
        // Index 2 holds 0 only to keep the positions aligned; field 2 is answered on the next line
        // and never reaches this lookup.
        int[] columns = {R.string.client_first_name, R.string.client_last_name, 0, R.string.client_cell_number, R.string.client_email, R.string.client_address};
        // Trimmed so that an empty first or last name leaves no stray space at the edge.
        if (field == 2) return (client.getAsString(ctx.getString(columns[0])) + " " + client.getAsString(ctx.getString(columns[1]))).trim();
        // Any field below 0 or above 5 yields null here, and so "".
        String value = field >= 0 && field < columns.length ? client.getAsString(ctx.getString(columns[field])) : null;
        return value == null ? "" : value;
    }

    /** The readers always query the database, so there is nothing cached to reload. */
    public static void refresh(Activity act, DatabaseHelper db) {
    }
}
