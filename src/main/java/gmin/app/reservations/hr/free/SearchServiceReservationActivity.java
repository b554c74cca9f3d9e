/*
 * Shows the reservations of one picked customer within a date range, and gives the tapped
 * reservation's date and time back as this activity's result. Picking a customer or moving the
 * range leads to onRefreshClicked. That call cancels any running LoadReservationsTask and starts a
 * new one. The task waits briefly, then runs loadReservations on its worker thread while holding
 * loadLock. loadReservations queries the reservations table, builds the row views off the main
 * thread and posts every change to the live layout through the main-thread handler. onDestroy
 * cancels the task and closes the database under the same lock, so a query never runs against a
 * closed database.
 */
package gmin.app.reservations.hr.free;

import storage.PermissionHelper;
import app.report.ReportWriter;
import display.ScreenMetrics;
import app.settings.AdPolicy;
import app.settings.AdRequestBuilder;
import app.settings.CheckDialog;
import app.settings.ClientHistoryMap;
import app.settings.ColorResolver;
import app.settings.CustomerLookup;
import app.settings.DatabaseHelper;
import app.settings.DateFormatter;
import app.settings.ItemDetailsReader;
import app.settings.ListOptionsPopup;
import app.settings.PickerLauncher;
import app.settings.SettingsStore;
import app.settings.ViewStyler;

import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.BaseColumns;
import android.text.TextUtils.TruncateAt;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import com.google.android.gms.ads.AdView;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class SearchServiceReservationActivity extends ComponentActivity {
    /**
     * Theme colours, resolved from attributes in onCreate before any load runs. They are static,
     * so every instance shares them and the last onCreate wins; loadReservations reads them when
     * styling each row.
     */
    static int colorBackground;
    static int dateColor;
    static int durationColor;
    static int colorAccent;
    static int priceColor;
    static int nameColor;
    static int notesColor;

    /**
     * Created while the activity is being built on the main thread, so it is bound to the main
     * looper. The background load posts all of its view changes through it.
     */
    Handler handler = new Handler();
    /**
     * The most recent load. Each refresh replaces it after cancelling the old one, and onDestroy
     * cancels it and clears it.
     */
    LoadReservationsTask loadTask = null;
    // Held by a load while it reads the database and by onDestroy while it closes it.
    final Object loadLock = new Object();
    private AdView adView;

    SettingsStore settings = null;

    DatabaseHelper dbHelper = null;
    /**
     * Settings read once in onCreate; the export reads its target directory from the
     * prefs_export_path key.
     */
    ContentValues settingValues = null;

    private int selectedTypeId;
    private Button reservationButton = null;

    /**
     * Filled by loadClients, mapping each client id to "first last" with a single space between
     * them.
     */
    private ClientHistoryMap clientHistory = new ClientHistoryMap();

    long pendingId = -1;
    /**
     * The id of the picked customer, or -1 while none is picked. It is set only through
     * setSelectedReservation and handed to each new LoadReservationsTask; the export does nothing
     * while it is -1.
     */
    long selectedId = -1;

    /**
     * Reset to -1 at the start of every load and set to a measured width for each row that is
     * built. A value still at -1 after the loop is how loadReservations knows nothing was shown.
     */
    int checkWidth = -1; // checkbox column width (px)

    /**
     * Bounds of the date range, both inclusive in the query. onCreate fills them from
     * ActivityUtils defaults. The same objects are passed to the filter popup, and menuCallback
     * treats them as already moved when it handles the previous and next items.
     */
    Calendar fromDate = null;
    Calendar toDate = null;

    /**
     * Alias for this, so the anonymous listeners and helper calls can reach the activity without
     * qualifying it.
     */
    ComponentActivity host = this;

    Handler.Callback pickerCallback = new Handler.Callback() {
        public boolean handleMessage(Message mesg) {
            // The picker delivers the customer id boxed in obj; the cast unboxes it, so obj must
            // be a Long.
            long customerId = (long) mesg.obj;

            ContentValues values = CustomerLookup.find(getApplicationContext(), customerId);

            // Update selected reservation button.
            String name = values.getAsString(getResources().getString(R.string.col_first_name)) + values.getAsString(getResources().getString(R.string.col_last_name));
            setSelectedReservation(customerId, values.getAsInteger(getResources().getString(R.string.col_type)), name);
            ((Button) SearchServiceReservationActivity.this.findViewById(R.id.bMN)).setTextColor(Color.WHITE);

            // requery
            if (SearchServiceReservationActivity.this.selectedId != -1) {
                onRefreshClicked((ImageView) findViewById(R.id.bMR));
            }

            return true;
        }
    };

    /**
     * Dispatches on arg1, which carries the id of the chosen popup item. onActivityResult also
     * calls it directly with a synthetic message to retry the export after storage access is
     * granted.
     */
    final Handler.Callback menuCallback = new Handler.Callback() {
        public boolean handleMessage(Message mesg) {
            switch (mesg.arg1) {
                case R.id.filterPrevious: // the popup has moved the range
                case R.id.filterNext:
                    ((TextView) findViewById(R.id.textDate)).setText(DateFormatter.formatLongDate(host, fromDate) + "  -  " + DateFormatter.formatLongDate(host, toDate));
                    onRefreshClicked(findViewById(R.id.bMR));
                    break;
                case R.id.item_close_selection: {
                    // Acts only when the selection column has rows: performClick goes through the
                    // bMR listener to reload, and then the selection controls are hidden.
                    LinearLayout list = (LinearLayout) host.findViewById(R.id.list);
                    if (list.getChildCount() > 0) {
                        findViewById(R.id.bMR).performClick();
                        ActivityUtils.hideSelection(host);
                    }
                    break;
                }
                case R.id.item_export_filter: { // Export
                    // With no customer picked there is nothing to export; returning true still
                    // marks the message as handled.
                    if (selectedId == -1) {
                        return true;
                    }

                    PermissionHelper permissionHelper = new PermissionHelper();
                    if (permissionHelper.hasAccess(host)) { // permission to write ok...
                        // The file name is the button text with spaces turned into underscores,
                        // then both range bounds as %tY%tm%td, a four-digit year and two-digit
                        // month and day with no separators. This gives a shape like
                        // Name-YYYYMMDD-YYYYMMDD.html.
                        ReportWriter.exportCustomerReport(host, dbHelper, selectedId,
                                fromDate, toDate,
                                settingValues.getAsString(getResources().getString(R.string.prefs_export_path)),
                                reservationButton.getText().toString().replace(" ", "_") + //
                                        "-" + String.format(Locale.getDefault(), "%tY%tm%td", fromDate, fromDate, fromDate) + //
                                        "-" + String.format(Locale.getDefault(), "%tY%tm%td", toDate, toDate, toDate) + ".html");
                    } else { // no permission...
                        // The grant comes back through onActivityResult with
                        // PermissionHelper.REQUEST_CODE, and that handler reruns this export case.
                        permissionHelper.requestAccess(host);
                    }
                    break;
                }
            }
            return true;
        }
    };

    /**
     * Only the yes button is handled. Any other arg1 returns false, so the message counts as
     * unhandled.
     */
    final Handler.Callback dialogCallback = new Handler.Callback() {
        public boolean handleMessage(Message mesg) {
            switch (mesg.arg1) {
                case R.id.yes_button:
                    // The same row-count helper is called with false once the user confirms, while
                    // the bMC button calls it with true only to check that rows exist. The reload
                    // then rebuilds the list.
                    ActivityUtils.countRows(host, dbHelper, false);
                    onRefreshClicked((ImageView) findViewById(R.id.bMR));
                    return true;
            }
            return false;
        }
    };

    /**
     * Reads every client row on the calling thread (the main thread, from onCreate) and stores
     * "first last" per id in clientHistory. It always returns true.
     */
    private boolean loadClients() {
        SQLiteDatabase db = null;
        Cursor cursor = null;

        String table_name = getApplicationContext().getResources().getString(R.string.db_table_clients);
        String[] columns = new String[]{BaseColumns._ID, //
            getApplicationContext().getResources().getString(R.string.col_last_name), //
            getApplicationContext().getResources().getString(R.string.col_first_name), //
            getApplicationContext().getResources().getString(R.string.col_phone_number), //
            getApplicationContext().getResources().getString(R.string.col_address), //
            getApplicationContext().getResources().getString(R.string.col_type) //
        };

        db = dbHelper.getReadableDatabase();
        cursor = db.query(table_name, columns, null, null, null, null, null, null);

        // An empty table makes moveToFirst false, leaving clientHistory unchanged.
        if (cursor != null && cursor.moveToFirst()) {
            Long id = new Long(0);

            do {
                id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));

                clientHistory.put(id, //
                        cursor.getString(cursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.col_first_name))) + //
                                " " + //
                                cursor.getString(cursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.col_last_name))) //
                );
            } while (cursor.moveToNext()); // Move Cursor to the next row
        }

        if (cursor != null) cursor.close();

        return true;
    }

    /**
     * Colours the customer button by the customer's type and shows the name, then stores the id
     * and type. The next refresh picks up the id.
     */
    private void setSelectedReservation(long id, int type, String name) {
        reservationButton.setBackgroundResource(ColorResolver.getColorResource(getApplicationContext(), type));
        reservationButton.setTextColor(Color.WHITE);
        reservationButton.setText(name);

        selectedId = id;
        selectedTypeId = type;
    }

    /**
     * Only bBAC is handled. The -1 fields and empty time tell the caller that no reservation was
     * chosen. The keys here are to_year, to_month and to_day, while a row tap uses y, m and d.
     */
    public boolean onBackClicked(View v) {
        switch (v.getId()) {
            case R.id.bBAC: {
                // return result
                Intent intent = new Intent();
                intent.putExtra("to_year", -1);
                intent.putExtra("to_month", -1);
                intent.putExtra("to_day", -1);
                intent.putExtra("to_time", "");

                setResult(RESULT_OK, intent);
                finish();
                break;
            }
        }

        return true;
    }

    public boolean onRefreshClicked(View v) {
        switch (v.getId()) {
            case R.id.bMR: {
                if (loadTask != null && !loadTask.isCancelled()) {
                    // cancel(true) interrupts the worker thread. The task checks isCancelled
                    // before it queries, and loadReservations checks the interrupt flag between
                    // rows.
                    loadTask.cancel(true);
                }
                // The task copies selectedId now, so a pick made while this load runs takes effect
                // only in the next one.
                loadTask = new LoadReservationsTask(handler, selectedId);
                // execute() uses AsyncTask's serial executor, so this task starts only after the
                // cancelled one has returned.
                loadTask.execute();
                break;
            }
        }

        return true;
    }

    /**
     * Runs on the task's worker thread while loadLock is held. It builds two views per matching
     * reservation: a checkbox row for the list column and a tappable main row for listSmall. Every
     * change to the live layout is posted to handler. Because the clear is posted first and the
     * handler runs posts in order, old rows are removed before any new row appears.
     */
    public void loadReservations(long customerId) {
        // columns
        LinearLayout.LayoutParams cellSpace = new LinearLayout.LayoutParams( //
                LinearLayout.LayoutParams.WRAP_CONTENT, // width
                LinearLayout.LayoutParams.MATCH_PARENT // height
        );
        // Each text column is spaced from the one before it by twice the gapXX dimension.
        cellSpace.setMargins( //
                2 * getResources().getDimensionPixelSize(R.dimen.gapXX), // left
                0, // top
                0, // right
                0 // bottom
        );

        // rows
        LinearLayout.LayoutParams gap = new LinearLayout.LayoutParams( //
                LinearLayout.LayoutParams.WRAP_CONTENT, // width
                LinearLayout.LayoutParams.WRAP_CONTENT // height
        );
        gap.gravity = Gravity.CENTER_VERTICAL;
        gap.setMargins( //
                (int) (0.73f * getResources().getDimensionPixelSize(R.dimen.gap2)), // left
                0, // top
                0, // right
                0 // bottom
        );

        LinearLayout.LayoutParams row = new LinearLayout.LayoutParams( //
                LinearLayout.LayoutParams.WRAP_CONTENT, // width
                (int) (1.0f * getResources().getDimensionPixelSize(R.dimen.LW)) // height
        );
        row.setMargins( //
                0, // left
                0, // top
                0, // right
                0 // bottom
        );
        row.gravity = Gravity.CENTER_VERTICAL;

        LinearLayout.LayoutParams listRow = new LinearLayout.LayoutParams( //
                LinearLayout.LayoutParams.MATCH_PARENT, // width
                (int) (1.00f * getResources().getDimensionPixelSize(R.dimen.LW)) // height
        );
        listRow.setMargins( //
                0, // left
                0, // top
                0, // right
                0 // bottom
        );
        listRow.gravity = Gravity.CENTER_VERTICAL;

        // checkboxes column
        LinearLayout.LayoutParams checkbox = new LinearLayout.LayoutParams( //
                1, // width
                LinearLayout.LayoutParams.WRAP_CONTENT // height
        );
        checkbox.setMargins( //
                0, // left
                0, // top
                0, // right
                0 // bottom
        );
        checkbox.gravity = Gravity.CENTER_VERTICAL;

        // Fixed-size colour marker, sized by E_big by E_bigH and set off by gap2 on the left and
        // gapX on the right.
        LinearLayout.LayoutParams colorMargin = new LinearLayout.LayoutParams( //
                getResources().getDimensionPixelSize(R.dimen.E_big), // width
                getResources().getDimensionPixelSize(R.dimen.E_bigH) // height
        );
        colorMargin.setMargins( //
                getResources().getDimensionPixelSize(R.dimen.gap2), // left
                0, // top
                getResources().getDimensionPixelSize(R.dimen.gapX), // right
                0 // bottom
        );
        colorMargin.gravity = Gravity.CENTER_VERTICAL;

        // init list
        handler.post(new Runnable() {
            public void run() {
                LinearLayout list = (LinearLayout) host.findViewById(R.id.list);
                // Clears both columns and unticks the fixed header checkbox before new rows are
                // added.
                list.removeAllViews();

                list = (LinearLayout) host.findViewById(R.id.listSmall);
                list.removeAllViews();

                ((CheckBox) host.findViewById(R.id.fixedCheck)).setChecked(false);
            }
        });

        // DB data
        SQLiteDatabase db = null;
        Cursor cursor = null;

        String table_name = getApplicationContext().getResources().getString(R.string.db_table_reservations);
        String[] columns = new String[]{BaseColumns._ID, //
            getResources().getString(R.string.col_item_id), //
            getResources().getString(R.string.col_year), //
            getResources().getString(R.string.col_month), //
            getResources().getString(R.string.col_day), //
            getResources().getString(R.string.col_hour), //
            getResources().getString(R.string.col_minute), //
            getResources().getString(R.string.col_customer_id), //
            getResources().getString(R.string.col_reservation_first_name), //
            getResources().getString(R.string.col_reservation_last_name), //
            getResources().getString(R.string.col_notes), //
            getResources().getString(R.string.col_duration), //
        };

        // Each stored date is rebuilt as YYYY-MM-DD, adding 1 to the zero-based month and
        // left-padding with substr('0' || x, -2). For example, month 0 gives '01' and day 5 gives
        // '05', while 12 stays '12'. The range bounds are built the same way from the calendars
        // and compared with BETWEEN, inclusive at both ends. The '-0 day' modifier leaves the date
        // unchanged. A stored triple that strftime cannot parse yields NULL and never matches.
        String selection = getResources().getString(R.string.col_customer_id) + " = ? AND " + //
                getResources().getString(R.string.col_reservation_first_name) + " <> ? " + //
                " AND ( " + //
                        "strftime('%Y-%m-%d', " + //
                        getResources().getString(R.string.col_year) + "||'-'||substr('0' || (" + //
                        getResources().getString(R.string.col_month) + "+1), -2) ||'-'||substr('0' || (" + //
                        getResources().getString(R.string.col_day) + "), -2),  '-0 day' ) BETWEEN strftime('%Y-%m-%d'," + //
                        " " + fromDate.get(Calendar.YEAR) + "||'-'||substr('0' || (" + (fromDate.get(Calendar.MONTH)) + "+1), -2) ||'-'||substr('0' || (" + fromDate.get(Calendar.DAY_OF_MONTH) + "), -2),  '-0 day' ) AND " + //
                        "strftime('%Y-%m-%d'," + //
                        " " + toDate.get(Calendar.YEAR) + "||'-'||substr('0' || (" + (toDate.get(Calendar.MONTH)) + "+1), -2) ||'-'||substr('0' || (" + toDate.get(Calendar.DAY_OF_MONTH) + "), -2),  '-0 day' ) " + //
                        ")";

        // Ascending by year, month, day, hour and minute, so rows come out in time order.
        String sortOrder = //
                host.getString(R.string.col_year) + "," + //
                        host.getString(R.string.col_month) + "," + //
                        host.getString(R.string.col_day) + "," + //
                        host.getString(R.string.col_hour) + "," + //
                        host.getString(R.string.col_minute); //

        // The second argument comes from the None integer resource, so rows whose reservation
        // first-name column holds that value are left out.
        final String[] selectionArgs = new String[]{ //
                customerId + "", // customer_id
                getResources().getInteger(R.integer.None) + "" // first_name
        };

        // A single Calendar is reused for every row, only to format its date.
        final Calendar reservation = Calendar.getInstance();

        db = dbHelper.getReadableDatabase();
        cursor = db.query(table_name, columns, selection, selectionArgs, null, null, sortOrder, null);

        final int selectDrawable = ViewStyler.resolveResourceId(host, R.attr.selectDrawable);
        checkWidth = -1;

        // Marker colours keyed by customer id, loaded once per pass rather than per row.
        HashMap<Long, Integer> colorMap = ColorResolver.loadColors(host, dbHelper);

        // An empty result skips the loop, so checkWidth stays -1 and the no-results branch below
        // hides the table.
        if (cursor != null && cursor.moveToFirst()) {
            long id;
            int year, month, day;
            int hour, minute;
            int duration;
            long customer;
            int titleID;
            String customerName;

            // Move Cursor to first row (assume ResultSet is not empty)
            do {
                id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
                titleID = cursor.getInt(cursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.col_item_id)));
                year = cursor.getInt(cursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.col_year)));
                month = cursor.getInt(cursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.col_month)));
                day = cursor.getInt(cursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.col_day)));
                hour = cursor.getInt(cursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.col_hour)));
                minute = cursor.getInt(cursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.col_minute)));
                customer = cursor.getLong(cursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.col_customer_id)));
                // The label shown for the customer comes only from the reservation's own last-name
                // column.
                customerName = cursor.getString(cursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.col_reservation_last_name)));

                // The query already limits rows to this customer, so this check repeats that
                // filter.
                if (customer == customerId) {
                    // columnA - date
                    reservation.set(year, month, day);
                    // The format gives the day of month without padding, the locale's abbreviated
                    // month name and the four-digit year.
                    final String date = String.format(Locale.getDefault(), "%te %tb %tY", reservation, reservation, reservation);
                    final String time = DateFormatter.formatTime(getApplicationContext(), hour, minute);

                    TextView tvColumnA = new TextView(getApplicationContext());

                    tvColumnA.setPadding( //
                            host.getResources().getDimensionPixelSize(R.dimen.gap3), // Left
                            0, // Top
                            0, // Right
                            0 // Bottom
                    );
                    ViewStyler.applyTextAppearance(host, tvColumnA, R.style.appTextStyleS);
                    tvColumnA.setText((date + "  " + time));
                    tvColumnA.setTextColor(dateColor);
                    tvColumnA.setSingleLine(true);
                    tvColumnA.setEllipsize(TruncateAt.END);
                    tvColumnA.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);

                    // columnC - customer
                    TextView tvColumnC = new TextView(getApplicationContext());

                    tvColumnC.setPadding( //
                            host.getResources().getDimensionPixelSize(R.dimen.gap3), // Left
                            0, // Top
                            host.getResources().getDimensionPixelSize(R.dimen.gap3), // Right
                            0); // Bottom
                    tvColumnC.setGravity(Gravity.CENTER_VERTICAL);
                    ViewStyler.applyTextAppearance(host, tvColumnC, R.style.appTextStyleS);
                    tvColumnC.setTextColor(nameColor);
                    tvColumnC.setText(ActivityUtils.highlightMatch(host, customerName, "", 35, false));
                    tvColumnC.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                    tvColumnC.setSingleLine(true);
                    tvColumnC.setEllipsize(TruncateAt.END);

                    // columnB - title
                    ContentValues values = ItemDetailsReader.readItem(titleID, host, dbHelper);

                    // When readItem returns null, the reservation gets no views at all and does
                    // not set checkWidth.
                    if (values != null) {
                        String name = values.getAsString(host.getString(R.string.col_category));
                        // The category is followed by one space only when it is non-empty.
                        // Category "Hair" with name "Cut" gives "Hair Cut"; an empty category
                        // gives just "Cut".
                        if (!name.isEmpty()) name = name + " ";
                        name = name + values.getAsString(host.getString(R.string.col_name));

                        TextView tvColumnB = new TextView(getApplicationContext());

                        tvColumnB.setPadding( //
                                host.getResources().getDimensionPixelSize(R.dimen.gap3), // Left
                                0, // Top
                                0, // Right
                                0 // Bottom
                        );
                        ViewStyler.applyTextAppearance(host, tvColumnB, R.style.appTextStyleS);
                        tvColumnB.setText(name);
                        tvColumnB.setTextColor(priceColor);
                        tvColumnB.setSingleLine(true);
                        tvColumnB.setEllipsize(TruncateAt.END);
                        tvColumnB.setGravity(Gravity.CENTER_VERTICAL);

                        // columnD - duration
                        duration = cursor.getInt(cursor.getColumnIndex(host.getString(R.string.col_duration)));
                        // Duration is in minutes, split into hours and the remainder, each padded
                        // by %-2s and %-3s. For 135, 135/60 = 2 and 135%60 = 15, giving the hours
                        // part and then the minutes part. For 60 only hours appear. For 45 the
                        // text starts with a space before the minutes part. For 0 it is empty.
                        String durationText = duration / 60 > 0 ? String.format("%-2s %-3s", (duration / 60), host.getString(R.string.Hours)) : "";
                        durationText = (duration % 60 > 0 ? (durationText + " " + String.format("%-2s %-3s", (duration % 60), host.getString(R.string.Minutes))) : durationText);

                        TextView tvColumnD = new TextView(getApplicationContext());

                        tvColumnD.setPadding( //
                                host.getResources().getDimensionPixelSize(R.dimen.gap3), // Left
                                0, // Top
                                0, // Right
                                0 // Bottom
                        );
                        ViewStyler.applyTextAppearance(host, tvColumnD, R.style.appTextStyleS);
                        tvColumnD.setText(durationText);
                        tvColumnD.setTextColor(durationColor);
                        tvColumnD.setSingleLine(true);
                        tvColumnD.setEllipsize(TruncateAt.END);
                        tvColumnD.setGravity(Gravity.CENTER_VERTICAL);

                        // color marker column
                        View colorv = new View(host);

                        colorv.setClickable(false);

                        final Integer color = colorMap.get(customer);

                        // The colour map holds drawable resource ids, not colour values, which is
                        // why setBackgroundResource is used.
                        colorv.setBackgroundResource(color);

                        // Columns for details
                        // columnE - note
                        String note = cursor.getString(cursor.getColumnIndex(host.getString(R.string.col_notes))).toString();
                        // Newlines become spaces so the single-line note shows as one line.
                        note = note.replace("\n", " ");

                        TextView tvColumnE = new TextView(host.getApplicationContext());

                        tvColumnE.setPadding( //
                                host.getResources().getDimensionPixelSize(R.dimen.gap3), // Left
                                0, // Top
                                host.getResources().getDimensionPixelSize(R.dimen.gap3), // Right
                                0 // Bottom
                        );
                        tvColumnE.setGravity(Gravity.CENTER_VERTICAL);
                        ViewStyler.applyTextAppearance(host, tvColumnE, R.style.appTextStyleS);
                        tvColumnE.setTextColor(notesColor);
                        tvColumnE.setText(ActivityUtils.highlightMatch(host, note, "", 50, false));
                        tvColumnE.setTypeface(Typeface.DEFAULT, android.graphics.Typeface.ITALIC);
                        tvColumnE.setSingleLine(true);
                        tvColumnE.setEllipsize(TruncateAt.END);

                        // columnG - checkbox
                        ItemCheckBox cb = new ItemCheckBox(host, id);
                        cb.setButtonDrawable(selectDrawable);
                        // measure to get the checkbox column width
                        cb.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        checkWidth = cb.getMeasuredWidth();

                        // columnF Spacer for small width
                        TextView tvColumnF = new TextView(host.getApplicationContext());

                        tvColumnF.setPadding( //
                                0, // Left
                                0, // Top
                                0, // Right
                                0 // Bottom
                        );
                        ViewStyler.applyTextAppearance(host, tvColumnF, R.style.appTextStyleS);
                        tvColumnF.setText("");

                        // list view row
                        CheckBox listCheckBox = new CheckBox(host);

                        listCheckBox.setButtonDrawable(selectDrawable);
                        listCheckBox.setWidth(1);
                        listCheckBox.setBackgroundColor(0x112233);

                        // One row of the selection column: the id-carrying checkbox followed by an
                        // empty spacer.
                        final LinearLayout checkBoxRow = new LinearLayout(host);

                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( //
                                LinearLayout.LayoutParams.WRAP_CONTENT, // width
                                LinearLayout.LayoutParams.WRAP_CONTENT // height
                        );

                        checkBoxRow.setLayoutParams(params);
                        checkBoxRow.setOrientation(LinearLayout.HORIZONTAL);
                        checkBoxRow.setPadding( //
                                getResources().getDimensionPixelSize(R.dimen.gapL), // left
                                0, // top
                                getResources().getDimensionPixelSize(R.dimen.gapL), // Right
                                0 // bottom
                        );
                        checkBoxRow.addView(cb, gap);
                        checkBoxRow.addView(tvColumnF, cellSpace);

                        handler.post(new Runnable() {
                            public void run() {
                                LinearLayout list = (LinearLayout) host.findViewById(R.id.list);
                                // Posted so the live layout is touched only on the main thread;
                                // row here gives it the same LW height as the main row.
                                list.addView(checkBoxRow, row);
                            }
                        });

                        // Main view
                        final LinearLayout layout = new LinearLayout(host);

                        layout.setOrientation(LinearLayout.HORIZONTAL);
                        // When the measured checkbox is wider than 10 px, the main row gets a
                        // minimum width: the screen width less 1.5 × checkWidth if the list column
                        // is showing, or less twice gapL otherwise. A screen 1080 wide with
                        // checkWidth 60 and the list shown gives 990. A result of 10 or less is
                        // not applied.
                        if (checkWidth > 10) {
                            int minimalMainWidth = ScreenMetrics.getScreenWidth(host);

                            boolean listShown = findViewById(R.id.list).getVisibility() == View.VISIBLE;
                            if (listShown) {
                                minimalMainWidth = minimalMainWidth - (int) (checkWidth * 1.5f);
                            } else {
                                minimalMainWidth = minimalMainWidth - (2 * getResources().getDimensionPixelSize(R.dimen.gapL));
                            }
                            if (minimalMainWidth > 10) {
                                layout.setMinimumWidth(minimalMainWidth);
                            }
                        }

                        // views in the row layout
                        layout.addView(listCheckBox, checkbox);
                        layout.addView(colorv, colorMargin);
                        layout.addView(tvColumnA, cellSpace);
                        layout.addView(tvColumnD, cellSpace);
                        if (!customerName.isEmpty()) layout.addView(tvColumnC, cellSpace);
                        layout.addView(tvColumnB, cellSpace);
                        layout.addView(tvColumnE, cellSpace);

                        layout.setBackgroundResource(ViewStyler.resolveResourceId(host, R.attr.selectableItemBackgroundBorderless));
                        layout.setPadding(0, 0, 0, 0);

                        // vars to pass back to the caller
                        final int to_year = year;
                        final int to_month = month;
                        final int to_day = day;

                        // A tap returns y, m (zero-based, as stored), d and the formatted time,
                        // then closes the screen.
                        layout.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                // return result
                                Intent intent = new Intent();
                                intent.putExtra("y", to_year);
                                intent.putExtra("m", to_month);
                                intent.putExtra("d", to_day);
                                intent.putExtra("to_time", time);

                                setResult(RESULT_OK, intent);
                                finish();
                            }
                        });

                        handler.post(new Runnable() {
                            public void run() {
                                LinearLayout list = (LinearLayout) host.findViewById(R.id.listSmall);
                                list.addView(layout, listRow);
                            }
                        });
                    }
                }
            } while (!Thread.currentThread().isInterrupted() && cursor.moveToNext()); // Move Cursor to the next row, unless the load was cancelled
        }

        // nothing found: hide the table and the selection controls
        if (checkWidth == -1) {
            handler.post(new Runnable() {
                public void run() {
                    host.findViewById(R.id.tableTop).setVisibility(View.GONE);
                    host.findViewById(R.id.list).setVisibility(View.GONE);
                    host.findViewById(R.id.bMC).setVisibility(View.GONE);

                    host.findViewById(R.id.bBAC).setVisibility(View.VISIBLE);
                }
            });
        }

        // Only the cursor is closed. The helper stays open for later loads and is closed in
        // onDestroy.
        if (cursor != null) cursor.close();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reacts only to a successful return from the storage-access request. Once access is
        // confirmed, the stored path is migrated and the export is retried.
        if (resultCode == RESULT_OK && requestCode == PermissionHelper.REQUEST_CODE) {
            PermissionHelper permissionHelper = new PermissionHelper();
            permissionHelper.handleResult(host, data);
            if (permissionHelper.hasAccess(getApplicationContext())) {
                SettingsStore.migrateStoragePath(getApplicationContext());

                // retry the export
                Message m = new Message();
                m.arg1 = R.id.item_export_filter;
                menuCallback.handleMessage(m);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The theme is reapplied to the existing layout, and performClick goes through the bMR
        // listener to rebuild the rows.
        ViewStyler.applyTheme(host, R.id.rootLayout);

        findViewById(R.id.bMR).performClick();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: the theme is set before setContentView, and the colours are resolved
        // before any load can style rows. dbHelper must exist before loadClients and before the
        // load started by onStart.
        super.onCreate(savedInstanceState);

        ViewStyler.setTheme(host);

        SearchServiceReservationActivity.colorBackground = ViewStyler.resolveColor(host, R.attr.colorBackground);

        dateColor = ViewStyler.resolveColor(host, R.attr.dateColor);
        durationColor = ViewStyler.resolveColor(host, R.attr.durationColor);
        colorAccent = ViewStyler.resolveColor(host, R.attr.colorAccent);
        priceColor = ViewStyler.resolveColor(host, R.attr.priceColor);
        nameColor = ViewStyler.resolveColor(host, R.attr.nameColor);
        notesColor = ViewStyler.resolveColor(host, R.attr.notesColor);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_main);

        ViewStyler.applyTheme(host, R.id.rootLayout);

        // Ad view
        if (!AdPolicy.isAdFree(host)) {
            AdRequestBuilder adRequestBuilder = new AdRequestBuilder();
            adView = findViewById(R.id.adView);
            adView.loadAd(adRequestBuilder.build(host));
            findViewById(R.id.adView).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.adView).setVisibility(View.GONE);
        }

        settings = new SettingsStore(this.getApplicationContext());

        // Read the default settingValues.
        settingValues = SettingsStore.readSettings(this.getApplicationContext());

        // Init database
        dbHelper = new DatabaseHelper(getApplicationContext());

        pendingId = -1;
        reservationButton = (Button) findViewById(R.id.bMN);
        reservationButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The picker reports its choice through pickerCallback, which updates the button
                // and reloads.
                PickerLauncher.launch(host, v, dbHelper, pickerCallback);
            }
        });

        findViewById(R.id.bMR).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onRefreshClicked(v);
            }
        });

        // Both the table header and the selection column start hidden.
        findViewById(R.id.tableTop).setVisibility(View.GONE);
        findViewById(R.id.list).setVisibility(View.GONE);
        ActivityUtils.initListState(host);

        findViewById(R.id.bMC).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The confirmation dialog is shown only when the row count is above zero; its
                // answer goes to dialogCallback.
                if (ActivityUtils.countRows(host, dbHelper, true) > 0) {
                    CheckDialog.showCheckDialog(v, "?", "", dialogCallback, false);
                }
            }
        });
        findViewById(R.id.bMC).setVisibility(View.GONE);

        findViewById(R.id.bBAC).setVisibility(View.VISIBLE);
        findViewById(R.id.bBAC).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackClicked(v);
            }
        });

        // Defaults come from ActivityUtils: true asks for the start of the range and false for the
        // end.
        if (fromDate == null) {
            fromDate = Calendar.getInstance();
            fromDate.setTimeInMillis(ActivityUtils.getDefaultDate(getApplicationContext(), true));
        }
        if (toDate == null) {
            toDate = Calendar.getInstance();
            toDate.setTimeInMillis(ActivityUtils.getDefaultDate(getApplicationContext(), false));
        }

        // Set date selection
        final TextView dateRange = (TextView) findViewById(R.id.textDate);
        dateRange.setText(DateFormatter.formatLongDate(host, fromDate) + "  -  " + DateFormatter.formatLongDate(host, toDate));

        // Filter button
        findViewById(R.id.bMF).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ListOptionsPopup popUp = new ListOptionsPopup();
                popUp.showFilterPopup(host, menuCallback, fromDate, toDate, false);
            }
        });

        // Placeholder label until a customer is picked; with selectedId at -1 the load started by
        // onStart queries customer -1.
        reservationButton.setText("?");

        selectedId = -1;

        selectedTypeId = -1;

        // load client names
        this.loadClients();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        ListOptionsPopup popUp = new ListOptionsPopup();
        popUp.showFilterPopup(host, menuCallback, fromDate, toDate, false);
        return false;
    }

    @Override
    protected void onDestroy() {
        // Destroy the AdView.
        if (adView != null) adView.destroy();

        // The task is cancelled before the database is closed; a running load stops at its next
        // row, and the lock keeps the database open until it has.
        if (loadTask != null && !loadTask.isCancelled()) {
            loadTask.cancel(true);
        }
        loadTask = null;

        // Db
        if (dbHelper != null) {
            // Blocks until a running loadReservations releases the lock, so the close never
            // happens in the middle of a query.
            synchronized (loadLock) {
                dbHelper.close();
            }
        }

        Intent intent = new Intent();
        // return result
        intent.putExtra("to_year", -1);
        intent.putExtra("to_month", -1);
        intent.putExtra("to_day", -1);
        intent.putExtra("to_time", "");

        setResult(RESULT_OK, intent);

        super.onDestroy();
    }


    /**
     * Back hides the selection column if it is shown, otherwise closes the screen.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                LinearLayout list = (LinearLayout) host.findViewById(R.id.list);
                if (list.getVisibility() == View.VISIBLE) {
                    findViewById(R.id.bMR).performClick();
                    // hide selection layouts
                    ActivityUtils.hideSelection(host);

                    return true;
                }
                // With the selection column hidden, back closes with RESULT_OK and no data intent,
                // unlike bBAC, which sends the -1 fields.
                setResult(RESULT_OK);
                finish();
                return true;
            }
            default: {
                return super.onKeyDown(keyCode, event);
            }
        }
    }

    @Override
    protected void onPause() {
        // The ad is paused and resumed with the activity; adView is null when ads are off, so the
        // checks skip it.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    protected void onStart() {
        // Runs on every start, including the return from the picker: both columns are emptied at
        // once and a fresh load begins.
        super.onStart();

        LinearLayout list = (LinearLayout) host.findViewById(R.id.list);
        list.removeAllViews();

        list = (LinearLayout) host.findViewById(R.id.listSmall);
        list.removeAllViews();

        onRefreshClicked(findViewById(R.id.bMR));
    }

    // Loads the reservations of the selected customer in the background.
    class LoadReservationsTask extends AsyncTask<Void, Void, Integer> {
        /**
         * Snapshot of the activity's selectedId at construction; it shadows the outer field of the
         * same name.
         */
        private long selectedId;
        private Handler handler;

        public LoadReservationsTask(Handler _handler, long selectedId) {
            super();

            this.selectedId = selectedId;
            this.handler = _handler;
        }

        protected Integer doInBackground(Void... none) {
            // Without a handler the task returns 0 at once and loads nothing.
            if (handler == null) return 0;

            try {
                // The 200 ms pause lets quick repeated refreshes cancel this task before it
                // touches the database. An interrupt from cancel(true) ends the pause early and is
                // swallowed here.
                Thread.sleep(200L);
            } catch (Exception e) {
            }

            // Load, unless cancelled meanwhile (a cancel's interrupt ends the sleep early)
            synchronized (loadLock) {
                // isCancelled is checked only after the lock is taken, so a task cancelled while
                // it waited for the lock does not query.
                if (!isCancelled()) loadReservations(selectedId);
            }

            return 0;
        }

        /**
         * Runs on the main thread only for a task that was not cancelled. AsyncTask calls
         * onCancelled instead, so buttons disabled by a cancelled task are re-enabled by the next
         * task's completion.
         */
        protected void onPostExecute(Integer code) {
            if (handler == null) return;

            handler.post(new Runnable() {
                public void run() {
                    findViewById(R.id.bMR).setEnabled(true);
                    findViewById(R.id.bBAC).setEnabled(true);
                }
            });
        }

        @Override
        protected void onPreExecute() {
            if (handler == null) return;

            handler.post(new Runnable() {
                public void run() {
                    findViewById(R.id.bMR).setEnabled(false);
                    findViewById(R.id.bBAC).setEnabled(false);

                }
            });
        }
    }
}
