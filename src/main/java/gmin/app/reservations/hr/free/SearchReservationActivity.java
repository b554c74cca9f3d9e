/*
 * Lists reservations inside a from–to date range, matched either by free text in the client name
 * and notes or by a client picked from suggestions, and lets the user pick one to return its date
 * and time to the caller or to open it. Searches start from the search button, the suggestion text
 * watcher, the date filter popup, onStart and configuration changes, and every start first cancels
 * the running SearchTask. The task queries SQLite off the main thread and posts each row's views
 * through the main-thread handler into two parallel columns: checkboxes on the left, entries on
 * the right. searchLock keeps onDestroy from closing the database while a query is reading it. The
 * mode comes from the launching intent, and clientHistory maps client ids to display names for
 * suggestions, matching and export.
 */
package gmin.app.reservations.hr.free;

import display.ScreenMetrics;

import storage.PermissionHelper;

import app.report.ReportWriter;

import app.settings.AdPolicy;
import app.settings.AdRequestBuilder;
import app.settings.CheckDialog;
import app.settings.ClientHistoryMap;
import app.settings.ColorResolver;
import app.settings.DatabaseHelper;
import app.settings.DateFormatter;
import app.settings.ItemDetailsReader;
import app.settings.ListOptionsPopup;
import app.settings.SettingsStore;
import app.settings.SuggestionAdapter;
import app.settings.ViewStyler;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.BaseColumns;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import com.google.android.gms.ads.AdView;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Works in one of two static modes: MODE_SEARCH matches free text, and MODE_BY_CLIENT matches a
 * client name taken from clientHistory.
 */
public class SearchReservationActivity extends ComponentActivity {

    /**
     * Read by both the main thread and the search thread, which re-reads its text when it builds
     * the query and the highlighting.
     */
    AutoCompleteTextView searchInput;

    /**
     * Stays null when the user is ad-free, so the lifecycle methods check it before pausing,
     * resuming or destroying it.
     */
    private AdView adView;
    /**
     * Created during field initialisation on the main thread, so it is bound to the main looper
     * and every Runnable posted to it runs on the UI thread.
     */
    Handler handler = new Handler();
    /**
     * Runs one search off the main thread. The search and back buttons are disabled while it runs
     * and enabled again when it finishes. A search that fails shows its error, as the lists are
     * already cleared; a cancelled one shows none.
     */
    class SearchTask extends AsyncTask<Void, Void, Integer> {

        /**
         * Id of the client to match in MODE_BY_CLIENT; in MODE_SEARCH it is passed through but the
         * text filter decides the rows.
         */
        private long clientId;

        /**
         * The activity's main-thread handler; when null the task returns at once without touching
         * any view.
         */
        private Handler taskHandler;

        public SearchTask(Handler h, long clientId) {
            this.clientId = clientId;
            taskHandler = h;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Integer doInBackground(Void... voids) {

            // The result is always 0; onPostExecute ignores it and only re-enables the buttons.
            Integer result = 0;
            if (taskHandler == null)
                return result;

            // Posted rather than run here because doInBackground runs on a worker thread, and
            // views may only be changed on the UI thread.
            taskHandler.post(new Runnable() {
                @Override
                public void run() {
                    ((ImageView) self.findViewById(R.id.ivSearch)).setEnabled(false);
                    ((ImageButton) self.findViewById(R.id.ibBack)).setEnabled(false);
                    ViewStyler.hideKeyboard(self, searchInput);

                }
            });
            // The short pause lets a quick burst of starts collapse: cancel(true) interrupts this
            // thread, the sleep ends early, and isCancelled then skips the query.
            try {
                Thread.sleep(200);
            } catch (Exception x) {
            }

            try {
                // Searches unless cancelled meanwhile (a cancel's interrupt ends the sleep early)
                synchronized (searchLock) {
                    if (!isCancelled()) runSearch(clientId);
                }
            } catch (final Exception e) {
                // A cancel interrupts the thread, which can surface as an exception from the
                // query, so only errors of a task still wanted reach the user.
                if (!isCancelled())
                    taskHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ViewStyler.showToast(self, e.toString());
                        }
                    });
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {

            // AsyncTask calls onCancelled instead of this for a cancelled task, so after a cancel
            // the buttons are re-enabled by the task started in its place.
            if (taskHandler == null)
                return;

            taskHandler.post(new Runnable() {
                @Override
                public void run() {
                    ((ImageView) self.findViewById(R.id.ivSearch)).setEnabled(true);
                    ((ImageButton) self.findViewById(R.id.ibBack)).setEnabled(true);
                }
            });
        }
    }

    /**
     * The latest search task; it is replaced, never reused, because an AsyncTask can only be
     * executed once.
     */
    SearchTask searchTask = null;
    // Held by a search while it reads the database and by onDestroy while it closes it.
    final Object searchLock = new Object();

    /**
     * Settings objects and the database helper are created in onCreate; dbHelper is closed in
     * onDestroy under searchLock.
     */
    SettingsStore prefs = null;
    DatabaseHelper dbHelper = null;
    ContentValues defaults = null;

    /**
     * Static, so the array is shared by all instances; it is rebuilt in onCreate from
     * clientHistory in by-client mode.
     */
    private static String[] suggestionNames;

    /**
     * Maps each client id to "lastname firstname"; filled by loadClientHistory and searched by
     * exact trimmed name.
     */
    private ClientHistoryMap clientHistory = new ClientHistoryMap();
    /**
     * Stays -1 in the shown code, so it acts as the "no client matched" marker when compared with
     * a looked-up id.
     */
    long lastClientId = -1;

    private static ArrayAdapter suggestionAdapter;

    /**
     * Client id passed in the "cid" extra, or -1; onCreate uses it to put that client's name into
     * the input.
     */
    long requestedClientId = -1;

    /**
     * Set to the measured checkbox width of the last row built; it stays -1 when a search shows no
     * row, which hides the selection controls.
     */
    int checkBoxWidth = -1;

    /**
     * Theme colours resolved once in onCreate and shared statically; runSearch applies them to
     * each row's text.
     */
    static int colorAccent, colorDate, colorDuration, colorHeader, colorCity, colorName, colorDetail;

    /**
     * The inclusive date range of every search; onCreate fills them from ActivityUtils defaults
     * when they are still null.
     */
    Calendar fromDate = null, toDate = null;

    /**
     * Lets inner classes and Runnables pass the activity where a Context or Activity is needed.
     */
    ComponentActivity self = this;

    /**
     * The two values the "md" intent extra selects; 0, the extra's default, means search by
     * client.
     */
    public static int MODE_SEARCH = 1, MODE_BY_CLIENT = 0;
    // The text search within the from-to date range, as the main screen's search menu starts it.
    public static int fromToMode = MODE_SEARCH;
    /**
     * Static, so it holds the mode of the most recently created instance; onCreate sets it from
     * the "md" extra.
     */
    private static int searchMode = 0;

    /**
     * Handles only messages whose arg1 is the confirm button's id and returns false for anything else. On a
     * match it clears the selection and then searches again so the lists show the result.
     */
    final Handler.Callback clearCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.arg1 != R.id.yes_button)
                return false;
            ActivityUtils.clearSelectedItems(self, dbHelper, false);
            onSearchClicked(findViewById(R.id.ivSearch));
            return true;
        }
    };

    /**
     * Reloads all clients from the clients table into clientHistory, replacing earlier entries; it
     * always returns true.
     */
    private boolean loadClientHistory() {
        String table = getApplicationContext().getResources().getString(R.string.db_table_clients);
        String[] fields = (new String[]{
                BaseColumns._ID,
                getApplicationContext().getResources().getString(R.string.db_col_fname),
                getApplicationContext().getResources().getString(R.string.db_col_lname)});
        // No selection, order or limit, so every client row is read and the map's own order
        // decides suggestion order.
        Cursor listCursor = dbHelper.getReadableDatabase().query(table, fields, null, null, null, null, null, null);
        clientHistory.clear();

        clientHistory.setSelectedId(lastClientId);
        if (listCursor != null && listCursor.moveToFirst()) {
            do {
                // The name is built last name first with one space, so a typed or suggested name
                // must match that form exactly after trimming.
                clientHistory.put(
                        listCursor.getLong(listCursor.getColumnIndex(BaseColumns._ID)),//id
                        (//name
                                listCursor.getString(listCursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.db_col_lname)))
                                        + " " +
                                        listCursor.getString(listCursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.db_col_fname)))
                        )
                );
            } while (listCursor.moveToNext());
        }
        if (listCursor != null)
            listCursor.close();

        return true;
    }


    /**
     * Only the back button's id acts; the result carries -1 for each date part and an empty time
     * so the caller receives no picked reservation.
     */
    public boolean onBackClicked(View view) {
        if (view.getId() == R.id.ibBack) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("to_year", -1);
            resultIntent.putExtra("to_month", -1);
            resultIntent.putExtra("to_day", -1);
            resultIntent.putExtra("to_time", "");

            setResult(RESULT_OK, resultIntent);
            finish();
        }
        return true;
    }

    /**
     * Entry point for the search button, onStart, the filter menu and configuration changes; it
     * decides whether a search is needed and starts a new task.
     */
    public boolean onSearchClicked(View view) {
        if (view.getId() == R.id.ivSearch) {

            String trimmedSearch = searchInput.getText().toString();

            // Empty search input?
            if (trimmedSearch == null || trimmedSearch.isEmpty())
                return true;

            trimmedSearch = trimmedSearch.trim();

            // Starts at the "no match" marker so that in by-client mode a name not found in
            // clientHistory leaves it unchanged and no search runs.
            long clientId = lastClientId;

            // Get clientId if autocompleted
            if (searchMode == MODE_BY_CLIENT) {

                // Linear scan comparing the trimmed input with each trimmed name; the first equal
                // name wins, so with duplicate names the first in map order is used.
                Iterator it = clientHistory.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<Long, String> pair = (Map.Entry<Long, String>) it.next();
                    if (trimmedSearch.equals(pair.getValue().trim())) {
                        clientId = pair.getKey();
                        break;
                    }
                }
            }
            // Search only when a client matched or in quick search mode
            if (clientId != lastClientId || searchMode == MODE_SEARCH) {
                // Cancelling interrupts the running task so it stops adding rows; execute queues
                // the new task on AsyncTask's serial executor, so it starts after the old one
                // returns.
                if (searchTask != null && !searchTask.isCancelled()) {
                    searchTask.cancel(true);
                }
                searchTask = null;
                (searchTask = new SearchTask(handler, clientId)).execute();
            }
        }
        return true;
    }

    /* Search reservations for the given client and display result*/
    public void runSearch(final long clientId) {

        // Runs on the search task's thread; it builds the query, then builds every row's views
        // here but only attaches them through handler posts.
        String trimmedSearch = searchInput.getText().toString();
        // Empty search input?
        if (trimmedSearch == null || trimmedSearch.trim().isEmpty())
            return;

        trimmedSearch = trimmedSearch.trim();

        // Search options come from the app's private preferences and default to true when never
        // set.
        SharedPreferences sp = getSharedPreferences(getApplicationContext().getPackageName(), MODE_PRIVATE);
        boolean searchFN = sp.getBoolean(getString(R.string.str_SearchFN), true);
        boolean searchNT = sp.getBoolean(getString(R.string.str_SearchNT), true);
        boolean searchAD = sp.getBoolean(getString(R.string.str_SearchAD), true);
        boolean highlight = sp.getBoolean(getString(R.string.str_Highlight), true);
        boolean accentBG = sp.getBoolean(getString(R.string.str_HighlightBG), true);

        // Stays empty in by-client mode, where no LIKE clause or text argument is added.
        String likePattern = "";
        if (searchMode == MODE_SEARCH) {
            // Quick search action
            String quickSearch = searchInput.getText().toString().trim();
            if (quickSearch == null || quickSearch.isEmpty())
                return;
            // Escapes the escape character and the LIKE wildcards so a typed \, % or _ matches
            // literally; this pairs with ESCAPE '\' in the filter. For example, "5%" becomes "5\%".
            likePattern = quickSearch.replace("\\", "\\\\");
            likePattern = likePattern.replace("%", "\\%");
            likePattern = likePattern.replace("_", "\\_");
        }

        // <<== Define view layout parameters  ==================================

        LinearLayout.LayoutParams params;
        // Left margin between the columns of a row, twice the two_one_quarter_dp dimension.
        final int cols_spacing = getResources().getDimensionPixelSize(R.dimen.two_one_quarter_dp) * 2;
        params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(cols_spacing, 0, 0, 0);

        LinearLayout.LayoutParams params2
                = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params2.gravity = Gravity.CENTER_VERTICAL;
        // Small left margin for the checkbox, scaled from the half_dp dimension by 0.73.
        params2.setMargins((int) (getResources().getDimensionPixelSize(R.dimen.half_dp) * 0.73f), 0, 0, 0);

        // Both columns use this fixed row height, which keeps each checkbox row level with its
        // entry row.
        final float row_height = 1.0f * getResources().getDimensionPixelSize(R.dimen.row_height);
        final LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                (int) row_height);
        rowParams.setMargins(0, 0, 0, 0);
        rowParams.gravity = Gravity.CENTER_VERTICAL;

        final LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (int) row_height);
        itemParams.setMargins(0, 0, 0, 0);
        itemParams.gravity = Gravity.CENTER_VERTICAL;

        // One pixel wide: the spacer checkbox in each entry takes almost no width but gives the
        // entry the same vertical size as a checkbox row.
        final LinearLayout.LayoutParams cbParams = new LinearLayout.LayoutParams(
                1,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        cbParams.setMargins(0, 0, 0, 0);
        cbParams.gravity = Gravity.CENTER_VERTICAL;

        final int cbColorW = getResources().getDimensionPixelSize(R.dimen.two_dp);
        final int cbColorH = getResources().getDimensionPixelSize(R.dimen.four_dp);

        // Size of the category colour bar placed after the spacer.
        final LinearLayout.LayoutParams colorParams = new LinearLayout.LayoutParams(
                cbColorW,
                cbColorH);
        colorParams.setMargins(
                getResources().getDimensionPixelSize(R.dimen.half_dp),
                0,
                getResources().getDimensionPixelSize(R.dimen.one_five_dp),
                0);
        colorParams.gravity = Gravity.CENTER_VERTICAL;
        // Define view layout parameters  ==================================

        handler.post(new Runnable() {
            // Posted before any row is posted, and the main looper runs posts in order, so the
            // previous results are removed before new rows arrive.
            public void run() {
                // Remove previous search result
                ((LinearLayout) self.findViewById(R.id.list_selected_items)).removeAllViews();
                ((LinearLayout) self.findViewById(R.id.list_reservations)).removeAllViews();
                ((CheckBox) findViewById(R.id.checkbox)).setChecked(false);
            }
        });

        // Columns are read by name with getColumnIndex, so their position in this array does not
        // matter.
        String table = getApplicationContext().getResources().getString(R.string.db_table_reservations);
        String[] fields = (new String[]{
                BaseColumns._ID,
                this.getResources().getString(R.string.db_col_year),//1
                this.getResources().getString(R.string.db_col_month),//2
                this.getResources().getString(R.string.db_col_day),// 3
                this.getResources().getString(R.string.db_col_start_h),//4
                this.getResources().getString(R.string.db_col_start_m),//5
                this.getResources().getString(R.string.db_col_cat),//6
                this.getResources().getString(R.string.db_col_client_type),//7
                this.getResources().getString(R.string.db_col_client_name),//8
                this.getResources().getString(R.string.db_col_ads),//9
                this.getResources().getString(R.string.db_col_duration),//10
                this.getResources().getString(R.string.db_col_location)//11
        });

        // Keeps rows whose client type is not ID_NEW_CLIENT and whose date lies in the range. Each
        // date is built as text YYYY-MM-DD: the stored month is zero-based and gets +1, and
        // substr('0' || x, -2) pads to two digits, so month 0 becomes '01' and month 11 becomes
        // '12'. As the text has fixed width, BETWEEN compares dates correctly and includes both
        // ends. The range bounds are written into the SQL as numbers, not bound as arguments.
        String filter = this.getResources().getString(R.string.db_col_client_type) + " <> ?  AND ( "
                + "strftime('%Y-%m-%d', "
                + this.getResources().getString(R.string.db_col_year) + "||'-'||substr('0' || (" + this.getResources().getString(R.string.db_col_month) + "+1), -2) ||'-'||substr('0' || (" + this.getResources().getString(R.string.db_col_day) + "), -2),  '-0 day' )"

                + " BETWEEN strftime('%Y-%m-%d', "
                + fromDate.get(Calendar.YEAR) + "||'-'||substr('0' || (" + fromDate.get(Calendar.MONTH) + "+1), -2) ||'-'||substr('0' || (" + fromDate.get(Calendar.DAY_OF_MONTH) + "), -2),  '-0 day' )"
                + " AND strftime('%Y-%m-%d', "
                + toDate.get(Calendar.YEAR) + "||'-'||substr('0' || (" + toDate.get(Calendar.MONTH) + "+1), -2) ||'-'||substr('0' || (" + toDate.get(Calendar.DAY_OF_MONTH) + "), -2),  '-0 day' )"
                + " )";

        // Adds the text condition: the client name, the notes or both joined with ||, compared
        // with LIKE against the escaped input.
        if (searchMode == MODE_SEARCH) {
            filter += " AND ";
            boolean conCat = false;
            if (searchFN) {
                filter += this.getResources().getString(R.string.db_col_client_name);
                conCat = true;
            }
            if (searchNT) {
                if (conCat)
                    filter += "||";
                filter += this.getResources().getString(R.string.db_col_ads);
            }
            if (!searchFN && !searchNT)
                filter += "''"; // no field to search: nothing matches

            filter += " LIKE ? ESCAPE '\\'";
        }

        // Sorts by date and then start time, so rows come out in time order.
        String order = self.getString(R.string.db_col_year) + "," + this.getString(R.string.db_col_month) + "," + this.getString(R.string.db_col_day) + "," + this.getString(R.string.db_col_start_h) + "," + this.getString(R.string.db_col_start_m);
        String[] selectionArgs;
        // The arguments line up with the placeholders: the client type first, then the text
        // pattern wrapped in % so it matches anywhere in the field.
        if (searchMode == MODE_SEARCH)
            selectionArgs = new String[]{Integer.toString(getResources().getInteger(R.integer.ID_NEW_CLIENT)), "%" + likePattern + "%"};
        else
            selectionArgs = new String[]{Integer.toString(getResources().getInteger(R.integer.ID_NEW_CLIENT))};
        // One Calendar is reused for every row, only to format its date.
        final Calendar c = Calendar.getInstance();

        // Read under searchLock, held by doInBackground, so onDestroy cannot close the database
        // while this cursor is open.
        Cursor listCursor = dbHelper.getReadableDatabase().query(table, fields, filter, selectionArgs, null, null, order, null);

        // Resolved once from the theme and used for both the selection checkbox and the spacer
        // checkbox of every row.
        final int checkBoxID = ViewStyler.resolveResourceId(self, R.attr.drwCheckBox);
        checkBoxWidth = -1;
        // Maps category id to a background resource for each row's colour bar.
        final HashMap<Long, Integer> colorMap = ColorResolver.loadColors(self, dbHelper);

        if (listCursor != null && listCursor.moveToFirst()) {

            do {

                if (searchMode == MODE_BY_CLIENT && clientId != listCursor.getLong(listCursor.getColumnIndex(getResources().getString(R.string.db_col_location)))) {
                    continue;
                }

                final long entryId = listCursor.getLong(listCursor.getColumnIndex(BaseColumns._ID));
                final int year = listCursor.getInt(listCursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.db_col_year)));
                final int month = listCursor.getInt(listCursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.db_col_month)));
                final int day = listCursor.getInt(listCursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.db_col_day)));
                final int startHour = listCursor.getInt(listCursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.db_col_start_h)));
                final int startMinute = listCursor.getInt(listCursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.db_col_start_m)));
                final long ctgID = listCursor.getLong(listCursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.db_col_cat)));
                final String clientName = listCursor.getString(listCursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.db_col_client_name)));

                // The stored month is zero-based, which is what Calendar.set expects.
                c.set(year, month, day);
                // Day of month without padding, abbreviated month name and four-digit year in the
                // default locale.
                String resDate = String.format(Locale.getDefault(), "%te %tb %tY", c, c, c);
                String resTime = DateFormatter.formatTime(getApplicationContext(), startHour, startMinute);

                // <<== Set view layout content ======================================================

                final TextView textDate = new TextView(getApplicationContext());
                textDate.setPadding(this.getResources().getDimensionPixelSize(R.dimen.three_five_dp), 0, 0, 0);

                ViewStyler.applyTextAppearance(self, textDate, R.style.LargeText);
                textDate.setText(resDate + "  " + resTime);
                textDate.setTextColor(colorDate);
                textDate.setSingleLine(true);
                textDate.setEllipsize(TextUtils.TruncateAt.END);
                textDate.setGravity(Gravity.CENTER | Gravity.RIGHT);

                final TextView textLocation = new TextView(getApplicationContext());
                textLocation.setPadding(this.getResources().getDimensionPixelSize(R.dimen.three_five_dp), 0, 0, 0);

                ViewStyler.applyTextAppearance(self, textLocation, R.style.LargeText);
                textLocation.setText(ItemDetailsReader.readField(self, dbHelper, listCursor.getLong(listCursor.getColumnIndex(getString(R.string.db_col_location))), 2));


                textLocation.setTextColor(colorCity);
                textLocation.setSingleLine(true);
                textLocation.setEllipsize(TextUtils.TruncateAt.END);
                textLocation.setGravity(Gravity.CENTER_VERTICAL);


                //    .. duration
                String duration = "";
                // Stored in minutes and split into hours and minutes: 90 gives an hours part for 1
                // and a minutes part for 30, 45 gives only minutes, and 0 leaves the text empty.
                int entryDuration = listCursor.getInt(listCursor.getColumnIndex(this.getString(R.string.db_col_duration)));


                if ((entryDuration / 60) > 0)
                    duration = String.format("%-2s %-3s", entryDuration / 60, this.getString(R.string.str_hours_short));

                if ((entryDuration % 60) > 0)
                    duration += " " + String.format("%-2s %-3s", entryDuration % 60, this.getString(R.string.str_minutes_short));


                final TextView textDuration = new TextView(getApplicationContext());
                textDuration.setPadding(this.getResources().getDimensionPixelSize(R.dimen.three_five_dp), 0, 0, 0);

                ViewStyler.applyTextAppearance(self, textDuration, R.style.LargeText);
                textDuration.setText(duration);
                textDuration.setTextColor(colorDuration);
                textDuration.setSingleLine(true);
                textDuration.setEllipsize(TextUtils.TruncateAt.END);
                textDuration.setGravity(Gravity.CENTER_VERTICAL);

                // A plain view whose background is the category's resource from colorMap.
                final View viewColor = new View(self);
                viewColor.setClickable(false);
                viewColor.setBackgroundResource(colorMap.get(ctgID));

                final TextView textClient = new TextView(getApplicationContext());
                textClient.setPadding(
                        this.getResources().getDimensionPixelSize(R.dimen.three_five_dp),
                        0,
                        this.getResources().getDimensionPixelSize(R.dimen.three_five_dp),
                        0);
                textClient.setGravity(Gravity.CENTER_VERTICAL);

                ViewStyler.applyTextAppearance(self, textClient, R.style.LargeText);

                textClient.setTextColor(colorName);
                // Highlighting is turned on only when text search is active, the name field was
                // searched and the highlight option is on.
                textClient.setText(ActivityUtils.highlightMatch(self, clientName, trimmedSearch, 35, searchMode == MODE_SEARCH && searchFN && highlight));
                textClient.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                textClient.setSingleLine(true);
                textClient.setEllipsize(TextUtils.TruncateAt.END);

                // Line breaks in the notes become spaces so the single-line view shows the text in
                // one line.
                String entryAd = listCursor.getString(listCursor.getColumnIndex(self.getString(R.string.db_col_ads))).toString();
                entryAd = entryAd.replace("\n", " ");

                final TextView textAd = new TextView(self.getApplicationContext());
                textAd.setPadding(this.getResources().getDimensionPixelSize(R.dimen.three_five_dp), 0, this.getResources().getDimensionPixelSize(R.dimen.three_five_dp), 0);
                textAd.setGravity(Gravity.CENTER_VERTICAL);

                ViewStyler.applyTextAppearance(self, textAd, R.style.LargeText);

                textAd.setTextColor(colorDetail);
                textAd.setText(ActivityUtils.highlightMatch(self, entryAd, trimmedSearch, 50, searchMode == MODE_SEARCH && searchNT && highlight));
                textAd.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
                textAd.setSingleLine(true);
                textAd.setEllipsize(TextUtils.TruncateAt.END);


                // Carries the reservation id so the selection code can tell which entries are
                // checked.
                final ItemCheckBox checkBox = new ItemCheckBox(self, entryId);
                checkBox.setButtonDrawable(checkBoxID);
                checkBox.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // Measured without a parent; the width is reused below for the entry's minimum
                // width and afterwards to tell that at least one row was built.
                checkBoxWidth = checkBox.getMeasuredWidth();

                // Empty text view with the large text style, placed after the checkbox in the left
                // column.
                final TextView spacer1 = new TextView(self.getApplicationContext());
                spacer1.setPadding(0, 0, 0, 0);
                ViewStyler.applyTextAppearance(self, spacer1, R.style.LargeText);
                spacer1.setText("");

                CheckBox spacer2 = new CheckBox(self);
                spacer2.setButtonDrawable(checkBoxID);
                spacer2.setWidth(1);
                spacer2.setBackgroundColor(0x112233);


                // The left-column row: the checkbox and a spacer, padded by three_dp on each side.
                final LinearLayout top_row = new LinearLayout(self);
                top_row.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                top_row.setOrientation(LinearLayout.HORIZONTAL);
                top_row.setPadding(
                        getResources().getDimensionPixelSize(R.dimen.three_dp),
                        0,
                        getResources().getDimensionPixelSize(R.dimen.three_dp),
                        0);

                top_row.addView(checkBox, params2);
                top_row.addView(spacer1, params);

                // Each row is posted as soon as it is built, so results appear while the cursor is
                // still being read.
                handler.post(new Runnable() {
                    public void run() {
                        // Add view to the leftist column
                        ((LinearLayout) self.findViewById(R.id.list_selected_items)).addView(top_row, rowParams);
                    }
                });


                // The right-column row holding the spacer, colour bar, date, duration, client,
                // location and notes.
                final LinearLayout item = new LinearLayout(self);
                item.setOrientation(LinearLayout.HORIZONTAL);

                // Example: on a 1080-pixel screen with a 60-pixel checkbox and the selection
                // column visible, the minimum width is 1080 - 90 = 990.
                if (checkBoxWidth > 10) {
                    int minWidth = ScreenMetrics.getScreenWidth(self);

                    // check if the 'sorting' column is visible (right align)
                    if (findViewById(R.id.list_selected_items).getVisibility() == View.VISIBLE)
                        minWidth -= (int) (checkBoxWidth * 1.5f);
                    else
                        minWidth -= getResources().getDimensionPixelSize(R.dimen.three_dp) * 2;

                    if (minWidth > 10)
                        item.setMinimumWidth(minWidth);
                }
                // The one-pixel spacer checkbox gives the entry the same height as the checkbox
                // beside it.
                item.addView(spacer2, cbParams);
                item.addView(viewColor, colorParams);

                item.addView(textDate, params);
                item.addView(textDuration, params);

                // Rows without a client name leave out the client view, so the location moves up
                // next to the duration.
                if (!clientName.isEmpty())
                    item.addView(textClient, params);

                item.addView(textLocation, params);
                item.addView(textAd, params);

                item.setBackgroundResource(ViewStyler.resolveResourceId(self, R.attr.selectableItemBackground));
                item.setPadding(0, 0, 0, 0);
                // Picking an entry either opens a screen for its date or returns its date and time
                // to the caller.
                item.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        // Opens CsAppMl21Activity only in by-client mode when launched with a
                        // "cid" extra; the values are captured per row as finals.
                        if (searchMode == MODE_BY_CLIENT && getIntent() != null && getIntent().hasExtra("cid")) {
                            Intent intent = new Intent(self, CsAppMl21Activity.class);
                            intent.putExtra("y", year);
                            intent.putExtra("m", month);
                            intent.putExtra("d", day);
                            intent.putExtra("to_time", resTime);
                            startActivity(intent);
                        } else {
                            // Returns the row's year, zero-based month, day and formatted start
                            // time; finish ends this screen so the caller receives them.
                            Intent resultIntent = new Intent();
                            resultIntent.putExtra("y", year);
                            resultIntent.putExtra("m", month);
                            resultIntent.putExtra("d", day);
                            resultIntent.putExtra("to_time", resTime);

                            setResult(RESULT_OK, resultIntent);
                            finish();

                        }
                    }
                });
                // Posted right after the matching checkbox row, keeping both columns in the same
                // order.
                handler.post(new Runnable() {
                    public void run() {
                        // Add view to the rightist column
                        ((LinearLayout) self.findViewById(R.id.list_reservations)).addView(item, itemParams);
                    }
                });

            } while (!Thread.currentThread().isInterrupted() && listCursor.moveToNext()); // unless the search was cancelled
        }

        // No row was built, so the sorting buttons, the selection column and the clear button are
        // hidden and the back button is shown.
        if (checkBoxWidth == -1) {
            handler.post(new Runnable() {
                public void run() {
                    findViewById(R.id.sort_buttons_layout).setVisibility(View.GONE);
                    findViewById(R.id.list_selected_items).setVisibility(View.GONE);
                    findViewById(R.id.ibClear).setVisibility(View.GONE);
                    findViewById(R.id.ibBack).setVisibility(View.VISIBLE);
                }
            });
        }

        // Closed after the loop, including when the loop ended early on interrupt.
        if (listCursor != null)
            listCursor.close();

    }

    /**
     * Receives the filter popup's choices through msg.arg1 and is also called directly by
     * onActivityResult to retry an export.
     */
    final Handler.Callback menuCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // The previous and next cases fall through into the GPS case, so all three lead to a
            // new search.
            switch (msg.arg1) {
                // Any change to the date filter starts a new search for the input, as the search
                // button does; previous and next, which moved the range, first show it in the dates bar.
                case R.id.filterPrevious:
                case R.id.filterNext:
                    ((TextView) findViewById(R.id.datesBar)).setText(DateFormatter.formatLongDate(self, fromDate) + "  -  " + DateFormatter.formatLongDate(self, toDate));
                case R.id.filterMenuGps:
                    if (searchTask != null && !searchTask.isCancelled()) {
                        searchTask.cancel(true);
                    }
                    onSearchClicked(findViewById(R.id.ivSearch));
                    break;
                // Leaves selection mode only when the selection column has rows; performClick
                // re-runs the search before ActivityUtils.exitSelectionMode.
                case R.id.item_close_selection:
                    if (((LinearLayout) self.findViewById(R.id.list_selected_items)).getChildCount() > 0) {
                        findViewById(R.id.ivSearch).performClick();
                        ActivityUtils.exitSelectionMode(self);
                    }
                    break;
                // Exports the current filter as an HTML report, resolving the client the same way
                // as onSearchClicked.
                case R.id.item_export_filter:

                    String htmlFileName;
                    String quickSearch = searchInput.getText().toString().trim();

                    // Starts at the "no match" marker; a by-client export with no name match stops
                    // below before asking for storage access.
                    long currentCID = lastClientId;
                    if (searchMode == MODE_BY_CLIENT) {// Get clientId if auto completed
                        Iterator it = clientHistory.entrySet().iterator();
                        while (it.hasNext()) {
                            Map.Entry<Long, String> pair = (Map.Entry<Long, String>) it.next();
                            if (quickSearch.equals(pair.getValue().trim())) {
                                currentCID = pair.getKey();
                                break;
                            }
                        }
                        // The file name is the input with spaces turned into underscores, then
                        // both dates as year, two-digit month and two-digit day, then ".html"; for
                        // example "North Hall" starts "North_Hall-".
                        htmlFileName = quickSearch.replace(" ", "_") + "-" + String.format(Locale.getDefault(), "%tY%tm%td", fromDate, fromDate, fromDate) + "-" + String.format(Locale.getDefault(), "%tY%tm%td", toDate, toDate, toDate) + ".html";
                    } else {
                        htmlFileName = self.getString(R.string.app_name) + "-" + String.format(Locale.getDefault(), "%tY%tm%td", fromDate, fromDate, fromDate) + "-" + String.format(Locale.getDefault(), "%tY%tm%td", toDate, toDate, toDate) + ".html";
                    }
                    // Nothing to export when no client matched
                    if (currentCID == lastClientId && searchMode != MODE_SEARCH)
                        break;
                    // Without storage access it asks for it and stops; onActivityResult repeats
                    // the export once access is granted.
                    PermissionHelper storagePermissionHelper = new PermissionHelper();
                    if (!storagePermissionHelper.hasAccess(self)) {
                        storagePermissionHelper.requestAccess(self);
                        break;
                    }
                    // The export folder comes from the saved settings read in onCreate.
                    ReportWriter.exportFilteredReport(self, dbHelper, currentCID, fromDate, toDate, defaults.getAsString(getResources().getString(R.string.prefs_export_path)), htmlFileName, quickSearch, searchMode);
                    break;
            }
            return true;
        }
    };

    /**
     * Only a successful reply to the storage permission request is handled; other results are
     * ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && requestCode == PermissionHelper.REQUEST_CODE) {
            PermissionHelper storagePermissionHelper = new PermissionHelper();
            storagePermissionHelper.handleResult(self, data);
            if (storagePermissionHelper.hasAccess(getApplicationContext())) {
                SettingsStore.migrateStoragePath(getApplicationContext());

                // Retry the export
                Message m = new Message();
                m.arg1 = R.id.item_export_filter;
                menuCallback.handleMessage(m);
            }
        }
    }


    /**
     * Runs on each start, including returns from other screens, so the lists are cleared and the
     * search redone to reflect any changes.
     */
    @Override
    protected void onStart() {
        super.onStart();
        ((LinearLayout) self.findViewById(R.id.list_selected_items)).removeAllViews();
        ((LinearLayout) self.findViewById(R.id.list_reservations)).removeAllViews();
        onSearchClicked(findViewById(R.id.ivSearch));
    }

    /**
     * Shows the filter popup instead of a menu; returning false keeps the system options menu from
     * appearing.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        ListOptionsPopup clientOptionsPopup = new ListOptionsPopup();
        clientOptionsPopup.showFilterPopup(self, menuCallback, fromDate, toDate, searchMode == MODE_SEARCH);
        return false;
    }

    /**
     * Sets the theme and colours before the layout is inflated, wires the buttons, sets the date
     * range and loads clients; the first search then comes from onStart.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is set before setContentView so the inflated layout picks it up; the colours
        // are resolved from the same theme.
        ViewStyler.setTheme(self);
        colorAccent = ViewStyler.resolveColor(self, R.attr.listEntryText);
        colorDate = ViewStyler.resolveColor(self, R.attr.listEntryDate);
        colorDuration = ViewStyler.resolveColor(self, R.attr.listEntryDuration);
        colorHeader = ViewStyler.resolveColor(self, R.attr.listHeaderText);
        colorCity = ViewStyler.resolveColor(self, R.attr.listEntryLocation);
        colorName = ViewStyler.resolveColor(self, R.attr.listEntryClient);
        colorDetail = ViewStyler.resolveColor(self, R.attr.listEntryDetail);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_client_search);

        ViewStyler.applyTheme(self, R.id.amb);

        // Loads a banner only for users without the ad-free option; otherwise the ad view is
        // hidden and adView stays null.
        if (!AdPolicy.isAdFree(self)) {
            AdRequestBuilder rb = new AdRequestBuilder();
            adView = (AdView) findViewById(R.id.adView);
            adView.loadAd(rb.build(self));
            findViewById(R.id.adView).setVisibility(View.VISIBLE);
        } else
            findViewById(R.id.adView).setVisibility(View.GONE);

        // Missing extras give -1 for the client id and 0, meaning by client, for the mode.
        if (getIntent() != null)
            requestedClientId = getIntent().getLongExtra("cid", -1);
        if (getIntent() != null)
            searchMode = getIntent().getIntExtra("md", 0);

        prefs = new SettingsStore(getApplicationContext());
        defaults = SettingsStore.readSettings(getApplicationContext());
        dbHelper = new DatabaseHelper(getApplicationContext());
        searchInput = (AutoCompleteTextView) findViewById(R.id.gsInput);
        // The hint shows whether the input expects a client name or free text.
        if (searchMode == MODE_BY_CLIENT)
            searchInput.setHint(getApplicationContext().getResources().getString(R.string.str_Name));
        else
            searchInput.setHint(getApplicationContext().getResources().getString(R.string.setting_default_search));

        lastClientId = -1;
        ((ImageView) findViewById(R.id.ivSearch)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSearchClicked(v);
            }
        });

        ((RelativeLayout) findViewById(R.id.sort_buttons_layout)).setVisibility(View.GONE);
        ((LinearLayout) findViewById(R.id.list_selected_items)).setVisibility(View.GONE);
        // Hides the sorting and selection columns before ActivityUtils sets up selection, and the
        // shown code re-hides them whenever a search finds no rows.
        ActivityUtils.initSelection(self);
        ((ImageButton) findViewById(R.id.ibClear)).
                setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // ActivityUtils.clearSelectedItems is called with true first, and the
                        // confirmation dialog appears only when it returns more than zero; the
                        // confirm button then calls it with false through clearCallback.
                        if (ActivityUtils.clearSelectedItems(self, dbHelper, true) > 0)
                            CheckDialog.showCheckDialog(v, "?", "", clearCallback, false);
                    }
                });
        // The clear button stays hidden and the back button visible until selection mode changes
        // them.
        findViewById(R.id.ibClear).setVisibility(View.GONE);
        findViewById(R.id.ibBack).setVisibility(View.VISIBLE);
        ((ImageButton) findViewById(R.id.ibBack)).
                setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackClicked(v);
                    }
                });

        // Set 'from' date
        if (fromDate == null) {
            // Each bound is set only when still null, from ActivityUtils' default start and end
            // dates.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(ActivityUtils.getDefaultDate(getApplicationContext(), true));
            fromDate = calendar;
        }

        // Set 'to' date
        if (toDate == null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(ActivityUtils.getDefaultDate(getApplicationContext(), false));
            toDate = calendar;
        }

        ((TextView) findViewById(R.id.datesBar)).setText(DateFormatter.formatLongDate(self, fromDate) + "  -  " + DateFormatter.formatLongDate(self, toDate));
        // Tapping the dates panel opens the same filter popup as the options menu, with
        // menuCallback handling the choice.
        findViewById(R.id.datesPanel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ListOptionsPopup clientOptionsPopup = new ListOptionsPopup();
                clientOptionsPopup.showFilterPopup(self, menuCallback, fromDate, toDate, searchMode == MODE_SEARCH);
            }
        });

        // Loaded before the suggestion setup and the "cid" lookup below, both of which read
        // clientHistory.
        loadClientHistory();

        // Suggestions and the auto-search watcher are set up only in by-client mode and only when
        // there are clients.
        if (searchMode == MODE_BY_CLIENT && !clientHistory.isEmpty()) {

            int i = 0;
            // The array holds the trimmed names in clientHistory's iteration order and is given to
            // the adapter together with the map.
            suggestionNames = new String[clientHistory.size()];
            for (String item : clientHistory.values()) {
                suggestionNames[i++] = item.trim();
            }

            searchInput = (AutoCompleteTextView) findViewById(R.id.gsInput);
            suggestionAdapter = new SuggestionAdapter(this, android.R.layout.simple_dropdown_item_1line, suggestionNames, clientHistory);
            searchInput.setAdapter(suggestionAdapter);
            // Starts a search as soon as the input exactly equals a client's trimmed name, so
            // choosing a suggestion searches without pressing the button.
            searchInput.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Each change is compared with every name; text that matches none does
                    // nothing, and the first match starts a task for that client's id.
                    String changedText = searchInput.getText().toString().trim();
                    Iterator it = clientHistory.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<Long, String> pair = (Map.Entry<Long, String>) it.next();
                        if (changedText.equals(pair.getValue().trim())) {
                            ViewStyler.hideKeyboard(self, searchInput);
                            if (searchTask != null && !searchTask.isCancelled()) {
                                searchTask.cancel(true);
                            }
                            searchTask = null;
                            (searchTask = new SearchTask(handler, pair.getKey())).execute();
                            break;
                        }
                    }
                }
            });
        }
        // Fills the input with the requested client's name; in by-client mode this fires the
        // watcher above, which starts that client's search.
        if (requestedClientId != -1) {
            Iterator it = clientHistory.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Long, String> pair = (Map.Entry<Long, String>) it.next();
                if (pair.getKey() == requestedClientId) {
                    // The untrimmed name is put in, while the watcher trims both sides before
                    // comparing.
                    searchInput.setText(pair.getValue());
                    break;
                }
            }
        }
    }

    /**
     * Cancels the search before closing the database, and sets a result with no picked date.
     */
    @Override
    protected void onDestroy() {

        // The banner is released first, as it is no longer shown.
        if (adView != null) adView.destroy();

        // A running search stops at its next row, and the lock keeps the database open until it has.
        if (searchTask != null && !searchTask.isCancelled()) {
            searchTask.cancel(true);
        }
        searchTask = null;

        if (dbHelper != null)
            synchronized (searchLock) {
                dbHelper.close();
            }

        // The same "nothing picked" result as the back button: -1 for each date part and an empty
        // time.
        Intent resultIntent = new Intent();
        resultIntent.putExtra("to_year", -1);
        resultIntent.putExtra("to_month", -1);
        resultIntent.putExtra("to_day", -1);
        resultIntent.putExtra("to_time", "");

        setResult(RESULT_OK, resultIntent);

        super.onDestroy();

    }

    /**
     * Back first leaves selection mode when the selection column is visible; otherwise it finishes
     * with RESULT_OK and no extras.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Re-running the search with performClick rebuilds the lists before ActivityUtils
                // ends selection mode.
                if (self.findViewById(R.id.list_selected_items).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.ivSearch).performClick(); // Collapse 'SelectedElements' View
                    ActivityUtils.exitSelectionMode(self);
                    return true;
                } else {
                    // Unlike onBackClicked, this result has no extras.
                    setResult(RESULT_OK);
                    finish();
                    return true;
                }
        }
        return (super.onKeyDown(keyCode, event));
    }

    /**
     * Pauses and resumes the banner with the activity, when one was loaded.
     */
    @Override
    protected void onPause() {
        if (adView != null) adView.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) adView.resume();
    }

    /**
     * Re-applies the theme to the root view and clicks the search button so the rows are rebuilt
     * for the new screen size.
     */
    @Override
    public void onConfigurationChanged(@androidx.annotation.NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ViewStyler.applyTheme(self, R.id.amb);
        findViewById(R.id.ivSearch).performClick();
    }
}
