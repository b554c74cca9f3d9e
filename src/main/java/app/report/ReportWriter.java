/*
 * Builds HTML reports from the reservations database and the app settings, writes each into an
 * "HTML" folder under an export path and can open it in ActHtmlViewerCL. Each export opens a
 * FileWriter (showing showErrorDialog and stopping when that fails), appends the raw header
 * template, adds tables from SQLite queries and lookup helpers, then writes the footer and closing
 * tags, flushes and closes. Finally it starts the viewer unless told not to or stopped early.
 * writeReservationTable, writeSummaryRow, formatDuration and htmlText are shared between exports.
 * The grid report calls writeTimeRuler for the slot count, then writeDayColumn once per day, and
 * writeDayColumn refills the static colorPalette. Append errors are mostly ignored.
 */
package app.report;

import app.settings.TaskListProvider;
import app.settings.DatabaseHelper;
import app.settings.EventRecord;
import app.settings.CustomerLookup;
import app.settings.AppointmentStore;
import app.settings.DateFormatter;
import app.settings.ViewStyler;
import app.settings.EventLookup;
import app.settings.SettingsStore;
import app.settings.ColorResolver;
import app.settings.ItemDetailsReader;
import app.settings.ItemRepository;

import app.event.EventItem;

import app.popup.BookingFormatter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.provider.BaseColumns;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import app.permission.PermissionHelper;

import gmin.app.lib.modcsappcommon.ActHtmlViewerCL;
import gmin.app.reservations.hr.free.R;
import gmin.app.reservations.hr.free.SearchReservationActivity;
import gmin.app.reservations.hr.free.CalendarViews;
import gmin.app.reservations.hr.free.tdl.ToDoTasksActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

/**
 * Has only static members and holds no instance state; the one shared field is colorPalette, which
 * writeDayColumn changes through initColorPalette. exportDailySummary, exportMonthlyReport and
 * showErrorDialog are synchronized on the class, so those three never run at the same time; the
 * other exports are not synchronized.
 */
public abstract class ReportWriter {

    /**
     * CSS colours for event blocks, indexed by the EventItem colour index in writeDayColumn. Entry
     * 0 keeps its declared value. initColorPalette overwrites entries 1 to 15 from colour
     * resources each time a day column is drawn, so in the code here those entries are read only
     * after that refresh.
     */
    static final String[] colorPalette = {
            "#ffffff",  "#aaccaa",  "#aabbfe",  "#dd9988",
            "#cccc88",  "#99cec3",  "#c692de",  "#db91de",
            "#c2d587",  "#77b6c6",  "#d1b777",  "#b7cafa",
            "#a7daea",  "#b1ceb7",  "#fba7da",  "#e7b1a1",
    };

    //định dạng riêng cho dòng Tổng cộng ở cuối bảng
    private static void writeSummaryRow(Context context, FileWriter fw,
                                        double total, int nColumns){

        // Writes one summary row at the end of a table whose heading row has nColumns cells; with
        // fewer than two columns nothing is written. The row holds the summary label, nColumns - 3
        // empty cells (none when that is below one), then the total wrapped in one more cell. So
        // nColumns 4 gives one empty cell and nColumns 3 gives none. Append errors are ignored, so
        // a failed write can leave a partial row.
        if(nColumns >= 2){
            // The pattern prints at most two decimals and drops trailing zeros: 12.5 prints as
            // 12.5, 12.0 as 12 and 3.456 as 3.46.
            NumberFormat df  = new DecimalFormat("#.##");

            // Only the first token of the currency setting is shown, split on a space or comma and
            // preceded by one space; a setting of "EUR, euro" yields " EUR".
            String currencyStr = " " +
                    SettingsStore.getSettingValue(context, context.getString(R.string.prefs_currency_code))
                            .split("[\\ ,]")[0].trim();

            // The total cell nests a small table: the italic total label in one cell and the bold
            // amount plus currency in a cell with id rgt, styled by the ids and classes of the
            // header template.
            String totalStr = "<td id=\"cdt1\"><table class=\"bwrdo\"><tr><td id=\"c1\"><i>"
                    + context.getString(R.string.events_total_colon) + "</i></td>"
                    + "<td id=\"rgt\">&nbsp;<b>"
                    + df.format(total) + "</b> "
                    + currencyStr + "</td></tr></table></td>";

            try {
                fw.append("<tr>");
                fw.append("<td id=\"cdt1\"><i><b>" + context.getString(R.string.tdl_summary_colon) + "</b></i></td>");
                for(int i = 2; i < nColumns - 1; i++)
                    fw.append("<td></td>");
                fw.append("<td>" + totalStr + "</td>");
                fw.append("</tr>");
            }
            catch (IOException e) {
            }
        }
    }

    //nội dung bảng danh sách đặt lịch
    //tại vị trí pTop của tệp html
    private static void writeReservationTable(final Activity activity,
                        final DatabaseHelper dbHelper, final SettingsStore settings,
                        long lTimeStart, long lTimeEnd, FileWriter fw, int pTop) {

        // Writes the reservation table for the days from lTimeStart to lTimeEnd into fw, where -1
        // leaves that side open. With pTop -1 the table is written inline; any other value places
        // it in an absolutely positioned block pTop pixels from the top. Column visibility comes
        // from the package-named preferences, each flag defaulting to true, so with nothing saved
        // all six columns appear. The same flags are read for the headings, every row and the
        // summary row, which keeps their cell counts equal.
        SharedPreferences prefs = activity.getSharedPreferences(
                activity.getPackageName(), Context.MODE_PRIVATE);

        // This opening div is closed after the table, inside the branch that runs for a non-null
        // cursor.
        if(pTop != -1 ) {
            try {
                fw.append("<div  style=\" position: absolute; "
                        + "top: " + pTop + "px; "
                        + "left: 20px; "
                        + "text-align: center; "
                        + "color: #000;\">");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Sum of the "tot" values of the rows actually written; skipped rows add nothing.
        double total = 0;

        //tiêu đề bảng
        try {
            // The time heading has no preference check, so the time column is present in every
            // table this method writes.
            fw.append("<table class=\"bbrdo\"><tr><th>" + activity.getString(R.string.item_time) + "</th>");
            if(prefs.getBoolean(activity.getString(R.string.prefs_show_duration), true))
                fw.append("<th>" + activity.getString(R.string.item_duration) + "</th>");
            if(prefs.getBoolean(activity.getString(R.string.prefs_show_service), true))
                fw.append("<th>" + activity.getString(R.string.item_service) + "</th>");
            if(prefs.getBoolean(activity.getString(R.string.prefs_show_title), true))
                fw.append("<th>" + activity.getString(R.string.item_title) + "</th>");
            if(prefs.getBoolean(activity.getString(R.string.prefs_show_items), true))
                fw.append("<th>" + activity.getString(R.string.item_items) + "</th>");
            if(prefs.getBoolean(activity.getString(R.string.prefs_show_notes), true))
                fw.append("<th>" + activity.getString(R.string.item_notes) + "</th>");
            fw.append("</tr>");
        } catch (IOException e) {
        }

        // One Calendar is reused: first to normalise the two bounds, then for each row's start
        // time.
        Calendar calTime = Calendar.getInstance();

        // Sets the start bound's hour, minute and second to zero, so reservations earlier on the
        // start day still pass; a start of 14:35 becomes 0:00 of the same day.
        if( lTimeStart != -1) {
            calTime.setTimeInMillis(lTimeStart);
            calTime.set(Calendar.SECOND, 0);
            calTime.set(Calendar.MINUTE, 0);
            calTime.set(Calendar.HOUR_OF_DAY, 0);
            lTimeStart = calTime.getTimeInMillis();
        }

        // Moves the end bound to 23:59 of its day, so an end of 09:00 still includes that day's
        // later reservations.
        if( lTimeEnd != -1) {
            calTime.setTimeInMillis(lTimeEnd);
            calTime.set(Calendar.SECOND, 0);
            calTime.set(Calendar.MINUTE, 59);
            calTime.set(Calendar.HOUR_OF_DAY, 23);
            lTimeEnd = calTime.getTimeInMillis();
        }

        // Table and column names come from string resources, so they must match the names the
        // database schema uses.
        final String TABLE = activity.getString(R.string.reservations_table_name);
        final String[] CONLUMNS = {
                BaseColumns._ID,
                activity.getString(R.string.reservation_time_year),
                activity.getString(R.string.reservation_time_month),
                activity.getString(R.string.reservation_time_day),
                activity.getString(R.string.reservation_time_hour),
                activity.getString(R.string.reservation_time_minute),

                activity.getString(R.string.reservation_duration_hours),
                activity.getString(R.string.reservation_duration_minutes),

                activity.getString(R.string.reservation_status),
                activity.getString(R.string.reservation_customer_id),
                activity.getString(R.string.reservation_detail_id),
                activity.getString(R.string.reservation_title),
                activity.getString(R.string.reservation_notes),
                activity.getString(R.string.reservation_comments),
                activity.getString(R.string.reservation_item_list),
        };
        // Rows arrive in chronological order, with the duration hours breaking ties between
        // reservations that start at the same minute.
        final String SORT = activity.getString(R.string.reservation_time_year) +
                "," + activity.getString(R.string.reservation_time_month) +
                "," + activity.getString(R.string.reservation_time_day) +
                "," + activity.getString(R.string.reservation_time_hour) +
                "," + activity.getString(R.string.reservation_time_minute) +
                "," + activity.getString(R.string.reservation_duration_hours);

        // Only permanently deleted rows are excluded in SQL, with the flag value bound as a
        // parameter. The date range is applied per row in Java below, so every other row of the
        // table is read.
        final String WHERE = activity.getString(R.string.reservation_removal_flag) + " <> ? ";
        final String[] WHERE_ARGS = {""+ activity.getResources().getInteger(R.integer.FLAG_DELETED_INT_PERMANENT) };

        SQLiteDatabase rdb = dbHelper.getReadableDatabase();
        Cursor cursor = rdb.query(TABLE, CONLUMNS, WHERE, WHERE_ARGS, null, null, SORT, null);
        ContentValues contentValues;


        // With a null cursor nothing below runs: no rows, no summary row and no closing table or
        // div tags.
        if( cursor != null) {

            // A continue inside this do-while jumps to the loop condition, so moveToNext still
            // runs for skipped rows.
            if (cursor.moveToFirst()) do {
                // The row id is read with getInt and widened to long before being passed to the
                // price lookup.
                final long RowID    = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
                final int year      = cursor.getInt(cursor.getColumnIndex(activity.getString(R.string.reservation_time_year)));
                final int month     = cursor.getInt(cursor.getColumnIndex(activity.getString(R.string.reservation_time_month)));
                final int day       = cursor.getInt(cursor.getColumnIndex(activity.getString(R.string.reservation_time_day)));
                final int hour      = cursor.getInt(cursor.getColumnIndex(activity.getString(R.string.reservation_time_hour)));
                final int minute    = cursor.getInt(cursor.getColumnIndex(activity.getString(R.string.reservation_time_minute)));
                // The minutesBetween result is treated as a number of minutes by formatDuration
                // below.
                final int duration  = DateFormatter.minutesBetween(
                        cursor.getInt(cursor.getColumnIndex(activity.getString(R.string.reservation_time_hour))),
                        cursor.getInt(cursor.getColumnIndex(activity.getString(R.string.reservation_time_minute))),
                        cursor.getInt(cursor.getColumnIndex(activity.getString(R.string.reservation_duration_hours))),
                        cursor.getInt(cursor.getColumnIndex(activity.getString(R.string.reservation_duration_minutes))));

                // The detail id selects the entry shown in the service column; the customer id,
                // read next, selects the colour record.
                final long clientId  = cursor.getLong(cursor.getColumnIndex(activity.getString(R.string.reservation_detail_id)));

                contentValues = ColorResolver.getColorRecord(
                        cursor.getLong(cursor.getColumnIndex(activity.getString(R.string.reservation_customer_id))),
                        activity, dbHelper);
                // A reservation is left out, and adds nothing to the total, when its colour record
                // is missing or its show-in-calendar value is 0.
                if (contentValues == null || contentValues.getAsInteger(activity.getString(R.string.eventresource_show_in_calendar))== 0) {
                    continue;
                }

                // The stored month goes straight into Calendar, which counts months from 0; the
                // SQL in the other exports adds 1 to the same column to build a calendar date.
                calTime.set(year, month, day, hour, minute);


                // Rows before the start of the first day or after 23:59 of the last day are
                // skipped; a bound of -1 is not checked.
                if ((lTimeStart != -1 && calTime.getTimeInMillis() < lTimeStart) ||
                        (lTimeEnd != -1   && calTime.getTimeInMillis() > lTimeEnd))
                    continue;

                // Day of month without padding, abbreviated month name and four-digit year, in the
                // default locale.
                String dateStr = String.format(Locale.getDefault(), "%te %tb %tY", calTime, calTime, calTime);
                // The weekday abbreviation is cut to two letters, the first upper-cased and the
                // second lower-cased, so an English "Mon" becomes "Mo"; an abbreviation of one
                // character keeps just that character.
                String dayStr = String.format(Locale.getDefault(), "%ta",calTime, calTime);
                dayStr = dayStr.substring(0, 1).toUpperCase();
                if (String.format(Locale.getDefault(), "%ta",calTime, calTime).length() > 1)
                    dayStr = dayStr + String.format(Locale.getDefault(), "%ta",calTime, calTime).substring(1,2).toLowerCase();

                // timeStr comes from the stored start hour and minute; durationStr comes from the
                // computed minutes.
                String timeStr = DateFormatter.formatTime(activity, hour, minute);
                String durationStr = formatDuration(activity, duration);

                // May be null when the detail cannot be found; the name logic below handles that
                // case.
                ContentValues details = EventLookup.findUser(activity, clientId);

                // The price summary is a ContentValues read through its "txt" text and "tot"
                // amount. A null summary leaves the items cell empty and the total unchanged.
                ContentValues prices = ItemRepository.getPriceSummary(RowID,
                        cursor.getString(cursor.getColumnIndex(activity.getString(R.string.reservation_item_list))), activity, dbHelper);
                String pricesStr = "";
                if (prices != null) {
                    pricesStr = prices.getAsString("txt");
                    total += prices.getAsDouble("tot");
                }

                // Notes and comments share one cell, joined by a dashed line only when the comment
                // is non-empty.
                String bookStr = cursor.getString(cursor.getColumnIndex(activity.getString(R.string.reservation_notes)));
                String commentStr = cursor.getString(cursor.getColumnIndex(activity.getString(R.string.reservation_comments)));
                if( commentStr != null && !commentStr.isEmpty())
                    bookStr += "\n-------\n" + commentStr;

                // A missing client or name shows as an empty name.
                String clientNameStr = details == null || details.getAsString(activity.getString(R.string.detail_first_name)) == null
                        ? "" : details.getAsString(activity.getString(R.string.detail_first_name));
                // clientNameStr is non-empty only when details is non-null, so details can be read
                // here. The last name is appended only after a first name, giving "First Last" or
                // just "First".
                if(!clientNameStr.isEmpty() && !TextUtils.isEmpty(details.getAsString(activity.getString(R.string.detail_last_name))))
                    clientNameStr += " " + details.getAsString(activity.getString(R.string.detail_last_name));

                // Each row opens with the bold weekday, the date and the bold start time,
                // separated by non-breaking spaces.
                try {
                    fw.append("<tr>");

                    fw.append("<td><b>" + dayStr + "</b>&nbsp;&nbsp;&nbsp;" + dateStr
                            + "&nbsp;&nbsp;&nbsp;<b>" + timeStr + "</b>" + "</td>");

                    // Every optional cell repeats the check used for its heading, so a row has as
                    // many cells as the heading row.
                    if(prefs.getBoolean(activity.getString(R.string.prefs_show_duration), true))
                        fw.append("<td>" + durationStr + "</td>");

                    if(prefs.getBoolean(activity.getString(R.string.prefs_show_service), true))
                        fw.append("<td>" + htmlText(clientNameStr) + "</td>");

                    if(prefs.getBoolean(activity.getString(R.string.prefs_show_title), true))
                        fw.append("<td>" + htmlText(cursor.getString(cursor.getColumnIndex(activity.getString(R.string.reservation_title)))) + "</td>");

                    if(prefs.getBoolean(activity.getString(R.string.prefs_show_items), true))
                        fw.append("<td>" + htmlText(pricesStr).replace("\n", "<br>") + "</td>");

                    if(prefs.getBoolean(activity.getString(R.string.prefs_show_notes), true))
                        fw.append("<td>" + htmlText(bookStr).replace("\n", "<br>") + "</td>");
                    fw.append("</tr>");
                }
                catch (IOException e) {

                }

            } while (cursor.moveToNext());

            // The cursor is closed before the summary is written; the total is complete at this
            // point.
            cursor.close();

            //Tổng cộng ở cuối bảng - nếu được hiển thị
            if(prefs.getBoolean(activity.getString(R.string.prefs_show_total_row), true)) {
                // The total row is shown unless its preference is switched off; the amount and
                // currency are formatted as in writeSummaryRow.
                NumberFormat df = new DecimalFormat("#.##");

                String currencyStr = " " +
                        SettingsStore.getSettingValue(activity, activity.getString(R.string.prefs_currency_code))
                                .split("[\\ ,]")[0].trim();

                String totalStr = "<td id=\"cdt1\"><table class=\"bwrdo\"><tr><td id=\"c1\"><i>"
                        + activity.getString(R.string.events_total_colon) + "</i></td>"
                        + "<td id=\"rgt\">&nbsp;<b>"
                        + df.format(total) + "</b> "
                        + currencyStr + "</td></tr></table></td>";

                try {
                    fw.append("<tr>");
                    fw.append("<td id=\"cdt1\"><i><b>" + activity.getString(R.string.tdl_summary_colon) + "</b></i></td>");
                    // The total goes under the items column. With items hidden it follows the
                    // label directly. Otherwise one empty cell is written for each visible column
                    // before items, then the total in the items column, then one empty cell for
                    // notes. With every column visible that is label, three empty cells, total and
                    // one empty cell: six cells under six headings.
                    if (!prefs.getBoolean(activity.getString(R.string.prefs_show_items), true))
                        fw.append(totalStr);
                    else {
                        if (prefs.getBoolean(activity.getString(R.string.prefs_show_duration), true))
                            fw.append("<td></td>");
                        if (prefs.getBoolean(activity.getString(R.string.prefs_show_service), true))
                            fw.append("<td></td>");
                        if (prefs.getBoolean(activity.getString(R.string.prefs_show_title), true))
                            fw.append("<td></td>");
                        // This check is always true inside this branch, because the branch runs
                        // only when items are shown.
                        if (prefs.getBoolean(activity.getString(R.string.prefs_show_items), true))
                            fw.append(totalStr);
                        if (prefs.getBoolean(activity.getString(R.string.prefs_show_notes), true))
                            fw.append("<td></td>");
                    }
                    fw.append("</tr>");
                } catch (IOException e) {
                }
            }

            // Closes the table, and also the positioned div when pTop was given.
            try {
                fw.append("</table>");
                if(pTop != -1)
                    fw.append("</div>");
            } catch (IOException e) {
            }
        }
    }

    //footer
    public static void writeFooter(FileWriter fw, Context ctx){
        // Writes a footer line with the quoted app name followed by the created-by text. It has no
        // absolute position, so it flows after the preceding content. An IOException is ignored.
        try {
            fw.append("<div class=\"lbl\" style=\" "
                    + "left: 20px; "
                    + "text-align: center; "
                    + "color: #000;\">"
                    + "'" + ctx.getString(R.string.app_name) + "' "
                    + ctx.getResources().getString(R.string.rpt_report_created_by)
                    + "</div>");
        }
        catch (IOException e) {
        }
    }

    /**
     * Turns a number of minutes into text with the time_unit_hours and time_unit_minutes strings.
     * 90 gives "1" plus the hour unit, a newline, then "30" plus the minute unit; 60 gives only
     * the hour part; 45 gives only the minute part; 0 or any negative value gives an empty string.
     * Callers here write the newline into HTML unchanged, where a browser shows it as whitespace.
     */
    public static String formatDuration(Context context, int duration){

        String durationOut = "";
        if(duration >= 60)
            durationOut = "" + duration/60 + " " + context.getString(R.string.time_unit_hours);

        int minutes=duration%60;
        if(minutes > 0){
            // minutes is positive here, so a duration above 60 means the hour part was written;
            // the newline therefore appears only between two parts.
            if(duration > 60)
                durationOut += "\n";
            durationOut += "" + minutes + " " + context.getString(R.string.time_unit_minutes);
        }

        return durationOut;
    }

    /**
     * Escapes any value for HTML with TextUtils.htmlEncode after String.valueOf, so characters
     * such as < and & in user text are shown literally; a null value becomes the text "null".
     */
    private static String htmlText(Object value) {
        return TextUtils.htmlEncode(String.valueOf(value));
    }



    /**
     * Writes a report for one customer: a header with the customer's name, notes and the date
     * range, then the customer's reservations whose day lies between the days of startCal and
     * endCal (both included), then a summary row. The file goes to folderName/HTML/fileName, but
     * the viewer Uri is built from the export-path setting, so folderName must be that same path
     * for the viewer to open this file. The customer lookup result is read without a null check,
     * so the customer must exist.
     */
    public static void exportCustomerReport(final Activity activity,
                                            final DatabaseHelper dbHelper, final long custormerId,
                                            final Calendar startCal, final Calendar endCal,
                                            String folderName, String fileName){

        Resources res = activity.getResources();
        FileWriter fw = null;
        try
        {
            File fileWithinMyDir = null;
			// The HTML subfolder is created when missing; if that fails, the FileWriter
			// constructor throws and fw stays null.
			fileWithinMyDir = new File(folderName + "/" + "HTML");

            if(!fileWithinMyDir.exists()) {
                fileWithinMyDir.mkdirs();
            }

            fileWithinMyDir = new File(fileWithinMyDir, fileName);
            fw = new FileWriter(fileWithinMyDir);
        }
        catch (Exception e)
        {
        }

        // Without a writer nothing can be written, so the generic export-failure dialog is shown
        // and the method returns.
        if(fw == null) {
            showErrorDialog( activity, false, "");
            return;
        }

        //Write html header
        try {
            // The raw header template opens the document; the closing body and html tags are
            // written at the end.
            fw.append(readRawResource(activity, R.raw.hdr));
        }
        catch (IOException e) {
        }

        //Write customer info
        ContentValues details = CustomerLookup.find(activity, custormerId);
        // Customer header: name, notes with newlines turned into br tags, and the date range with
        // full month names.
        try {
            fw.append("<table class=\"bbrdo\"><tr><td id=\"c1\"><i>" +
               activity.getResources().getString(R.string.item_customer) +":</i></td><td><b>" +
                    htmlText(details.get(res.getString(R.string.customer_first_name))) +" "+
                    htmlText(details.get(res.getString(R.string.customer_last_name))) +
                    "</b></td></tr>" +
                    "<tr><td id=\"c1\"><i>" +
                    activity.getResources().getString(R.string.item_notes) +":</i></td><td>" +
                    htmlText(details.get(res.getString(R.string.customer_notes))).replace("\n", "<br>") +
                    "</td></tr>" +
                    "<tr><td id=\"c1\"><i>" +
                    activity.getResources().getString(R.string.event_date) +":</i></td><td id=\"nowrp\"><b>" +
                    String.format(Locale.getDefault(), "%te %tB %tY", startCal, startCal, startCal) +
                    "&nbsp; .... &nbsp;" +
                    String.format(Locale.getDefault(), "%te %tB %tY", endCal, endCal, endCal) +
                    "</b></td></tr></table>" +
                    "<p>");
        }
        catch (IOException e) {
        }

        final String TABLE = res.getString(R.string.reservations_table_name);
        final String[] CONLUMNS = {
                BaseColumns._ID,
                res.getString(R.string.reservation_time_year),
                res.getString(R.string.reservation_time_month),
                res.getString(R.string.reservation_time_day),
                res.getString(R.string.reservation_time_hour),
                res.getString(R.string.reservation_time_minute),

                res.getString(R.string.reservation_duration_hours),
                res.getString(R.string.reservation_duration_minutes),

                res.getString(R.string.reservation_status),
                res.getString(R.string.reservation_customer_id),
                res.getString(R.string.reservation_detail_id),
                res.getString(R.string.reservation_removal_flag),
                res.getString(R.string.reservation_title),
                res.getString(R.string.reservation_notes),
                res.getString(R.string.reservation_comments),
                res.getString(R.string.reservation_item_list),
        };
        // Each date is rebuilt as YYYY-MM-DD text by adding 1 to the month and zero-padding with
        // substr('0' || x, -2): month 2 and day 7 become "03" and "07", and month 11 gives "012",
        // cut to "12". strftime then yields fixed-width "YYYY MM DD" strings, which compare in
        // date order, so BETWEEN keeps whole days from start to end inclusive and ignores times.
        // The range numbers are placed in the SQL text; the customer id and deletion flag are
        // bound.
        final String WHERE = res.getString(R.string.reservation_customer_id) + " = ?"+
                "AND " + res.getString(R.string.reservation_removal_flag) + " <> ? " +
                " AND ( strftime('%Y %m %d', " +
                res.getString(R.string.reservation_time_year) + "||'-'||substr('0' || (" +
                res.getString(R.string.reservation_time_month) + "+1), -2) ||'-'||substr('0' || (" +
                res.getString(R.string.reservation_time_day) + "), -2), " +
                " '-0 day' ) BETWEEN strftime('%Y %m %d', " +
                startCal.get(Calendar.YEAR) + "||'-'||substr('0' || (" +
                startCal.get(Calendar.MONTH) + "+1), -2) ||'-'||substr('0' || (" +
                startCal.get(Calendar.DATE) + "), -2), " +
                " '-0 day' ) AND strftime('%Y %m %d', " +
                endCal.get(Calendar.YEAR) + "||'-'||substr('0' || (" +
                endCal.get(Calendar.MONTH) + "+1), -2) ||'-'||substr('0' || (" +
                endCal.get(Calendar.DATE) + "), -2), " +
                " '-0 day' ) )";

        // Chronological order; unlike writeReservationTable there is no duration tie-break.
        final String SORT = res.getString(R.string.reservation_time_year) +
                "," + res.getString(R.string.reservation_time_month) +
                "," + res.getString(R.string.reservation_time_day) +
                "," + res.getString(R.string.reservation_time_hour) +
                "," + res.getString(R.string.reservation_time_minute);

        // Order matches the placeholders: customer id first, deletion flag second.
        final String[] WHERE_ARGS = {""+custormerId, ""+res.getInteger(R.integer.FLAG_DELETED_INT_PERMANENT)};


        //Filter with matching criteria
        Calendar calTime = Calendar.getInstance();
        SQLiteDatabase rdb = dbHelper.getReadableDatabase();
        // All filtering happens in SQL here, so every returned row is written.
        Cursor cursor = rdb.query(TABLE, CONLUMNS, WHERE, WHERE_ARGS, null, null, SORT, null);
        double total = 0;

        //Table title and column headings
        try {
            // Five fixed headings; the column preferences used by writeReservationTable do not
            // apply to this report.
            fw.append("<table class=\"bbrdo\"><tr><th>" +
                            activity.getResources().getString(R.string.item_time) +"</th><th>" +
                            activity.getResources().getString(R.string.item_service) +"</th><th>" +
                            activity.getResources().getString(R.string.item_title) +"</th><th>" +
                            activity.getResources().getString(R.string.item_items) +"</th><th>" +
                            activity.getResources().getString(R.string.item_notes) +"</th>" +
                            "</tr>"
            );
        }
        catch (IOException e) {
        }
        // With a null cursor no rows are written, but the summary row and closing tags below are
        // still written.
        if( cursor != null) {

            //extract data from each cursor-record and write row
            if (cursor.moveToFirst()) do {
                final long RowID = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
                final int year = cursor.getInt(cursor.getColumnIndex(res.getString(R.string.reservation_time_year)));
                final int month = cursor.getInt(cursor.getColumnIndex(res.getString(R.string.reservation_time_month)));
                final int day = cursor.getInt(cursor.getColumnIndex(res.getString(R.string.reservation_time_day)));
                final int hour = cursor.getInt(cursor.getColumnIndex(res.getString(R.string.reservation_time_hour)));
                final int minute = cursor.getInt(cursor.getColumnIndex(res.getString(R.string.reservation_time_minute)));
                final int duration = DateFormatter.minutesBetween(
                        cursor.getInt(cursor.getColumnIndex(res.getString(R.string.reservation_time_hour))),
                        cursor.getInt(cursor.getColumnIndex(res.getString(R.string.reservation_time_minute))),
                        cursor.getInt(cursor.getColumnIndex(res.getString(R.string.reservation_duration_hours))),
                        cursor.getInt(cursor.getColumnIndex(res.getString(R.string.reservation_duration_minutes))));
                final long clientId  = cursor.getLong(cursor.getColumnIndex(res.getString(R.string.reservation_detail_id)));
                // Only the date is set; the time of day left over from getInstance is not printed.
                calTime.set(year, month, day);
                String dateStr = String.format(Locale.getDefault(), "%te %tB %tY", calTime, calTime, calTime);
                String timeStr = DateFormatter.formatTime(activity, hour, minute);
                // The start time and, on a new line, the bold duration share the first cell.
                timeStr += "<br>    <b>" + formatDuration(activity, duration) + "</b>";

                ContentValues eventDetails = EventLookup.findUser(activity, clientId);

                ContentValues prices = ItemRepository.getPriceSummary(RowID,
                        cursor.getString(cursor.getColumnIndex(res.getString(R.string.reservation_item_list))), activity, dbHelper);
                String pricesStr = "";
                // Each key is checked before use, so a summary without "txt" or "tot" leaves that
                // part empty or the total unchanged.
                if (prices != null){
                    if(prices.containsKey("txt"))
                        pricesStr = prices.getAsString("txt");
                    if(prices.containsKey("tot"))
                        total += prices.getAsDouble("tot");
                }

                // Service cell: the detail's first and last name, each escaped, or empty when the
                // detail is not found.
                String serviceStr = eventDetails == null ? "" : htmlText(eventDetails.get(res.getString(R.string.detail_first_name))) + " " +
                        htmlText(eventDetails.get(res.getString(R.string.detail_last_name)));

                try {
                    // Notes and comments always share the notes cell with a dashed separator, even
                    // when the comment is empty.
                    fw.append(
                            "<tr>" +
                                    "<td id=\"cdt1\">" + dateStr + " " +
                                    timeStr + "</td>" +
                                    "<td>" + serviceStr + "</td>" +
                                    "<td>" + htmlText(cursor.getString(cursor.getColumnIndex(res.getString(R.string.reservation_title)))) + "</td>" +
                                    "<td>" + htmlText(pricesStr).replace("\n", "<br>") + "</td>" +
                                    "<td>" + htmlText(cursor.getString(cursor.getColumnIndex(res.getString(R.string.reservation_notes)))).replace("\n", "<br>") +
                                    "<br>-----<br>" + htmlText(cursor.getString(cursor.getColumnIndex(res.getString(R.string.reservation_comments)))).replace("\n", "<br>") +
                                    "</td></tr>"
                    );
                }
                catch (IOException e) {}

            } while (cursor.moveToNext());

            // After the loop, writeSummaryRow is called with 4, which writes the label, one empty
            // cell and the total cell: three cells under the five headings.
            cursor.close();
        }


        //add summary
        writeSummaryRow(activity, fw, total, 4);

        // The close order is table, footer, closing tags, then flush and close, so the viewer
        // started next reads a finished file.
        try {
            fw.append("</table>");
            //write app-related footer
            writeFooter(fw, activity);
            fw.append("</body></html>");
            fw.flush();
            fw.close();
        }
        catch (IOException e) {
        }

        //call the viewer
        String savedFpStr= SettingsStore.getSettingValue(activity, activity.getResources().getString(R.string.prefs_export_path));
        // The Uri comes from PermissionHelper for the export-path setting plus "HTML" and
        // fileName.
        Uri fileUri = new PermissionHelper().getFileUri(activity, savedFpStr + File.separator + "HTML", fileName);

        // The viewer receives the file Uri as "fp" and the theme id as "thx"; NEW_TASK and
        // REORDER_TO_FRONT are added to the intent.
        Intent intent = new Intent(activity, ActHtmlViewerCL.class);
        intent.putExtra("fp", fileUri.toString() );
        intent.putExtra("thx", ViewStyler.getThemeId(activity) );
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        activity.startActivity(intent);
    }



    //export list according to filtering conditions
    public static void exportFilteredReport(final Activity activity,
                                            final DatabaseHelper dbHelper, long itemID,
                                            final Calendar startCal, final Calendar endCal,
                                            String folderName, String fileName,
                                            String filterStr, int filterMode) {
        // In search mode, \, % and _ in the user text are escaped with a backslash so LIKE treats
        // them literally. This matches the ESCAPE clause added to WHERE.
        String likeStr = filterStr;
        // The else belongs to the inner if. In search mode, an empty or null filter returns before
        // any file is created; otherwise the escaped text is prepared. Backslashes are doubled
        // first, so the escape backslashes added after them are not doubled again: "50%_off"
        // becomes "50\%\_off". In other modes likeStr keeps filterStr and is never bound.
        if(filterMode == SearchReservationActivity.MODE_SEARCH)
            if(filterStr == null || filterStr.isEmpty())
                return;
            else
                likeStr = filterStr.replace("\\","\\\\").replace("%","\\%").replace("_","\\_");

        Resources res = activity.getResources();
        FileWriter fw = null;
        // Creates folderName/HTML when missing and opens fileName there; any exception leaves fw
        // null.
        try {
            File fileWithinMyDir = null;
            fileWithinMyDir = new File(folderName + "/" + "HTML");

            if(!fileWithinMyDir.exists())
                fileWithinMyDir.mkdirs();

            fileWithinMyDir = new File(fileWithinMyDir, fileName);
            fw = new FileWriter(fileWithinMyDir);
        }
        catch (Exception e) {
        }

        // Stops with the generic failure dialog when the file could not be opened.
        if(fw == null) {
            showErrorDialog( activity, false, "");
            return;
        }

        //Html file header
        try {
            fw.append(readRawResource(activity, R.raw.hdr));
        }
        catch (IOException e) {
        }

        //Filter description
        if(filterMode == SearchReservationActivity.MODE_BY_CLIENT){

            // In this mode itemID is a detail id: it selects the header record here and filters
            // the rows in the loop below.
            ContentValues service = EventLookup.findUser(activity, itemID);
            // The function closes the file and returns before the header table is written when the
            // detail cannot be found.
            if(service == null || service.size() == 0) {
                try {
                    fw.close();
                } catch (IOException e) {
                }
                return;
            }

            //Owner of the selected entry
            ContentValues details = CustomerLookup.find(activity,
                    service.getAsLong(res.getString(R.string.detail_customer_id)));
            // The owner name comes from the customer linked to the detail. details is read without
            // a null check, so that customer must exist; the text is escaped when written.
            String customerStr = details.get(res.getString(R.string.customer_first_name))+" "+
                    details.get(res.getString(R.string.customer_last_name));
            try {
                // Detail header: name, owning customer, phone, email, address, notes and the date
                // range.
                fw.append("<table class=\"bbrdo\"><tr><td id=\"c1\"><i>" +
                                activity.getResources().getString(R.string.item_detail) +":</i></td><td><b>" +
                        htmlText(service.get(res.getString(R.string.detail_first_name))) +" "+
                        htmlText(service.get(res.getString(R.string.detail_last_name))) +
                        "</b></td></tr>" +
                        "<tr><td id=\"c1\"><i>" +
                        res.getString(R.string.item_customer) +":</i></td><td>" +
                        htmlText(customerStr) +
                        "</td></tr>" +
                        "<tr><td id=\"c1\"><i>" +
                        activity.getResources().getString(R.string.label_phone) +":</i></td><td>" +
                        htmlText(service.get(res.getString(R.string.detail_phone))) +
                        "</td></tr>" +
                        "<tr><td id=\"c1\"><i>" +
                        activity.getResources().getString(R.string.label_email) +":</i></td><td>" +
                        htmlText(service.get(res.getString(R.string.detail_email))) +
                        "</td></tr>" +
                        "<tr><td id=\"c1\"><i>" +
                        activity.getResources().getString(R.string.label_address) +":</i></td><td>" +
                        htmlText(service.get(res.getString(R.string.detail_address))) +
                        "</td></tr>" +
                        "<tr><td id=\"c1\"><i>" +
                        activity.getResources().getString(R.string.item_notes) +":</i></td><td>" +
                        htmlText(service.get(res.getString(R.string.detail_notes))).replace("\n", "<br>") +
                        "</td></tr>" +
                        "<tr><td id=\"c1\"><i>" + activity.getResources().getString(R.string.event_date) + ":</i></td><td id=\"nowrp\"><b>" +
                        String.format(Locale.getDefault(), "%te %tB %tY", startCal, startCal, startCal) +
                        "&nbsp; .... &nbsp;" +
                        String.format(Locale.getDefault(), "%te %tB %tY", endCal, endCal, endCal) +
                        "</b></td></tr>" +
                        "</table><p>");
            }
            catch (IOException e) {
            }
        }
        else{
            // Other modes show the filter text between ellipses, escaped, followed by the date
            // range.
            try {
                fw.append("<table class=\"bbrdo\"><tr><td id=\"c1\"><i>" +
                        activity.getResources().getString(R.string.item_notes) +":</i></td><td>... " +
                        htmlText(filterStr) +" ... </td></tr><tr><td id=\"c1\"><i>" +
                        activity.getResources().getString(R.string.event_date) + ":</i></td><td id=\"nowrp\"><b>" +
                        String.format(Locale.getDefault(), "%te %tB %tY", startCal, startCal, startCal) + "&nbsp; .... &nbsp;" +
                        String.format(Locale.getDefault(), "%te %tB %tY", endCal, endCal, endCal) +
                        "</b></td></tr></table><p>"
                );
            }
            catch (IOException e) {
            }
        }
        //where condition
        final String TABLE = res.getString(R.string.reservations_table_name);
        final String[] CONLUMNS = {
                BaseColumns._ID,
                res.getString(R.string.reservation_time_year),
                res.getString(R.string.reservation_time_month),
                res.getString(R.string.reservation_time_day),
                res.getString(R.string.reservation_time_hour),
                res.getString(R.string.reservation_time_minute),

                res.getString(R.string.reservation_duration_hours),
                res.getString(R.string.reservation_duration_minutes),

                res.getString(R.string.reservation_status),
                res.getString(R.string.reservation_customer_id),
                res.getString(R.string.reservation_detail_id),
                res.getString(R.string.reservation_removal_flag),
                res.getString(R.string.reservation_title),
                res.getString(R.string.reservation_notes),
                res.getString(R.string.reservation_comments),
                res.getString(R.string.reservation_item_list),
        };
        // Same whole-day date range as in exportCustomerReport, without a customer clause; WHERE
        // is not final because search mode appends to it.
        String WHERE = res.getString(R.string.reservation_removal_flag) + " <> ? "+
                " AND ( strftime('%Y %m %d', " +
                res.getString(R.string.reservation_time_year) + "||'-'||substr('0' || (" +
                res.getString(R.string.reservation_time_month) + "+1), -2) ||'-'||substr('0' || (" +
                res.getString(R.string.reservation_time_day) + "), -2), " +
                " '-0 day' ) BETWEEN strftime('%Y %m %d', " +
                startCal.get(Calendar.YEAR) + "||'-'||substr('0' || (" +
                startCal.get(Calendar.MONTH) + "+1), -2) ||'-'||substr('0' || (" +
                startCal.get(Calendar.DATE) + "), -2), " +
                " '-0 day' ) AND strftime('%Y %m %d', " +
                endCal.get(Calendar.YEAR) + "||'-'||substr('0' || (" +
                endCal.get(Calendar.MONTH) + "+1), -2) ||'-'||substr('0' || (" +
                endCal.get(Calendar.DATE) + "), -2), " +
                " '-0 day' ) )";

        if(filterMode == SearchReservationActivity.MODE_SEARCH){

            // Which columns are searched comes from two preferences, both defaulting to true.
            SharedPreferences prefs = activity.getSharedPreferences(
                    activity.getPackageName(), Context.MODE_PRIVATE);

            boolean searchTitle, searchNotes;
            searchTitle = prefs.getBoolean(activity.getString(R.string.str_SearchFN), true);
            searchNotes = prefs.getBoolean(activity.getString(R.string.str_SearchNT), true);

            // The search expression is the title, the notes, or both joined with ||, matched with
            // LIKE; with both searched it reads title || notes LIKE ? ESCAPE '\'.
            WHERE += " AND ";
            int siblings = 0;

            if(searchTitle){
                WHERE += activity.getString(R.string.reservation_title);
                ++siblings;
            }
            if(searchNotes){
                if(siblings != 0)
                    WHERE += "||";
                WHERE += activity.getString(R.string.reservation_notes);
            }
            if(!searchTitle && !searchNotes)
                WHERE += "''"; // no field to search: nothing matches
            // The Java literal yields ESCAPE '\' in SQL, the same character used to escape the
            // filter text above.
            WHERE += " LIKE ? ESCAPE '\\'";
        }

        final String SORT = res.getString(R.string.reservation_time_year) +
                "," + res.getString(R.string.reservation_time_month) +
                "," + res.getString(R.string.reservation_time_day) +
                "," + res.getString(R.string.reservation_time_hour) +
                "," + res.getString(R.string.reservation_time_minute);

        //the search text is bound as a parameter
        final String[] WHERE_ARGS = filterMode == SearchReservationActivity.MODE_SEARCH
                ? new String[]{""+res.getInteger(R.integer.FLAG_DELETED_INT_PERMANENT), "%" + likeStr + "%"}
                : new String[]{""+res.getInteger(R.integer.FLAG_DELETED_INT_PERMANENT)};

        //fill each data row with data
        Calendar calTime = Calendar.getInstance();
        // WHERE_ARGS holds two values in search mode and one otherwise, matching the placeholders
        // in WHERE.
        SQLiteDatabase rdb = dbHelper.getReadableDatabase();
        Cursor cursor = rdb.query(TABLE, CONLUMNS, WHERE, WHERE_ARGS, null, null, SORT, null);
        double total = 0;
        try {
            // The heading order differs from exportCustomerReport: time, title, items, service,
            // notes. The row below writes its cells in the same order.
            fw.append("<table class=\"bbrdo\"><tr><th>" +
                            activity.getResources().getString(R.string.item_time) +"</th><th>" +
                            activity.getResources().getString(R.string.item_title) +"</th><th>" +
                            activity.getResources().getString(R.string.item_items) +"</th><th>" +
                            activity.getResources().getString(R.string.item_service) +"</th><th>" +
                            activity.getResources().getString(R.string.item_notes) +"</th>" +
                            "</tr>");
        }
        catch (IOException e) {
        }
        // A null cursor skips the rows; the summary row and closing tags are still written.
        if( cursor != null) {
            if (cursor.moveToFirst()) do {
                final long RowID    = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
                final int year      = cursor.getInt(cursor.getColumnIndex(res.getString(R.string.reservation_time_year)));
                final int month     = cursor.getInt(cursor.getColumnIndex(res.getString(R.string.reservation_time_month)));
                final int day       = cursor.getInt(cursor.getColumnIndex(res.getString(R.string.reservation_time_day)));
                final int hour      = cursor.getInt(cursor.getColumnIndex(res.getString(R.string.reservation_time_hour)));
                final int minute    = cursor.getInt(cursor.getColumnIndex(res.getString(R.string.reservation_time_minute)));
                final int duration  = DateFormatter.minutesBetween(
                        cursor.getInt(cursor.getColumnIndex(res.getString(R.string.reservation_time_hour))),
                        cursor.getInt(cursor.getColumnIndex(res.getString(R.string.reservation_time_minute))),
                        cursor.getInt(cursor.getColumnIndex(res.getString(R.string.reservation_duration_hours))),
                        cursor.getInt(cursor.getColumnIndex(res.getString(R.string.reservation_duration_minutes))));

                final long serviceID  = cursor.getLong(cursor.getColumnIndex(res.getString(R.string.reservation_detail_id)));

                // In client mode the detail filter runs here rather than in SQL. All reservations
                // in the range are read, and those of other details are dropped before they add to
                // the total.
                if(filterMode == SearchReservationActivity.MODE_BY_CLIENT && serviceID != itemID)
                    continue;

                // serviceStr comes from ItemDetailsReader for this row's detail id.
                String serviceStr = ItemDetailsReader.readField(activity, dbHelper, serviceID, 2);
                calTime.set(year, month, day);
                String dateStr = String.format(Locale.getDefault(), "%te %tB %tY", calTime, calTime, calTime);
                String timeStr = DateFormatter.formatTime(activity, hour, minute);
                timeStr += "<br>    <b>" + formatDuration(activity, duration) + "</b>";

                ContentValues prices = ItemRepository.getPriceSummary(RowID,
                        cursor.getString(cursor.getColumnIndex(res.getString(R.string.reservation_item_list))), activity, dbHelper);
                String pricesStr = "";
                if (prices != null){
                    if(prices.containsKey("txt"))
                        pricesStr = prices.getAsString("txt");
                    if(prices.containsKey("tot"))
                        total += prices.getAsDouble("tot");
                }

                try {
                    fw.append(
                            "<tr>" +
                                    "<td id=\"cdt1\">" + dateStr + " " +
                                    timeStr + "</td>" +
                                    "<td>" + htmlText(cursor.getString(cursor.getColumnIndex(res.getString(R.string.reservation_title)))) + "</td>" +
                                    "<td>" + htmlText(pricesStr).replace("\n", "<br>") + "</td>" +
                                    "<td>" + serviceStr + "</td>" +
                                    "<td>" + htmlText(cursor.getString(cursor.getColumnIndex(res.getString(R.string.reservation_notes)))).replace("\n", "<br>") +
                                    "<br>-----<br>" + htmlText(cursor.getString(cursor.getColumnIndex(res.getString(R.string.reservation_comments)))).replace("\n", "<br>") +
                                    "</td></tr>");
                }
                catch (IOException e) {
                }

            } while (cursor.moveToNext());

            // writeSummaryRow is then called with 3, which writes the label and the total cell
            // with no empty cells between them.
            cursor.close();
        }


        //add summary
        writeSummaryRow(activity, fw, total, 3);

        //append html footer
        try {
            // Same closing sequence as the other exports, finished before the viewer is started.
            fw.append("</table>");
            writeFooter(fw, activity);
            fw.append("</body></html>");
            fw.flush();
            fw.close();
        }
        catch (IOException e) {
        }

        String savedFpStr= SettingsStore.getSettingValue(activity, activity.getResources().getString(R.string.prefs_export_path));
        Uri fileUri = new PermissionHelper().getFileUri(activity, savedFpStr + File.separator + "HTML", fileName);
        // The viewer is launched as in exportCustomerReport, with the Uri built from the
        // export-path setting.
        Intent intent = new Intent(activity, ActHtmlViewerCL.class);
        intent.putExtra("fp", fileUri.toString() );
        intent.putExtra("thx", ViewStyler.getThemeId(activity) );
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        activity.startActivity(intent);
    }




    /**
     * Writes a summary file: a date-range header, tables of customers, events and customer
     * details, then the reservation table from writeReservationTable. With showIt true, the start
     * and end come from saved preferences, each table can be hidden by its preference, and the
     * viewer opens. With showIt false, the range runs from today with no end, all three tables are
     * written and no viewer opens. Returns "/HTML/" plus the file name, or a no-lines text when
     * the file cannot be opened.
     */
    public static synchronized String exportDailySummary(final Activity activity,
                                            final DatabaseHelper dbHelper, boolean showIt) {

        SettingsStore settings = new SettingsStore(activity);
        // STNG holds the settings read once; only the export path is taken from it.
        final ContentValues STNG = SettingsStore.readSettings(activity);

        Resources res = activity.getResources();

        SharedPreferences prefs = activity.getSharedPreferences(
                activity.getPackageName(), Context.MODE_PRIVATE);

        //default is today, the range may be read from the preferences
        Calendar rangeStartCal = Calendar.getInstance();
        // Default start: today, with hour, minute and second set to zero.
        rangeStartCal.setTimeInMillis(System.currentTimeMillis());
        rangeStartCal.set(Calendar.SECOND, 0);
        rangeStartCal.set(Calendar.MINUTE, 0);
        rangeStartCal.set(Calendar.HOUR_OF_DAY, 0);

        long timeStart = rangeStartCal.getTimeInMillis();
        // -1 leaves the end open, which writeReservationTable treats as no upper bound.
        long timeEnd = -1;
        // A saved value of 0 or less counts as not set.
        long lDfltPrvd = 0;


        if( showIt) {
            // Saved bounds are read only when showIt is true, and only positive values replace the
            // defaults.
            long lPrvd = prefs.getLong(activity.getString(R.string.prefs_prnt_lst_range_start), lDfltPrvd);
            if( lPrvd > 0 ){
                rangeStartCal.setTimeInMillis(lPrvd);
                timeStart = rangeStartCal.getTimeInMillis();
            }

            lPrvd = prefs.getLong(activity.getString(R.string.prefs_prnt_lst_range_end), lDfltPrvd);
            if( lPrvd > 0 )
                timeEnd = lPrvd;
        }

        // With no end, the header reads as the start date followed by " ... ", showing an open
        // range.
        String dateRangeStr = DateFormatter.formatDate(activity, rangeStartCal) + " ... ";

        // The name is the rpt_file_name resource without ".html", an underscore and the start date
        // as yyyymmdd, plus "-" and the end date as yyyymmdd when an end is set. A base of
        // "report.html" gives "report_START.html" or "report_START-END.html". rangeStartCal is
        // reused for the end date because timeStart was already taken from it.
        String fileName = res.getString(R.string.rpt_file_name).replace(".html","")
                + "_" + String.format(Locale.getDefault(), "%tY%tm%td",rangeStartCal, rangeStartCal, rangeStartCal);
        if (timeEnd > 0){
            rangeStartCal.setTimeInMillis(timeEnd);
            dateRangeStr += DateFormatter.formatDate(activity, rangeStartCal);
            fileName += "-" +String.format(Locale.getDefault(), "%tY%tm%td",rangeStartCal, rangeStartCal, rangeStartCal);
        }

        fileName += ".html";

        // An empty export path falls back to the root of external storage.
        String pathName = STNG.getAsString(activity.getResources().getString(R.string.prefs_export_path));
        if(pathName.trim().equals(""))
            pathName = Environment.getExternalStorageDirectory().getAbsolutePath();

        FileWriter fw = null;
        try
        {
            File fileWithinMyDir = null;

            fileWithinMyDir = new File(pathName + "/" + "HTML");
            if(!fileWithinMyDir.exists()) {
                fileWithinMyDir.mkdirs();
            }
            fileWithinMyDir = new File(fileWithinMyDir, fileName);

            fw = new FileWriter(fileWithinMyDir);
        }catch (Exception e)
        {
                }

        // On failure the dialog is shown, and the no-lines text is returned instead of a path.
        if(fw == null) {
            showErrorDialog( activity, false, "");
            return res.getString(R.string.rpt_no_lines_printed);
        }

        //html header
        try {
            fw.append(readRawResource(activity, R.raw.hdr));
        }
        catch (IOException e) {
        }


        //Ghi nội dung ngày tháng
        try {
            // Date-range header for the whole file.
            fw.append("<table class=\"bbrdo\"><tr><td id=\"c1\"><i>" +
                    activity.getResources().getString(R.string.event_date) + "</i></td><td><b>" +
                    dateRangeStr +
                    "</b></td></tr></table>" +
                    "<p>");
        } catch (IOException e) {
        }

        //Writing  the records for the customers table
        boolean shoCst = prefs.getBoolean(activity.getString(R.string.prefs_tbl_customers), true);
        // Same as !showIt || shoCst: without showIt the customers table is always written.
        if( !showIt || ( showIt && shoCst) ){
            try {
                fw.append("<table class=\"bbrdo\"><tr><th>" +
                                activity.getResources().getString(R.string.item_customer) +"</th><th>" +
                                activity.getResources().getString(R.string.item_notes) +"</th></tr>"
                );
            }
            catch (IOException e) {
            }

            final String TABLE = res.getString(R.string.customers_table_name);
            final String[] CONLUMNS = {
                    res.getString(R.string.customer_last_name),
                    res.getString(R.string.customer_first_name),
                    res.getString(R.string.customer_notes),
            };

            SQLiteDatabase rdb = dbHelper.getReadableDatabase();
            // All customer rows, with no filter and no ordering.
            Cursor cursor = rdb.query(TABLE, CONLUMNS, null, null, null, null, null, null);

            if (cursor != null) {

                if (cursor.moveToFirst()) do {
                    // Errors for a row are caught inside the loop, so one failing row does not
                    // stop the others.
                    try{
                        fw.append("<tr><td id=\"cgrpnm\">" +
                                htmlText(cursor.getString(cursor.getColumnIndex(res.getString(R.string.customer_first_name))))+
                                " "+
                                htmlText(cursor.getString(cursor.getColumnIndex(res.getString(R.string.customer_last_name))))+
                                "</td>" +
                                "<td>" +
                                htmlText(cursor.getString(cursor.getColumnIndex(res.getString(R.string.customer_notes)))).replace("\n", "<br>") +
                                "</td></tr>"
                        );

                    } catch(Exception e) {
                    }

                } while (cursor.moveToNext());

                cursor.close();
            }
            try {
                fw.append("</table>");
            }
            catch (IOException e) {
            }
        }

        //WRITING THE RECORDS FOR THE SERVICES TABLE
        boolean shoSrv = prefs.getBoolean(activity.getString(R.string.prefs_tbl_items), true);
        // The events table follows the same rule with its own preference.
        if( !showIt || ( showIt && shoSrv) ){
            try {
                // The colons in the duration and total labels are removed so they can serve as
                // headings.
                fw.append("<table class=\"bbrdo\"><tr><th>" +
                                activity.getResources().getString(R.string.item_name) +"</th><th>" +
                                activity.getResources().getString(R.string.item_duration).replace(":","") +"</th><th>" +
                                activity.getResources().getString(R.string.events_total_colon).replace(":","") +"</th><th>" +
                                activity.getResources().getString(R.string.item_notes) +"</th></tr>"
                );
            }
            catch (IOException e) {
            }

            final String TABLE = res.getString(R.string.events_table_name);
            final String[] CONLUMNS = {
                    res.getString(R.string.event_name),
                    res.getString(R.string.event_duration),
                    res.getString(R.string.event_price),
                    res.getString(R.string.event_notes),
            };

            SQLiteDatabase rdb = dbHelper.getReadableDatabase();
            Cursor cursor = rdb.query(TABLE, CONLUMNS, null, null, null, null, null, null);

            // Currency text: the setting trimmed, split on comma or space, first token, after one
            // space.
            String currencyStr = " " + settings.getSetting(res.getString(R.string.prefs_currency_code)).trim().split("[,\\ ]")[0];
            if (cursor != null) {

                if (cursor.moveToFirst()) do {
                    try{
                        // The duration column is passed to formatDuration as minutes; the price is
                        // printed as stored, followed by the currency text.
                        fw.append("<tr><td id=\"cgrpnm\">" +
                                htmlText(cursor.getString(cursor.getColumnIndex(res.getString(R.string.event_name))))+
                                "</td><td>" +
                                formatDuration(activity,
                                        cursor.getInt(cursor.getColumnIndex(res.getString(R.string.event_duration)))) +
                                "</td><td>" +
                                htmlText(cursor.getString(cursor.getColumnIndex(res.getString(R.string.event_price))))
                                + currencyStr +
                                "</td><td>" +
                                htmlText(cursor.getString(cursor.getColumnIndex(res.getString(R.string.event_notes)))).replace("\n", "<br>") +
                                "</td></tr>"
                        );
                    } catch(Exception e) {
                    }

                } while (cursor.moveToNext());

                cursor.close();
            }
            try {
                fw.append("</table>");
            }
            catch (IOException e) {
            }
        }

        //Writing the records for the customer details table
        boolean shoDetails = prefs.getBoolean(activity.getString(R.string.prefs_tbl_details), true);
        // The customer-details table follows the same rule with its own preference.
        if( !showIt || ( showIt && shoDetails) ){

            try {
                fw.append("<table class=\"bbrdo\">"
                        +"<tr><th>"
                        +res.getString(R.string.tdl_list_item)+"</th><th>"
                        +res.getString(R.string.item_customer)+"</th><th>"
                        +res.getString(R.string.label_phone)+"<br>"
                        +res.getString(R.string.label_email)+"</th><th>"
                        +res.getString(R.string.label_address)+"</th><th>"
                        +res.getString(R.string.item_notes)+"</th>"
                        +"</tr>");
            }
            catch (IOException e) {
            }

            final String TABLE = res.getString(R.string.customer_details_table_name);
            final String[] CONLUMNS = {
                    res.getString(R.string.detail_first_name),
                    res.getString(R.string.detail_last_name),
                    res.getString(R.string.detail_phone),
                    res.getString(R.string.detail_email),
                    res.getString(R.string.detail_address),
                    res.getString(R.string.detail_notes),
                    res.getString(R.string.detail_customer_id),
            };



            SQLiteDatabase rdb = dbHelper.getReadableDatabase();
            Cursor cursor = rdb.query(TABLE, CONLUMNS, null, null, null, null, null, null);

            if (cursor != null) {

                if (cursor.moveToFirst()) do {
                    // The owning customer is looked up for each detail row to fill the customer
                    // column.
                    ContentValues details = CustomerLookup.find(activity,
                            cursor.getLong(cursor.getColumnIndex(res.getString(R.string.detail_customer_id)))
                    );

                    String customerStr = details.get(res.getString(R.string.customer_first_name))+" "+
                            details.get(res.getString(R.string.customer_last_name));

                    try{
                        // Name and owner in their own cells; phone and email share one cell, split
                        // by a br tag; address and notes have their newlines turned into br tags.
                        fw.append("<tr><td id=\"cgrpnm\">" +
                                htmlText(cursor.getString(cursor.getColumnIndex(res.getString(R.string.detail_first_name))))+" "+
                                htmlText(cursor.getString(cursor.getColumnIndex(res.getString(R.string.detail_last_name))))+
                                "</td>"+
                                "<td>" +
                                htmlText(customerStr) +
                                "</td>" +
                                "<td>" +
                                htmlText(cursor.getString(cursor.getColumnIndex(res.getString(R.string.detail_phone)))) +
                                "<br>" +
                                htmlText(cursor.getString(cursor.getColumnIndex(res.getString(R.string.detail_email))))+
                                "</td>" +
                                "<td>" +
                                htmlText(cursor.getString(cursor.getColumnIndex(res.getString(R.string.detail_address)))).replace("\n", "<br>")+
                                "</td><td>" +
                                htmlText(cursor.getString(cursor.getColumnIndex(res.getString(R.string.detail_notes)))).replace("\n", "<br>")+
                                "</td></tr>"
                        );

                    } catch(Exception e) {

                    }

                } while (cursor.moveToNext());

                cursor.close();
            }
            try {
                fw.append("</table>");
            }
            catch (IOException e) {
            }
        }

        // pTop -1 writes the reservation table inline after the other tables. With showIt false,
        // timeEnd is -1, so reservations from today onward are listed, subject to the
        // colour-record check.
        writeReservationTable(activity, dbHelper, settings, timeStart, timeEnd, fw, -1);

        // writeFooter, then the closing tags; fw is closed before the viewer reads the file.
        try {
            writeFooter(fw, activity);
            fw.append("</body></html>");
            fw.flush();
            fw.close();
        }
        catch (IOException e) {
        }

        //call the viewer
        Uri fileUri = new PermissionHelper().getFileUri(activity, pathName + File.separator + "HTML", fileName);
        // The viewer starts only when showIt is true; here only NEW_TASK is added to the intent.
        if(showIt) {
            Intent intent = new Intent(activity, ActHtmlViewerCL.class);
            intent.putExtra("fp", fileUri.toString());
            intent.putExtra("thx", ViewStyler.getThemeId(activity));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        }


        // The returned path is relative to the export path.
        return "/HTML/"+fileName;
    }



    /**
     * Writes a grid report: a time ruler, one column of event blocks per day from startTimeCal
     * until endTimeCal (at most ten columns), a footer below the grid, then the reservation table
     * for the same range. startTimeCal is advanced by the loop, so the caller's Calendar ends up
     * moved. Returns "/HTML/" plus the file name, or the export-failure text when the file cannot
     * be opened.
     */
    public static synchronized String exportMonthlyReport(final Activity activity,
            final DatabaseHelper dbHelper, final SettingsStore settings, long itemID,
            final Calendar startTimeCal, Calendar endTimeCal, boolean showIt) {

        // Both bounds are captured before the day loop moves startTimeCal, so the reservation
        // table keeps the original range.
        long timeStart  = startTimeCal.getTimeInMillis();
        long timeEnd    = endTimeCal.getTimeInMillis();

        final ContentValues STNG = SettingsStore.readSettings(activity);
        String pathName = STNG.getAsString(activity.getResources().getString(R.string.prefs_export_path));
        if(pathName.trim().equals(""))
            pathName = Environment.getExternalStorageDirectory().getAbsolutePath();

        // The name is "Rpt_" plus the start date as yyyymmdd, so a later report with the same
        // start day replaces the file.
        String fileName = "Rpt_";
        fileName += String.format(Locale.getDefault(), "%tY%tm%td",startTimeCal, startTimeCal, startTimeCal);
        fileName += ".html";

        FileWriter fw = null;
        try {
            File fileWithinMyDir = null;

            fileWithinMyDir = new File(pathName + "/" + "HTML");
            if (!fileWithinMyDir.exists()) {
                fileWithinMyDir.mkdirs();
            }
            fileWithinMyDir = new File(fileWithinMyDir, fileName);

            fw = new FileWriter(fileWithinMyDir);
        } catch (Exception e) {
        }
        // On failure the dialog is shown, and the failure text is returned instead of a path.
        if (fw == null) {
            showErrorDialog( activity, false, "");
            return activity.getResources().getString(R.string.rpt_export_fail);
        }

        //convert events into rectangles
        //write it to the html file
        try {
            //html file header (template)
            fw.append(readRawResource(activity, R.raw.hdr_grid));
            // Both templates are written, the grid one first.
            fw.append(readRawResource(activity, R.raw.hdr));
        }
        catch (IOException e) {
        }

        int startYear = startTimeCal.get(Calendar.YEAR);
        int startMonth = startTimeCal.get(Calendar.MONTH);
        int startDay = startTimeCal.get(Calendar.DATE);

        // nSlots is the number of ruler marks. It sets the grid height for every day column and
        // the positions of the footer and table.
        int nSlots = writeTimeRuler(startYear, startMonth, startDay, activity, dbHelper, settings, fw);

        int nColumns = 0;
        // The first day column starts 81 pixels from the left; each writeDayColumn call returns
        // the left edge for the next one.
        int left = 81;
        // Days are drawn while the start is more than one second before the end. From midnight of
        // one day to midnight two days later this gives two columns, because after the second step
        // the two times are equal. The nColumns check runs after a column is drawn, so the tenth
        // column is drawn when nColumns is 9 and then the loop stops.
        while(startTimeCal.getTimeInMillis() + 1000 < endTimeCal.getTimeInMillis()){
            left = writeDayColumn(nSlots, left,
                    startTimeCal.get(Calendar.YEAR), startTimeCal.get(Calendar.MONTH),
                    startTimeCal.get(Calendar.DATE), true, activity, dbHelper,settings, fw);
            startTimeCal.add(Calendar.DATE, 1);
            if(nColumns > 8)
                break;
            ++nColumns;
        }

        // The footer sits one slot below the grid: with 20 slots, at (20 + 1) * 33 = 693 px.
        try {
            fw.append("<div class=\"lbl\" style=\" position: absolute; "
                    + "top: " + ((nSlots + 1) * 33) + "px; "
                    + "left: 20px; "
                    + "text-align: center; "
                    + "color: #000;\">"
                    + "'" + activity.getString(R.string.app_name) + "' "
                    + activity.getResources().getString(R.string.rpt_report_created_by)
                    + "</div>");

            // The reservation table starts two slots below the footer: with 20 slots, at 23 * 33 =
            // 759 px.
            writeReservationTable(activity, dbHelper, settings, timeStart,  timeEnd, fw, ( nSlots + 3) * 33);

            fw.append("</body></html>");
            fw.flush();
            fw.close();
        } catch (IOException e) {
        }

        //call the viewer
        Uri fileUri = new PermissionHelper().getFileUri(activity, pathName + File.separator + "HTML", fileName);
        // The viewer opens only when showIt is true.
        if(showIt) {
            Intent intent = new Intent(activity, ActHtmlViewerCL.class);
            intent.putExtra("thx", ViewStyler.getThemeId(activity));
            intent.putExtra("fp", fileUri.toString());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            activity.startActivity(intent);
        }

        return "/HTML/"+fileName;
    }



    /**
     * Writes the to-do report: a header with today's date and the filter description, then one row
     * per task that is not done and is due at or before upUntil. filterMode 1 keeps only tasks
     * linked to a reservation, 2 only tasks without one, and other values keep both. Each row
     * shows the day offset from today, the time, title, notes and comments. The file name is a
     * fixed resource, so every export replaces the previous file. The viewer opens unless the file
     * or the task list could not be obtained.
     */
    public static void exportTodoReport(int filterMode, int bPeriod, int cPeriod, long upUntil,
                                        Activity activity, DatabaseHelper dbHelper){
        final ContentValues STNG = SettingsStore.readSettings(activity);

        //creating the file
        String pathName = STNG.getAsString(activity.getString(R.string.prefs_export_path));

        // An empty export path falls back to the root of external storage.
        if(pathName.trim().equals(""))
            pathName = Environment.getExternalStorageDirectory().getAbsolutePath();

        FileWriter fw = null;
        File filePath = null;
        try {
            File fileWithinMyDir = null;

            fileWithinMyDir = new File(pathName + "/" + "HTML");
            if(!fileWithinMyDir.exists())
                fileWithinMyDir.mkdirs();

            // filePath keeps the File so its name can be used for the viewer Uri.
            filePath = fileWithinMyDir = new File(fileWithinMyDir,
                    activity.getString(R.string.tdl_report_file_name));
            fw = new FileWriter(fileWithinMyDir);
        }
        catch (Exception e){ }

        //Open fw
        if (fw == null){
            // Stops with the generic failure dialog when the file could not be opened.
            showErrorDialog( activity, false, "");
            return;
        }

        //html header
        try{
            fw.append(readRawResource(activity, R.raw.hdr));
        }
        catch (IOException e){}

        //period of this report
        Calendar now = Calendar.getInstance();
        try{
            fw.append("<table class=\"bbrdo\"><tr><td id=\"c1\"><i>" +
                activity.getResources().getString(R.string.event_date) + "</i></td><td><b>" +
                String.format(Locale.getDefault(), "%te %tB %tY", now, now, now) +
                "</b></td></tr>" +
                "<tr><td>"+
                activity.getResources().getString(R.string.tdl_export_condition)+
                "</td><td>"+
                ToDoTasksActivity.describeFilter(filterMode,
                        bPeriod, cPeriod, activity) +
                "</table><p>"
            );
        }
        catch (IOException e){}

        //table columns
        try {
            // Four headings: when, title, notes and comments.
            fw.append("<table class=\"bbrdo\"><tr><th>" +
                    activity.getResources().getString(R.string.tdl_when) + "</th><th>" +
                    activity.getResources().getString(R.string.item_title) + "</th><th>" +
                    activity.getResources().getString(R.string.item_notes) + "</th><th>" +
                    activity.getResources().getString(R.string.item_comments) + "</th></tr>"
            );
        }
        catch (IOException e){}

        // A null list closes the file and returns without footer or viewer.
        ArrayList<EventRecord> todoList = TaskListProvider.getTasks(activity, dbHelper);
        if(todoList == null) {
            try {
                fw.close();
            } catch (IOException e) {
            }
            return;
        }

        Calendar cal1 = Calendar.getInstance();
        // cal1 first marks the end of yesterday, then the end of today, and is afterwards reused
        // for each task's time.
        cal1.add(Calendar.DATE, -1);
        cal1.set(Calendar.HOUR_OF_DAY, 23);
        cal1.set(Calendar.MINUTE, 59);
        cal1.set(Calendar.SECOND, 59);
        // endOfYesterday is the last second of yesterday and endOfToday, below, is the last second
        // of today. A time in (endOfYesterday, endOfToday] counts as today.
        long endOfYesterday = cal1.getTimeInMillis();

        //add one day for future activities
        cal1.add(Calendar.DATE, 1);
        long endOfToday = cal1.getTimeInMillis();
        // This map is keyed by the reservation's customer id.
        HashMap<Long, String> customerNames = ColorResolver.getNameMap( activity, dbHelper );

        for (EventRecord item : todoList){

            // Tasks due after upUntil are left out; due and upUntil are compared as millisecond
            // times.
            if(item.getValues().getAsLong(activity.getString(R.string.tdl_due)) > upUntil )
                continue;

            // A customer-record id of -1 marks a task with no reservation.
            if(
                //only tasks without a reservation
                ( filterMode == 2 && item.getValues().getAsLong(activity.getString(R.string.tdl_cust_record_id)) != -1 ) ||
                //only tasks with a reservation
                ( filterMode == 1 && item.getValues().getAsLong(activity.getString(R.string.tdl_cust_record_id)) == -1 ))
                continue;

            //finished tasks are left out
            if(item.getValues().getAsInteger(activity.getString(R.string.tdl_done)) == 1)
                continue;

            // Tasks linked to a reservation and without a rule id take the reservation's time; all
            // others use their own due time.
            if(item.getValues().getAsLong(activity.getString(R.string.tdl_cust_record_id)) != -1
                    && item.getValues().getAsLong(activity.getString(R.string.tdl_rule_id)) == -1)
                cal1.setTimeInMillis(ToDoTasksActivity.getReservationTime(
                    item.getValues().getAsLong(activity.getString(R.string.tdl_cust_record_id)), activity, dbHelper));
            else
                cal1.setTimeInMillis(item.getValues().getAsLong(activity.getString(R.string.tdl_due)));
            // The time string is taken before the day counting below moves cal1 across days.
            String timeStr = DateFormatter.formatTime(activity, cal1.get(Calendar.HOUR_OF_DAY), cal1.get(Calendar.MINUTE));
            String titleStr = "";
            ContentValues custRecord = null;

            //number of days between the task day and today
            int days = 0;

            // days counts whole-day steps back to today. For a task at 10:00 two days ahead, one
            // step gives tomorrow 10:00, still after endOfToday, and a second gives today 10:00,
            // so days is 2. Tasks more than 5370 steps away are skipped.
            if (cal1.getTimeInMillis() > endOfToday){
                while (cal1.getTimeInMillis() > endOfToday ) {
                    cal1.add(Calendar.DATE, -1);
                    ++days;
                    if(days > 5370)
                        break;
                }

                if(days > 5370)
                    continue;
            }
            else if (cal1.getTimeInMillis() < endOfYesterday){
                // Past tasks step forward instead: 10:00 yesterday moves to 10:00 today after one
                // step, so days is -1.
                while (cal1.getTimeInMillis() < endOfYesterday ){
                    cal1.add(Calendar.DATE, 1);
                    --days;
                    if(days < -5370)
                        break;
                }
                if(days < -5370)
                    continue;
            }
            // The sign part is a non-breaking space for today, the negative number for past days,
            // and a plus sign with the number for future days, such as "+2".
            String signStr = "";
            if(days == 0)
                signStr += "" + "&nbsp;";
            else if(days < 0)
                signStr += "" + days;
            else if(days > 0)
                signStr += "" + "+" + days;
            signStr += "&nbsp;&nbsp;";
            // Today is written in bold; days equal to 1 use time_unit_day, and every other value,
            // including -1, uses time_unit_days.
            if(days == 0)
                signStr = signStr + "<b>" +
                        activity.getString(R.string.tdl_status_today) + "</b>";

            else if (days == 1)
                signStr += activity.getString(R.string.time_unit_day);
            else
                signStr += activity.getString(R.string.time_unit_days);

            if(item.getValues().getAsLong(activity.getString(R.string.tdl_cust_record_id)) != -1) {
                // For a linked task the reservation record is loaded; if it is gone, the task is
                // skipped.
                custRecord = ItemRepository.loadAppointment(
                        item.getValues().getAsLong(activity.getString(R.string.tdl_cust_record_id)), activity, dbHelper);
                if (custRecord == null)
                    continue;

                // The title comes from BookingFormatter, given the customer name from the map, the
                // reservation title and its detail id.
                titleStr = BookingFormatter.format(activity, dbHelper,
                        customerNames.get(custRecord.getAsLong(activity.getString(R.string.reservation_customer_id))),
                        custRecord.getAsString(activity.getString(R.string.reservation_title)),
                        custRecord.getAsString(activity.getString(R.string.reservation_detail_id)));
            }
            else
                titleStr = htmlText(item.getValues().getAsString(activity.getString(R.string.tdl_title)));

            String notesStr, commentsStr;
            // custRecord is non-null here, because a linked task with no record was skipped above.
            if(item.getValues().getAsLong(activity.getString(R.string.tdl_cust_record_id)) != -1) {
                notesStr = custRecord.getAsString(activity.getString(R.string.reservation_notes));
                commentsStr = custRecord.getAsString(activity.getString(R.string.reservation_comments));
            }
            else {
                notesStr = item.getValues().getAsString(activity.getString(R.string.tdl_notes));
                commentsStr = item.getValues().getAsString(activity.getString(R.string.tdl_comments));
            }

            try {
                // Row: sign and day label, "@" and the time, then title, notes and comments, with
                // newlines turned into br tags.
                fw.append("<tr><td id=\"cgrpnm\">" +
                        "" + signStr + "&nbsp;&nbsp;@&nbsp;" + timeStr +
                        "</td><td>" +
                        titleStr + "</td><td>" +
                        htmlText(notesStr).replace("\n", "<br>") +
                        "</td><td>" +
                        htmlText(commentsStr).replace("\n", "<br>") +
                        "</td></tr>");

            } catch (Exception e) {
            }

        }

        // Closes the table and the document before the viewer reads the file.
        try {
            fw.append("</table>");
            writeFooter(fw, activity);
            fw.append("</body></html>");
            fw.flush();
            fw.close();
        }
        catch (IOException e) {
        }

        //call the viewer
        String fileName = filePath.getName();
        // The viewer Uri uses the fixed file name kept in filePath.
        Uri fileUri = new PermissionHelper().getFileUri(activity, pathName + File.separator + "HTML", fileName);
        Intent intent = new Intent(activity, ActHtmlViewerCL.class);
        intent.putExtra("fp", fileUri.toString() );
        intent.putExtra("thx", ViewStyler.getThemeId(activity) );
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        activity.startActivity(intent);

    }


    /**
     * Refreshes colorPalette entries 1 to 15 from the colour resources activity_1 to activity_15,
     * in order; entry 0 keeps its declared value. Each colour int is printed as hex. An opaque
     * colour gives eight digits whose first two, the alpha, are cut off, so 0xFF112233 becomes
     * "#112233"; a hex text of six digits or fewer is kept whole.
     */
    private static void initColorPalette(Context context) {
        for(int i=1;i<colorPalette.length;i++){
            int c = -1;
            switch (i){
                case 1:
                    c =  R.color.activity_1;
                    break;
                case 2:
                    c =  R.color.activity_2;
                    break;
                case 3:
                    c =  R.color.activity_3;
                    break;
                case 4:
                    c =  R.color.activity_4;
                    break;
                case 5:
                    c =  R.color.activity_5;
                    break;
                case 6:
                    c =  R.color.activity_6;
                    break;
                case 7:
                    c =  R.color.activity_7;
                    break;
                case 8:
                    c =  R.color.activity_8;
                    break;
                case 9:
                    c =  R.color.activity_9;
                    break;
                case 10:
                    c =  R.color.activity_10;
                    break;
                case 11:
                    c =  R.color.activity_11;
                    break;
                case 12:
                    c =  R.color.activity_12;
                    break;
                case 13:
                    c =  R.color.activity_13;
                    break;
                case 14:
                    c =  R.color.activity_14;
                    break;
                case 15:
                    c =  R.color.activity_15;
                    break;
                default:
                    c =  -1;
                    break;
            }


            colorPalette[i] = String.format("%x",
                    ContextCompat.getColor(context, c));
            if (colorPalette[i].length() > 6 )
                colorPalette[i] = colorPalette[i].substring(2, colorPalette[i].length());

            colorPalette[i] = "#" + colorPalette[i];
        }
    }

    /**
     * Writes the time ruler for the grid and returns the number of marks drawn, which the day
     * columns use as their slot count. Marks run from the opening hour to the closing hour,
     * widened to the hour range that AppointmentStore.getHourRange reports for the given day, and
     * repeat every slot-length minutes within each hour. The slot length must be a positive number
     * of minutes, since the inner loop adds it on each step.
     */
    public static int writeTimeRuler(int cYear, int cMonth, int cDay,
                                     Activity activity, DatabaseHelper dbHelper, SettingsStore settings, FileWriter fw) {
        final ContentValues STNG = SettingsStore.readSettings(activity);

        //time slot duration in minutes
        final int TSLOT_DURATION = Integer.parseInt(STNG.getAsString(activity.getResources().getString(R.string.prefs_time_slot)));
        final int TMARK_DISTANCE = 33; //px
        // Opening and closing times are "H:MM" settings; only their hour parts set the ruler's
        // range.
        String startClockStr = STNG.getAsString(activity.getResources().getString(R.string.prefs_open_at));
        String endClockStr = STNG.getAsString(activity.getResources().getString(R.string.prefs_close_at));
        int startH = Integer.parseInt(startClockStr.split(":")[0].trim());
        int startM = Integer.parseInt(startClockStr.split(":")[1].trim());
        int endH = Integer.parseInt(endClockStr.split(":")[0].trim());
        int endM = Integer.parseInt(endClockStr.split(":")[1].trim());


        int[] hourRange = AppointmentStore.getHourRange(activity, dbHelper,
                cYear, cMonth, cDay, 7);
        // A -1 from getHourRange means no widening on that side.
        if(hourRange[0] != -1 && hourRange[0] < startH)
            startH = hourRange[0];
        if(hourRange[1] != -1 && hourRange[1] > endH)
            endH = hourRange[1];

        //y coordinates of the time marks, increased  every time a mark is added
        int yCoord = TMARK_DISTANCE;
        int markCount = 0;

        Calendar cal = Calendar.getInstance();
        // With opening 9, closing 11 and slot 30, hours 9 and 10 give marks at :00 and :30, and
        // hour 11 gives only its :00 mark because the inner loop breaks when startH equals endH:
        // five marks in all.
        do{

            cal.set(Calendar.HOUR_OF_DAY, startH);
            cal.set(Calendar.MINUTE, 0);

            for (int i = 0; i < 60; i += TSLOT_DURATION/*minutes*/) {

                String time = "";
                int lft = 3;
                // Hours of 24 or more are labelled modulo 24.
                if (startH >= 24)
                    time = DateFormatter.formatTime(activity, startH%24, i);
                else
                    time = DateFormatter.formatTime(activity, startH, i);

                // Labels shorter than eight characters are shifted right by 9 px per missing
                // character: "9:00" starts at 3 + 4 * 9 = 39 px.
                if(time.length() < 8)
                    lft += (8 - time.length()) * 9;

                try {
                    // A horizontal line at the mark, with its label 4 px below it.
                    fw.append("<div class=\"hr\" style=\"position: absolute; top: " + yCoord + "px; left: 1px; \"></div>");
                    fw.append("<div class=\"lbl\" style=\"position: absolute; top: " + (yCoord + 4) + "px; left: " + lft + "px;\">" + time + "</div>");
                }catch (IOException e){

                }
                yCoord += TMARK_DISTANCE;
                ++markCount;
                if( startH == endH )
                    break;

            }

            ++startH;

        }while ( startH <= endH );

        return markCount;
    }


    /**
     * Draws one day at left offset mLeft: the day's events from CalendarViews.buildWeekEvents as
     * coloured blocks, a vertical line after the right-most block, and a header box with the
     * weekday and date. Returns the left offset for the next day. The colour palette is refreshed
     * first, so block colours come from the current colour resources.
     */
    public static int writeDayColumn(int nSlots, int mLeft,
            final int cYear, final int cMonth, final int cDay, boolean showStr,
            final Activity activity, final DatabaseHelper dbHelper, SettingsStore settings, FileWriter fw){

        // lastLeft keeps mLeft for placing the line when the event list is null.
        int lastLeft = mLeft;
        //The color assignment:
        initColorPalette(activity);

        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, cYear);
        c.set(Calendar.MONTH, cMonth);
        c.set(Calendar.DATE, cDay);
        // The day is set with hour 1; the other fields come from the current time.
        c.set(Calendar.HOUR_OF_DAY, 1);

        ArrayList<EventItem> eventBlocks = CalendarViews.buildWeekEvents(activity, dbHelper,settings, nSlots,
                c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE), 0);

        // A block is drawn with borders only: 66 px left and right make it 132 px wide, while
        // columns are spaced EVENT_WIDTH apart, leaving a 4 px gap.
        final int EVENT_BORDER_WIDTH    = 66;
        final int EVENT_WIDTH           = 136;
        // columnCount is at least 1 and grows to the highest column index plus one; it sets the
        // header width.
        int columnCount = 1;
        int maxLeft = 0;

        if(eventBlocks != null){

            for(EventItem rect:eventBlocks){

                // The vertical position comes from the start slot at 33 px per slot, the
                // horizontal one from the column: column 2 starts at mLeft + 272.
                int top = rect.getStartSlot() * 33;
                int column = rect.getColumn();
                int left = mLeft + column * EVENT_WIDTH;

                if(maxLeft < left)
                    maxLeft = left;

                if(columnCount < rect.getColumn() + 1)
                    columnCount = rect.getColumn() + 1;

                // Half the block height: 3 slots give 3 * 33 / 2 - 2 = 47, so the block is 94 px
                // tall.
                int borderTop = rect.getSlotCount() * 33/2 - 2;
                // Blocks start 35 px below their slot offset, so slot 0 begins at 35 px, 2 px
                // under the first ruler mark at 33.
                int fromTop   = top + 35;
                int fromLeft  = left;

                try {
                    fw.append(
                            "<div class=\"gc3\" style=\"position: absolute; "
                                    + "border-top: " + borderTop + "px solid " + colorPalette[rect.getColorIndex()] + "; "
                                    + "border-bottom: " + borderTop + "px solid " + colorPalette[rect.getColorIndex()] + "; "
                                    + "border-left: " + EVENT_BORDER_WIDTH + "px solid " + colorPalette[rect.getColorIndex()] + "; "
                                    + "border-right: " + EVENT_BORDER_WIDTH + "px solid " + colorPalette[rect.getColorIndex()] + "; "
                                    + "top: " + fromTop + "px; "
                                    + "left: " + fromLeft + "px;\">"
                                    + "</div>");

                    int vPad = 4; //vertical padding
                    // One-slot blocks use 4 px top padding. Longer blocks move the label near the
                    // middle: 15 px above it for labels under 16 characters, 19 px for longer
                    // ones. Two slots with a short label give 33 - 15 = 18.
                    if(rect.getSlotCount() > 1) {
                        if (rect.getLabel().length() < 16)
                            vPad = rect.getSlotCount() * 33/2 - 15;
                        else
                            vPad = rect.getSlotCount() * 33/2 - 19;
                    }

                    if (showStr) {
                        // The label box is EVENT_WIDTH - 4 = 132 px wide, the same as the block.
                        int fromRight = fromLeft + EVENT_WIDTH;
                        fw.append("<div class=\"lbl\" style=\"position: absolute; "
                                + "top: " + fromTop + "px; "
                                + "left: " + fromLeft + "px; "
                                + "width: " + (fromRight - fromLeft - 4) + "px; "
                                + "height: " + (borderTop * 2) + "px; "
                                + "padding-top: " + vPad + "px;  "
                                + "color: #ffffff; "
                                + "text-align: center;\">"
                                + htmlText(rect.getLabel()) + "</div>");
                    }
                }catch (IOException e){
                }
            }
        }
        else if(lastLeft > 0)
            maxLeft = lastLeft;

        //vertical line
        try {
            // The line sits EVENT_WIDTH past maxLeft, which is the left edge of the right-most
            // block, or mLeft when the event list was null and mLeft is positive. It runs nSlots *
            // 33 px down from the first ruler mark.
            fw.append("<div style=\"position: absolute; "
                    + "top: 33px; "
                    + "left: " + (maxLeft + EVENT_WIDTH) + "px; "
                    + "border-top: " + (nSlots*33) + "px solid #000; "
                    + "border-left: 1px solid #000; "
                    + "\"></div>");
        }catch (IOException e){
        }
        //day labels
        try {
            // Sundays use their own band colour and a bold label; other days use normal weight.
            String dayHdr = "#ececec";
            String txt = "color: #000; font-weight:normal;";

            if (c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY){
                txt = "color: #cc0000; font-weight:bold;";
                dayHdr = "#ffdddd";
            }
            // The header band is drawn with borders: 16 px top and bottom make it 32 px tall, and
            // left plus right make it columnCount * 136 - 4 px wide.
            fw.append("<div class=\"\" style=\"position: absolute; "
                    + "border-top: 16px solid " + dayHdr + "; "
                    + "border-bottom: 16px solid " + dayHdr + "; "
                    + "border-left: " + (columnCount*EVENT_WIDTH/2 - 2) + "px solid " + dayHdr + "; "
                    + "border-right: " + (columnCount*EVENT_WIDTH/2 - 2) + "px solid " + dayHdr + "; "
                    + "top: "  + 0 + "px; "
                    + "left: " + (mLeft) + "px;\"></div>");

            txt = c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? "color: #AA0000; font-weight:bold;" : txt;
            // The header text shows the weekday abbreviation, day of month and abbreviated month,
            // centred across all of the day's columns.
            fw.append("<div class=\"lbl\" style=\"position: absolute; "
                    + "top: " + 0 + "px; "
                    + "left: " + (mLeft) + "px; "
                    + "width: " + ((columnCount*EVENT_WIDTH) - 2) + "px; "
                    + "height: 33px; "
                    + "padding-top: 4px;  "
                    + "text-align: center; "
                    + txt + " "
                    + "\">"
                    + String.format(Locale.getDefault(), "%ta %te %tb", c, c, c) + "</div>");
        }catch (IOException e){
        }

        // Next left edge: 4 px past the end of the right-most column, so one column starting at 81
        // returns 81 + 136 + 4 = 221.
        return (maxLeft + EVENT_WIDTH + 4);
    }

    
    /**
     * Reads a raw resource as UTF-8 text line by line, ending every line, including the last, with
     * a newline; returns null when reading fails.
     */
    private static String readRawResource(Context ctx, int resourceId) {

        StringBuilder content = new StringBuilder();
        try {
            InputStream inputStream = ctx.getResources().openRawResource(resourceId);
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

            String receiveString = "";

            while ((receiveString = bufferedReader.readLine()) != null) {
                content.append(receiveString);
                content.append('\n');
            }
            // The reader, and with it the stream, is closed only after a complete read.
            bufferedReader.close();
        }
        catch (IOException e) {
            return null;
        }

        return content.toString();
    }



    /**
     * Returns quietly for a null or finishing activity. With withPath true the message includes
     * filePath with "/mnt" removed; otherwise the generic export-failure text is shown.
     */
    public static synchronized void showErrorDialog(Activity activity, boolean withPath, String filePath) {

                if(activity == null || activity.isFinishing())
                        return;

            // Both branches set the same title and an OK button that cancels the dialog; only the
            // message differs.
            AlertDialog alertDialog = new AlertDialog.Builder(
                    activity).create();

            if (withPath){
                alertDialog.setTitle(activity.getResources().getString(R.string.event_date));
                alertDialog.setMessage(activity.getResources().getString(R.string.rpt_error_msg) +
                        ":\n" + filePath.replace("/mnt", ""));
                alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

            }else{
                alertDialog.setTitle(activity.getResources().getString(R.string.event_date));
                alertDialog.setMessage(activity.getResources().getString(R.string.rpt_export_fail));
                alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
            }
            try{
                    // Any exception from show is ignored, so a dialog that cannot be displayed is
                    // simply dropped.
                    alertDialog.show();
            } catch(Exception e) {
            }
    }
}
