/*
 * update looks up all widget instances and returns before any database work when there are none.
 * Otherwise it builds one RemoteViews with today's full date and the lines from dayLines, and
 * pushes the same views to every id. dayLines joins each appointment to its client in a single
 * query and opens and closes its own helper per call.
 */
package gmin.app.reservations.hr.free.wdg;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.database.Cursor;
import android.widget.RemoteViews;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;

import app.settings.DatabaseHelper;
import gmin.app.reservations.hr.free.R;

/**
 * Fills the home-screen widgets (DayWidgetProvider) with today's appointments: one line each,
 * start-end and the caption, or the client's name when the caption is empty.
 */
public class WidgetService {

    public static void update(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, DayWidgetProvider.class));
        if (ids == null || ids.length == 0) return;

        Calendar today = Calendar.getInstance();
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_day);
        // FULL gives the long date in the device locale, with the weekday and the month spelled
        // out.
        views.setTextViewText(R.id.widget_day_title, DateFormat.getDateInstance(DateFormat.FULL).format(today.getTime()));
        String lines = dayLines(context, today);
        // An empty result shows the "no appointments" text instead of a blank widget.
        views.setTextViewText(R.id.widget_day_list, lines.isEmpty() ? context.getString(R.string.widget_day_empty) : lines);
        manager.updateAppWidget(ids, views);
    }

    private static String dayLines(Context c, Calendar day) {
        String a = c.getString(R.string.appointments_table_name);
        // LEFT JOIN keeps appointments whose client row is missing; their name columns come back
        // null. ORDER BY 1, 2 sorts by start hour, then start minute. Rows with _id 0 are left
        // out.
        String sql = "SELECT a." + c.getString(R.string.appointment_hour_of_day) + ", a." + c.getString(R.string.appointment_minute)
                + ", a." + c.getString(R.string.appointment_end_hour) + ", a." + c.getString(R.string.appointment_end_minute)
                + ", a." + c.getString(R.string.appointment_description) + ", k." + c.getString(R.string.client_first_name)
                + ", k." + c.getString(R.string.client_last_name)
                + " FROM " + a + " a LEFT JOIN " + c.getString(R.string.clients_table_name) + " k ON k._id = a." + c.getString(R.string.appointment_user_id)
                + " WHERE a._id <> 0 AND a." + c.getString(R.string.appointment_year) + " = ? AND a." + c.getString(R.string.appointment_month_of_year)
                + " = ? AND a." + c.getString(R.string.appointment_day_of_month) + " = ? ORDER BY 1, 2";
        StringBuilder lines = new StringBuilder();
        DatabaseHelper db = new DatabaseHelper(c);
        // The month is bound as Calendar's 0-based value, the same form in which the appointments
        // store it.
        Cursor cursor = db.getReadableDatabase().rawQuery(sql, new String[] {
                "" + day.get(Calendar.YEAR), "" + day.get(Calendar.MONTH), "" + day.get(Calendar.DATE)});
        while (cursor.moveToNext()) {
            String text = cursor.isNull(4) ? "" : cursor.getString(4);
            if (text.isEmpty()) {
                // trim drops the extra space when one name part is missing; with no description
                // and no name, the line shows the times only.
                text = ((cursor.isNull(5) ? "" : cursor.getString(5) + " ") + (cursor.isNull(6) ? "" : cursor.getString(6))).trim();
            }
            if (lines.length() > 0) lines.append('\n');
            // Locale.ROOT keeps ASCII digits; for example, 9, 5, 10, 0 gives "09:05-10:00 ".
            lines.append(String.format(Locale.ROOT, "%02d:%02d-%02d:%02d ", cursor.getInt(0), cursor.getInt(1), cursor.getInt(2), cursor.getInt(3)))
                    .append(text);
        }
        cursor.close();
        db.close();
        return lines.toString();
    }
}
