/*
 * Builds one line of to-do report HTML from a servant name, a title and a client looked up by id
 * through ItemDetailsReader.
 */
package app.popup;

import android.content.Context;
import android.text.TextUtils;

import app.settings.DatabaseHelper;
import app.settings.ItemDetailsReader;

/**
 * The HTML text of one booking in the to-do report.
 */
public class BookingFormatter {

    /** "servant: title (client first last)", HTML-encoded; missing parts are left out. */
    public static String format(Context ctx, DatabaseHelper db, String servantName, String title, String clientId) {
        // A null or empty servant name drops the prefix and a null title becomes empty, so when
        // both are missing only a client part can remain.
        String text = (servantName == null || servantName.isEmpty() ? "" : servantName + ": ") + (title == null ? "" : title);
        try {
            // A null or non-numeric client id makes parseLong throw NumberFormatException, and the
            // catch keeps the text without a client.
            String client = ItemDetailsReader.readField(ctx, db, Long.parseLong(clientId), 2);
            if (!client.isEmpty()) text += " (" + client + ")";
        } catch (NumberFormatException e) {
        }
        // Encoding after joining escapes characters such as < or & in every part, the client name
        // included.
        return TextUtils.htmlEncode(text);
    }
}
