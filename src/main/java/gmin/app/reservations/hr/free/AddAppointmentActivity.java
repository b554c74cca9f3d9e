/*
 * Drives a form for booking a new appointment or editing a stored one, choosing between them by
 * the "appointment_db_id" extra, where noId means a new booking. Form state sits in fields that
 * start at sentinels: -1 for date and time parts, -2 for reminders, "?" for the service code and
 * -1 for the price. onCreate wires listeners and defaults, and each onStart refills whatever still
 * holds a sentinel from the database or settings. The picker and selection screens it launches
 * report back through onActivityResult. Apply runs handleClick, which checks the client, reminder
 * permissions, the servant's scheduling flag and the time range, then updates or inserts the
 * appointment row, writes the servant back to the client, logs, reschedules alarms and finishes.
 * Several fields are static, so every instance of the activity shares them.
 */
package gmin.app.reservations.hr.free;

import app.settings.AdBannerLoader;
import app.settings.AdPolicy;
import app.settings.AppointmentStore;
import app.settings.ChangeNotifier;
import app.settings.CheckDialog;
import app.settings.ClientHistoryMap;
import app.settings.ColorResolver;
import app.settings.CustomerLookup;
import app.settings.DatabaseHelper;
import app.settings.DateFormatter;
import common.DetailsLoader;
import app.settings.DetailsPanel;
import app.settings.EventLookup;
import app.settings.ItemDetailsReader;
import app.settings.ItemRepository;
import app.settings.MenuPopup;
import app.settings.NotificationGate;
import app.settings.PermissionHandler;
import app.settings.PhoneActions;
import app.settings.ScreenRefresher;
import app.settings.SettingsStore;
import app.settings.SuggestionAdapter;
import app.settings.SummaryBuilder;
import app.settings.SummaryItem;
import app.settings.TimeRangeHelper;
import app.settings.ViewStyler;
import app.alarm.AlarmScheduler;
import app.alarm.AppointmentLogger;
import app.alarm.ExactAlarmHelper;
import dialogs.ConfirmDialog;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.ads.AdView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class AddAppointmentActivity extends ComponentActivity {
    /**
     * Name parts built when a client comes back from the client screens. Each is set to "" when
     * the record or column is missing, so the client field never shows "null".
     */
    static String lastName;
    private static ArrayAdapter userAdapter;
    private static String[] userNameArray;
    /**
     * Replaced on every onStart by CustomerLookup.loadCustomers; its values become the items of
     * spinnerAdapter.
     */
    private static ClientHistoryMap customerMap = new ClientHistoryMap();
    /**
     * Maps client id to "first last" for every client row, filled after addUserId(noId) is called
     * on the cleared map. The autocomplete, the text watcher and handleClick turn a typed name
     * back into an id by comparing trimmed values and stopping at the first equal one. Two clients
     * with the same full name therefore resolve to whichever entry iteration reaches first.
     */
    private static ClientHistoryMap userNameMap = new ClientHistoryMap();
    /**
     * Id of the appointment being edited, or noId for a new one. Checks in this class compare it
     * with -1, with noId and with >= 0, so the new and edit branches agree only while the no_id
     * resource equals -1.
     */
    private static long appointmentId;
    /**
     * Servant given to a new appointment when no servant came back from another screen; loaded in
     * onStart.
     */
    static long defaultServantId = -1;
    static long servantId;
    /**
     * Servant id from the "servant_db_id" extra of the most recent OK result, or noId when that
     * extra is absent. onStart lets it override servantId.
     */
    static long extraServantId;
    /**
     * Sentinel id meaning no record, read from the no_id integer resource in onCreate before any
     * id field is initialised from it.
     */
    static long noId;
    /**
     * Selected client. The name watcher, loadAppointment, the client screen results and the
     * phone-number lookup all write it, and Apply refuses to save while it is noId.
     */
    static long userId;
    /**
     * Settings snapshot, read in onCreate and again in every onStart, so a setting changed on
     * another screen is seen when this one comes back.
     */
    static ContentValues settings;
    /**
     * Row that the details panel and loader write to: the edited appointment's id, or for a new
     * booking the scratch row made by createTempAppointment, so details can be attached before the
     * real row exists.
     */
    long tempAppointmentId;
    /**
     * Service code, where "?" means not loaded yet. loadAppointment replaces it only while it is
     * "?", onStart turns it into "" for a new booking, and save writes the column only when it is
     * no longer "?".
     */
    String serviceCode;
    /**
     * Price, where -1 means not loaded. loadAppointment fills it only then, and save leaves the
     * cost column alone while it is still -1.
     */
    double price;
    /**
     * Set when a date or time picker returns a value different from what it was given. It
     * recolours the date views, adds y, m and d to the result intent, resets the stored status and
     * triggers logging on save.
     */
    static boolean dateOrTimeChanged = false;
    /**
     * True when the loaded row's status equals appointment_status_changed. Such an appointment
     * keeps its ** markers, skips the log entry written before an update, and is not deleted by
     * deleteCallback.
     */
    private boolean highlighted;
    /**
     * Set after the first onResume, so the automatic reminder checks run once per instance.
     */
    private boolean reminderPermissionAsked;
    /**
     * Current watcher on userInput, kept so a reload can remove it before adding the next one.
     */
    private TextWatcher userWatcher;
    /**
     * Reminder choices: -2 means not loaded, -1 means none, and any other value is the arg1 of the
     * popup option the user chose, stored as is in the notification columns.
     */
    int reminderOne;
    int reminderTwo;
    AutoCompleteTextView userInput;
    EditText descriptionInput;
    EditText notesInput;
    static String tableName;
    static String firstName;
    /**
     * Client id returned by a client screen and waiting for the next onStart, which shows that
     * client's name from userNameMap and then resets it to noId.
     */
    private long pendingUserId;
    private AdView adView;
    DetailsPanel detailsPanel;
    /**
     * Start date and time, -1 until filled from the intent, the current clock or the stored row.
     * month is zero-based, as Calendar.MONTH is.
     */
    private int year;
    private int month;
    private int day;
    private int hour;
    private int minute;
    /**
     * End time. durationCallback can set it to 24:00 when the end would fall on the next day.
     */
    private int endHour;
    private int endMinute;
    /**
     * Duration in minutes, -1 until onStart or loadAppointment sets it. The saved duration column
     * is recomputed from start and end instead.
     */
    private int durationMinutes;
    Handler.Callback durationCallback;
    Handler.Callback reminderOneCallback;
    Handler.Callback reminderTwoCallback;
    Handler.Callback deleteCallback;
    /**
     * Created in the constructor with no looper argument, so it posts to the looper of the thread
     * that builds the activity. The Apply button, the note results and the exact-alarm prompts
     * post through it.
     */
    private final Handler handler;
    private LinearLayout bannerContainer;
    private ArrayAdapter spinnerAdapter;
    private DatabaseHelper databaseHelper;
    private ScreenRefresher screenRefresher;
    /**
     * The activity itself, stored so the anonymous listeners can pass it as a Context.
     */
    private final ComponentActivity context;
    private SettingsStore settingsStore;
    /**
     * Request code for ServiceSelectAct; a result with this code carries the chosen service code
     * in "svi".
     */
    private final int serviceRequestCode;
    private final int statusActive;
    private final int statusInactive;
    private int mode;
    /**
     * Snapshot of the loaded timing, servant and highlight flag. Each is set only while null, so
     * only the first loadAppointment of an instance fills them. Apply on an edit compares the
     * current values with them to decide whether to send an extra change notice.
     */
    private Integer initialYear;
    private Integer initialMonth;
    private Integer initialDay;
    private Integer initialHour;
    private Integer initialMinute;
    private Integer initialEndHour;
    private Integer initialEndMinute;
    private Integer initialDuration;
    private Boolean initialChanged;
    private Long initialServantId;
    private Long initialSpare;
    /**
     * Request code for the exact-alarm settings screen opened by handleReminderPermission.
     */
    private final int exactAlarmRequestCode;

    /**
     * Rebuilds the code summary panel from SummaryBuilder for the current serviceCode and price.
     * It empties the panel first, so calling it again after a service pick or a price edit does
     * not duplicate rows.
     */
    private void showSummary() {
        SummaryBuilder builder = new SummaryBuilder();
        ((LinearLayout) findViewById(R.id.lnrCodeSummary)).removeAllViews();
        ArrayList summary = builder.buildSummary(context, databaseHelper, serviceCode, price);
        Iterator iterator = summary.iterator();
        while(iterator.hasNext()) {
            SummaryItem item = (SummaryItem) iterator.next();
            // Every item except the one coded "S00R00U00N" becomes two rows, the code and its text
            // below it. That one item becomes a single row with the reduction caption before its
            // text.
            if(!item.getCode().equals("S00R00U00N")) {
                item.prepare();
                TextView codeView = new TextView(context);
                ViewStyler.applyTextAppearance(context, codeView, R.style.SummaryStyle);
                codeView.setTextColor(ViewStyler.resolveColor(context, R.attr.changedFieldTextColor));
                codeView.setSingleLine();
                // Padding for left, top, right and bottom is twice, half, once and half
                // common_padding. With an 8 px padding that gives 16, 4, 8 and 4.
                codeView.setPadding(context.getResources().getDimensionPixelSize(R.dimen.common_padding) * 2, context.getResources().getDimensionPixelSize(R.dimen.common_padding) / 2, context.getResources().getDimensionPixelSize(R.dimen.common_padding), context.getResources().getDimensionPixelSize(R.dimen.common_padding) / 2);
                codeView.setText(item.getCode());
                TextView descriptionView = new TextView(context);
                ViewStyler.applyTextAppearance(context, descriptionView, R.style.SummaryStyle);
                descriptionView.setTextColor(ViewStyler.resolveColor(context, R.attr.changedFieldTextColor));
                // The text row is indented by four paddings, twice the code row, so it reads as
                // belonging to the code above it.
                descriptionView.setPadding(context.getResources().getDimensionPixelSize(R.dimen.common_padding) * 4, context.getResources().getDimensionPixelSize(R.dimen.common_padding) / 2, context.getResources().getDimensionPixelSize(R.dimen.common_padding), context.getResources().getDimensionPixelSize(R.dimen.common_padding) / 2);
                descriptionView.setText(item.getText());
                ((LinearLayout) findViewById(R.id.lnrCodeSummary)).addView(codeView);
                ((LinearLayout) findViewById(R.id.lnrCodeSummary)).addView(descriptionView);
            } else {
                // This row is coloured with changedFieldFontColor rather than
                // changedFieldTextColor.
                TextView codeView = new TextView(context);
                ViewStyler.applyTextAppearance(context, codeView, R.style.SummaryStyle);
                codeView.setTextColor(ViewStyler.resolveColor(context, R.attr.changedFieldFontColor));
                codeView.setSingleLine();
                codeView.setPadding(context.getResources().getDimensionPixelSize(R.dimen.common_padding) * 2, context.getResources().getDimensionPixelSize(R.dimen.common_padding) / 2, context.getResources().getDimensionPixelSize(R.dimen.common_padding), context.getResources().getDimensionPixelSize(R.dimen.common_padding) / 2);
                codeView.setText(getString(R.string.summary_reduction_info) + "  " + item.getText());
                ((LinearLayout) findViewById(R.id.lnrCodeSummary)).addView(codeView);
            }
        }
    }

    /**
     * Writes the start date, start time, weekday heading and end time from the date and time
     * fields into their views.
     */
    private void updateDateTime() {
        // All three format arguments are the same Calendar reference, so the set calls below, made
        // after the array is filled, still reach the %te, %tb and %tY conversions.
        Object[] dateArgs = new Object[3];
        Calendar calendar = Calendar.getInstance();
        dateArgs[0] = calendar;
        dateArgs[1] = calendar;
        dateArgs[2] = calendar;
        // getInstance starts at the current moment, so every field shown is overwritten; seconds
        // are zeroed.
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);

        ((Button) findViewById(R.id.btnDate)).setText(String.format(Locale.getDefault(),"%te %tb %tY", dateArgs));
        ((TextView) findViewById(R.id.txtTime)).setText(DateFormatter.formatTime(context, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE)));

        // Once a picker has changed the date or time, all four views take the changed-field
        // colour, replacing the warning colours that loadAppointment gives a highlighted
        // appointment.
        if(dateOrTimeChanged) {
            ((Button) findViewById(R.id.btnDate)).setTextColor(ViewStyler.resolveColor(context, R.attr.changedFieldTextColor));
            ((TextView) findViewById(R.id.txtTime)).setTextColor(ViewStyler.resolveColor(context, R.attr.changedFieldTextColor));
            ((TextView) findViewById(R.id.txtEndTime)).setTextColor(ViewStyler.resolveColor(context, R.attr.changedFieldTextColor));
            ((TextView) findViewById(R.id.txtDayAndDate)).setTextColor(ViewStyler.resolveColor(context, R.attr.changedFieldTextColor));
        }
        // The ** markers added by loadAppointment for a highlighted appointment survive refreshes
        // until a date or time change. For example, a highlighted row loads with heading "** Mon -
        // ... **" and the flag false, so the else branch rebuilds it with markers. After a date
        // pick the flag is true and the markers go.
        if(dateOrTimeChanged || !((TextView) findViewById(R.id.txtDayAndDate)).getText().toString().contains("**")) {
            ((TextView) findViewById(R.id.txtDayAndDate)).setText(DateFormatter.formatWeekday(getApplicationContext(), calendar) + " - " + DateFormatter.formatDate(getApplicationContext(), calendar) + " - " + DateFormatter.formatYear(getApplicationContext(), calendar));
        } else {
            ((TextView) findViewById(R.id.txtDayAndDate)).setText("** " + DateFormatter.formatWeekday(getApplicationContext(), calendar) + " - " + DateFormatter.formatDate(getApplicationContext(), calendar) + " - " + DateFormatter.formatYear(getApplicationContext(), calendar) + " **");
        }
        // The same Calendar is reused for the end time. Calendar is lenient by default, so an
        // endHour of 24 rolls over to hour 0 of the next day and formatTime receives 0 and 0.
        calendar.set(Calendar.HOUR_OF_DAY, endHour);
        calendar.set(Calendar.MINUTE, endMinute);
        ((TextView) findViewById(R.id.txtEndTime)).setText(DateFormatter.formatTime(context, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE)));
    }

    /**
     * Colours the form background with the colour of the client's servant. It reads the client,
     * takes its servant id and looks up that servant's colour record. If either read returns null
     * the background stays as it is.
     */
    private void applyUserColor(long userId) {
        ContentValues user = ItemDetailsReader.readItem(userId, context, databaseHelper);
        ContentValues color;
        if(user != null &&  (color = ColorResolver.getColorRecord(user.getAsLong(context.getString(R.string.client_servant_id)), context, databaseHelper)) != null) {
            (context.findViewById(R.id.layoutColorBackground)).setBackgroundResource(ColorResolver.getColorResource(context, color.getAsInteger(context.getString(R.string.color_color_id))));
        }
    }

    /**
     * Shows the minutes between start and end as the duration label; it reads the time fields, not
     * durationMinutes.
     */
    private void updateDuration() {
        ((TextView) context.findViewById(R.id.txtDuration)).setText(DateFormatter.formatDuration(context, DateFormatter.minutesBetween(hour, minute, endHour, endMinute)));
    }

    private void updateReminderOneIcon() {
        ((ImageView) findViewById(R.id.imgReminderOneIcon)).setImageResource(TimeRangeHelper.getIconResource(context, reminderOne));
    }

    private void updateReminderTwoIcon() {
        ((ImageView) findViewById(R.id.imgReminderTwoIcon)).setImageResource(TimeRangeHelper.getIconResource(context, reminderTwo));
    }

    /**
     * Walks the steps needed before reminders can fire. It returns 1 as soon as one needs the
     * user, so Apply stops, or 0 when nothing is missing. The order is exact alarms, the
     * notification permission and the notification switch (both only when reminderOne is set), the
     * one-time confirmation dialog, then exact alarms again.
     */
    private int handleReminderPermission() {
        // With both reminders at -1 nothing is needed and the caller may save.
        if(!((reminderOne != -1) || (reminderTwo != -1))) return 0;
        // From Android 12, exact alarms need the user's consent. The request screen is opened for
        // this package, and the user must press Apply again after coming back.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !((AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE)).canScheduleExactAlarms()) {
            Intent it = new Intent();
            it.setAction("android.settings.REQUEST_SCHEDULE_EXACT_ALARM");
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            it.setData(Uri.parse("package:" + getPackageName()));
            startActivityForResult(it, exactAlarmRequestCode);
            return 1;
        }
        // On Android 13 and later the runtime notification permission is requested only for
        // reminderOne. PermissionHandler returning true means a request is under way, and
        // onRequestPermissionsResult continues from there.
        if((reminderOne != -1) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) && (true == PermissionHandler.requestIfNeeded(this, handler, PermissionHandler.KIND_NOTIFICATIONS))) {
            // The busy overlay is hidden so the form is usable while the user answers; a failure
            // here is ignored.
            try {
                findViewById((R.id.gen_progress_container)).setVisibility(View.GONE);
            } catch (Exception e) {
            }
            return 1;
        }
        // If notifications are switched off for the app, the app's notification settings screen is
        // opened.
        if((reminderOne != -1) && (!NotificationManagerCompat.from(context).areNotificationsEnabled())) {
            try {
                findViewById((R.id.gen_progress_container)).setVisibility(View.GONE);
            } catch (Exception e) {
            }
            Intent intent = new Intent();
            intent.setAction(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, this.getPackageName());
            startActivityForResult(intent, 9999);
            return 1;
        }
        // A one-time acknowledgement. Until the dialog's callback has called confirm, each Apply
        // shows the message and stops with 1, so the user presses Apply once more after
        // confirming.
        ConfirmDialog dialog = new ConfirmDialog();
        if(!dialog.isConfirmed(context)) {
            // The dialog's callback records the confirmation, so the next Apply passes this step.
            ViewStyler.showConfirmDialog(context, context.getString(R.string.confirm_dialog_msg_notification), null, new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    dialog.confirm(context);
                    return false;
                }
            });
            try {
                findViewById((R.id.gen_progress_container)).setVisibility(View.GONE);
            } catch (Exception e) {
            }
            return 1;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !((AlarmManager) getSystemService(Context.ALARM_SERVICE)).canScheduleExactAlarms()) {
            Intent it = new Intent("android.settings.REQUEST_SCHEDULE_EXACT_ALARM");
            try {
                findViewById((R.id.gen_progress_container)).setVisibility(View.GONE);
            } catch (Exception e) {
            }
            context.startActivity(it);
            return 1;
        }
        return 0;
    }

    /**
     * Clears the notification mask and mask id on the scratch row of a new booking, with the gate
     * switched off around the write as in createTempAppointment. An edit returns at once and
     * leaves its real row untouched.
     */
    private void resetTempAppointment() {
        if(appointmentId >= 0) return;
        ContentValues tempAppt = new ContentValues();
        tempAppt.put(getString(R.string.appointment_notification_mask_id), 0);
        tempAppt.put(getString(R.string.appointment_notification_mask), 0);
        NotificationGate.setEnabled(context, databaseHelper, 0);
        ItemRepository.updateItem(tempAppointmentId, tempAppt, context, databaseHelper);
        NotificationGate.setEnabled(context, databaseHelper, 1);
    }

    /**
     * Makes sure the scratch appointment row with _id 0 exists. A non-empty load of id 0 is
     * reused. Otherwise a row holding only _id 0 is inserted, and tempAppointmentId becomes
     * whatever insertItem returns.
     */
    private void createTempAppointment() {
        tempAppointmentId = 0;
        ContentValues fetchedTempAppt = ItemRepository.loadAppointment(0, context, databaseHelper);
        if (fetchedTempAppt != null && fetchedTempAppt.size() != 0) return;
        if (fetchedTempAppt == null) {
            fetchedTempAppt = new ContentValues();
        }
        // A non-null but empty result is cleared too, so only the _id column is inserted.
        fetchedTempAppt.clear();
        fetchedTempAppt.put("_id", 0);
        // The repository write is bracketed by setEnabled(0) before and setEnabled(1) after.
        // Keep the two calls paired around the write.
        NotificationGate.setEnabled(context, databaseHelper, 0);
        tempAppointmentId = ItemRepository.insertItem(fetchedTempAppt, context, databaseHelper);
        NotificationGate.setEnabled(context, databaseHelper, 1);
    }

    /**
     * Looks up clients by cell number. Returns null for a null or blank argument, an
     * empty map when nothing matches, and otherwise only the first matching row.
     */
    private HashMap findUserByCellNumber(String cellNumber) {
        HashMap<Long, String> foundUserMap;
        if((cellNumber == null) || (cellNumber.trim().length() == 0)) return null;
        foundUserMap = new HashMap<>();
        // Matches the cell number column exactly through a bound argument; only the first row read
        // below is kept.
        Cursor cursor = databaseHelper.getReadableDatabase().query(getApplicationContext().getResources().getString(R.string.clients_table_name),new String[] { "_id", getApplicationContext().getResources().getString(R.string.client_last_name), getApplicationContext().getResources().getString(R.string.client_first_name) },getApplicationContext().getResources().getString(R.string.client_cell_number) + " = ?",new String[]{cellNumber},null,null,null,null);
        if(cursor != null && cursor.moveToFirst()) {
            Long userId = new Long(cursor.getLong(cursor.getColumnIndex("_id")));
            // The value is built as "first last", the same form userNameMap uses, so the name put
            // into userInput can be matched back to an id.
            foundUserMap.put(userId, cursor.getString(cursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.client_first_name))) + " " + cursor.getString(cursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.client_last_name))));
        }
        if (cursor != null) cursor.close();
        return foundUserMap;
    }

    /**
     * Loads userNameMap's names into the autocomplete and attaches the watcher that maps typed
     * text to a client. It does nothing when the map is empty.
     */
    private void fillUserAdapter() {
        if(userNameMap.isEmpty()) return;
        userNameArray = new String[userNameMap.size()];
        int i = 0;
        // Names are trimmed, matching the trimmed text the watcher compares them with.
        for(String userName: userNameMap.values()) {
            userNameArray[i++] = userName.trim();
        }
        userInput = findViewById(R.id.txtUser);
        // SuggestionAdapter receives both the trimmed names and the id map.
        userAdapter = new SuggestionAdapter(this, android.R.layout.simple_dropdown_item_1line, userNameArray, userNameMap);
        userInput.setAdapter(userAdapter);
        // Each load replaces the watcher of the previous one, so one watcher runs per keystroke.
        if(userWatcher != null) userInput.removeTextChangedListener(userWatcher);
        userInput.addTextChangedListener(userWatcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Runs after every edit of the client field. It first resets userId to -1, so any edit
            // unselects the client, then looks for an entry whose trimmed name equals the trimmed
            // text. A match sets userId, recolours the background, shows the edit icon and hides
            // the keyboard. Empty text shows the add icon and unknown text the create icon, which
            // the icon's click listener turns into the client list or the new-client screen.
            public void afterTextChanged(Editable s) {
                String userName = userInput.getText().toString().trim();
                Long userId;
                userId = (long) -1;
                AddAppointmentActivity.userId = userId;
                for (Map.Entry<Long, String> entry : userNameMap.entrySet()) {
                    if (userName.equals(entry.getValue().trim())) {
                        userId = entry.getKey();
                        AddAppointmentActivity.userId = userId;
                        applyUserColor(userId);
                        break;
                    }
                }
                if (userId == -1 && userName.isEmpty()) {
                    ((ImageView) findViewById(R.id.imgUserIcon)).setImageResource(ViewStyler.resolveResourceId(context, R.attr.client_icon_create_add));
                } else if (userId == -1 && !userName.isEmpty()) {
                    ((ImageView) findViewById(R.id.imgUserIcon)).setImageResource(ViewStyler.resolveResourceId(context, R.attr.client_icon_create));
                } else {
                    ((ImageView) findViewById(R.id.imgUserIcon)).setImageResource(ViewStyler.resolveResourceId(context, R.attr.client_icon_edit));
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(userInput.getWindowToken(), 0);
                    userInput.clearFocus();
                }
            }
        });
    }

    /**
     * Fills the form from one appointment row. Date, time, duration, service, price and reminder
     * fields are taken from the row only while they still hold their sentinels, and the three text
     * fields only while empty, so values the user picked before a later onStart are kept. userId
     * and the status colours are set on every call.
     */
    private void loadAppointment(long appointmentId) {
        String[] columns = new String[] {getResources().getString(R.string.appointment_year), getResources().getString(R.string.appointment_month_of_year), getResources().getString(R.string.appointment_day_of_month), getResources().getString(R.string.appointment_hour_of_day), getResources().getString(R.string.appointment_minute), getResources().getString(R.string.appointment_end_hour), getResources().getString(R.string.appointment_end_minute), getResources().getString(R.string.appointment_duration_minutes), getResources().getString(R.string.appointment_user_id), getResources().getString(R.string.appointment_description), getResources().getString(R.string.appointment_notes), getResources().getString(R.string.appointment_servant_id), getResources().getString(R.string.appointment_status), getResources().getString(R.string.appointment_notification), getResources().getString(R.string.appointment_notification_option_two), getResources().getString(R.string.appointment_second_notes), getResources().getString(R.string.appointment_scode), getResources().getString(R.string.appointment_cost)};
        String where = "_id = ?";
        // Looks up the row by _id with a bound argument. With no row, the fields keep their
        // current values and only the snapshots below are taken.
        Cursor cursor = databaseHelper.getReadableDatabase().query(tableName, columns, where, new String[]{appointmentId + ""}, null, null, null, null);
        if(cursor != null && cursor.moveToFirst()) {
            if(year == -1) year = cursor.getInt(cursor.getColumnIndex(getString(R.string.appointment_year)));
            if(month == -1) month = cursor.getInt(cursor.getColumnIndex(getString(R.string.appointment_month_of_year)));
            if(day == -1) day = cursor.getInt(cursor.getColumnIndex(getString(R.string.appointment_day_of_month)));
            if(hour == -1) hour = cursor.getInt(cursor.getColumnIndex(getString(R.string.appointment_hour_of_day)));
            if(minute == -1) minute = cursor.getInt(cursor.getColumnIndex(getString(R.string.appointment_minute)));
            if(endHour == -1) endHour = cursor.getInt(cursor.getColumnIndex(getString(R.string.appointment_end_hour)));
            if(endMinute == -1) endMinute = cursor.getInt(cursor.getColumnIndex(getString(R.string.appointment_end_minute)));
            if(durationMinutes == -1) durationMinutes = cursor.getInt(cursor.getColumnIndex(getString(R.string.appointment_duration_minutes)));
            if(serviceCode.equals("?")) serviceCode = cursor.getString(cursor.getColumnIndex(getResources().getString(R.string.appointment_scode)));
            if(price == -1) price = cursor.getDouble(cursor.getColumnIndex(getResources().getString(R.string.appointment_cost)));
            // A whole price prints without decimals and any other with one. 40.0 % 1 is 0, giving
            // "40"; 12.5 % 1 is 0.5, giving "12.5". Setting the text fires the price watcher,
            // which rebuilds the summary.
            if(price > 0) {
                String format = price % 1 > 0 ? "%.1f" : "%.0f";
                ((EditText) findViewById(R.id.txtPrice)).setText(String.format(format, price));
            }
            if(reminderOne == -2) reminderOne = cursor.getInt(cursor.getColumnIndex(getResources().getString(R.string.appointment_notification)));
            ((TextView) findViewById(R.id.txtReminderOne)).setText(TimeRangeHelper.getLabel(context, reminderOne));
            updateReminderOneIcon();
            if(reminderTwo == -2) reminderTwo = cursor.getInt(cursor.getColumnIndex(getResources().getString(R.string.appointment_notification_option_two)));
            ((TextView) findViewById(R.id.txtReminderTwo)).setText(TimeRangeHelper.getLabel(context, reminderTwo));
            updateReminderTwoIcon();
            // userId is taken from the row on every load. When the client record is found, setting
            // userInput below fires the watcher, which derives it again from the name.
            userId = cursor.getLong(cursor.getColumnIndex(getResources().getString(R.string.appointment_user_id)));
            applyUserColor(userId);
            String notes = cursor.getString(cursor.getColumnIndex(getResources().getString(R.string.appointment_notes)));
            if(descriptionInput.getText().toString().trim().length() == 0) descriptionInput.setText(cursor.getString(cursor.getColumnIndex(getResources().getString(R.string.appointment_description))));
            if(notesInput.getText().toString().trim().length() == 0) notesInput.setText(notes);
            // Calendar.set takes a zero-based month, the same form month holds.
            Calendar calendar = Calendar.getInstance();
            calendar.set(year, month, day, hour, minute, 0);
            // A row whose status equals appointment_status_changed is shown with strong and
            // warning colours and ** around the heading, and it marks the form highlighted.
            if(cursor.getInt(cursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.appointment_status))) == getApplicationContext().getResources().getInteger(R.integer.appointment_status_changed)) {
                ((Button) findViewById(R.id.btnDate)).setTextColor(ViewStyler.resolveColor(context, R.attr.strongTextColor));
                ((TextView) findViewById(R.id.txtTime)).setTextColor(ViewStyler.resolveColor(context, R.attr.strongTextColor));
                ((TextView) findViewById(R.id.txtDayAndDate)).setTextColor(ViewStyler.resolveColor(context, R.attr.warningColor));
                ((TextView) findViewById(R.id.txtDayAndDate)).setText("** " + DateFormatter.formatWeekday(getApplicationContext(), calendar) + " - " + DateFormatter.formatDate(getApplicationContext(), calendar) + " - " + DateFormatter.formatYear(getApplicationContext(), calendar) + " **");
                highlighted = true;
            } else {
                ((Button) findViewById(R.id.btnDate)).setTextColor(ViewStyler.resolveColor(context, R.attr.changedFieldTextColor));
                ((TextView) findViewById(R.id.txtTime)).setTextColor(ViewStyler.resolveColor(context, R.attr.changedFieldTextColor));
                ((TextView) findViewById(R.id.txtDayAndDate)).setTextColor(ViewStyler.resolveColor(context, R.attr.changedFieldTextColor));
                ((TextView) findViewById(R.id.txtDayAndDate)).setText(DateFormatter.formatWeekday(getApplicationContext(), calendar) + " - " + DateFormatter.formatDate(getApplicationContext(), calendar) + " - " + DateFormatter.formatYear(getApplicationContext(), calendar));
            }
            ContentValues userData = EventLookup.findUser(getApplicationContext(), userId);
            if(userData == null) {
                cursor.close();
                return;
            }
            // The servant comes from the client's record. If the client cannot be found, the
            // method closes the cursor and returns before the client name, focus lock and second
            // notes are set.
            servantId = userData.getAsInteger(getApplicationContext().getResources().getString(R.string.client_servant_id)).intValue();
            userInput.setText(userData.getAsString(getApplicationContext().getResources().getString(R.string.client_first_name)) + " " + userData.getAsString(getApplicationContext().getResources().getString(R.string.client_last_name)));
            // The client name is locked against typing for an edited appointment; another client
            // can still be chosen through the client icon.
            userInput.setFocusable(false);
            if(((EditText) findViewById(R.id.txtSecondNotes)).getText().toString().trim().length() == 0) {
                ((EditText) findViewById(R.id.txtSecondNotes)).setText(cursor.getString(cursor.getColumnIndex(getResources().getString(R.string.appointment_second_notes))));
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        // Snapshots are taken after the row is read, so they hold the stored values, or the picked
        // ones where a field was already set. For a new booking this method is not called and they
        // stay null.
        if(this.initialYear == null) this.initialYear = new Integer(year);
        if(this.initialMonth == null) this.initialMonth = new Integer(month);
        if(this.initialDay == null) this.initialDay = new Integer(day);
        if(this.initialHour == null) this.initialHour = new Integer(hour);
        if(this.initialMinute == null) this.initialMinute = new Integer(minute);
        if(this.initialEndHour == null) this.initialEndHour = new Integer(endHour);
        if(this.initialEndMinute == null) this.initialEndMinute = new Integer(endMinute);
        if(this.initialDuration == null) this.initialDuration = new Integer(durationMinutes);
        if(this.initialServantId == null) this.initialServantId = new Long(servantId);
        // The comparisons in handleClick put these boxed values beside int, long and boolean
        // fields, so they unbox and compare by value.
        if(this.initialChanged == null) this.initialChanged = new Boolean(highlighted);
    }

    /**
     * Reloads every client row into userNameMap, then rebuilds the autocomplete; it always returns
     * true.
     */
    private boolean loadUserNames() {
        String tableName = getApplicationContext().getResources().getString(R.string.clients_table_name);
        String[] columns = {"_id", getApplicationContext().getResources().getString(R.string.client_last_name), getApplicationContext().getResources().getString(R.string.client_first_name)};
        Cursor cursor = databaseHelper.getReadableDatabase().query(tableName, columns, null, null, null, null,null, null);
        userNameMap.clear();
        userNameMap.addUserId(noId);
        if(cursor != null && cursor.moveToFirst()) {
            Long userId = new Long(0);
            do {
                userId = cursor.getLong(cursor.getColumnIndex("_id"));
                userNameMap.put(userId, cursor.getString(cursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.client_first_name))) + " " + cursor.getString(cursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.client_last_name))));
            } while(cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        fillUserAdapter();
        return true;
    }

    /**
     * Handles results from the date and time pickers, the client screens, the note editor and the
     * service list. A result other than RESULT_OK is ignored.
     */
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode != RESULT_OK) {
            return;
        }
        String dialogCallerName;
        if(requestCode == 13926) {
            // A date result is dropped when y, m or d is missing or the year is outside 1971 to
            // 2100.
            if((data.getIntExtra("y", -1) == -1) || (data.getIntExtra("m", -1) == -1) || (data.getIntExtra("d", -1) == -1) || (data.getIntExtra("y", -1) < 1971) || (data.getIntExtra("y", -1) > 2100)) {
                return;
            }
            // svi echoes the id of the view that opened the picker, so the result updates only the
            // matching field.
            if (data.getIntExtra("svi", -1) == R.id.btnDate) {
                year = data.getIntExtra("y", -1);
                month = data.getIntExtra("m", -1);
                day = data.getIntExtra("d", -1);
                // The picker's fy, fm and fd extras are compared with the new values. Only a
                // difference marks the date as changed and refreshes the views.
                if((year != data.getIntExtra("fy", -1)) || (month != data.getIntExtra("fm", -1)) || (day != data.getIntExtra("fd", -1))) {
                    dateOrTimeChanged = true;
                    updateDateTime();
                }
            }
        }
        if(requestCode == 12763) {
            if (data.getIntExtra("h", -1) == -1 || data.getIntExtra("m", -1) == -1) {
                return;
            }
            if(data.getIntExtra("svi", -1) == R.id.txtTime) {
                // The duration is measured before the start moves, so the end keeps it. For
                // example, 10:00 to 10:45 is 45 minutes, and moving the start to 14:30 gives an
                // end of 15:15. An end pushed past midnight wraps: 23:30 plus 45 gives 0:15.
                int duration = DateFormatter.minutesBetween(hour, minute, endHour, endMinute);
                hour = data.getIntExtra("h", -1);
                minute = data.getIntExtra("m", -1);
                if((hour != data.getIntExtra("fh", -1)) || (minute != data.getIntExtra("fm", -1))) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(year, month, day, hour, minute);
                    calendar.add(Calendar.MINUTE, duration);
                    endHour = calendar.get(Calendar.HOUR_OF_DAY);
                    endMinute = calendar.get(Calendar.MINUTE);
                    dateOrTimeChanged = true;
                    updateDateTime();
                    updateDuration();
                }
            } else if(data.getIntExtra("svi", -1) == R.id.txtEndTime) {
                endHour = data.getIntExtra("h", -1);
                endMinute = data.getIntExtra("m", -1);
                if((endHour != data.getIntExtra("fh", -1)) || (endMinute != data.getIntExtra("fm", -1))) {
                    dateOrTimeChanged = true;
                    updateDateTime();
                    updateDuration();
                }
            }
            // An end at or before the start is marked with the deletion colour, and Apply refuses
            // the same range.
            if(DateFormatter.minutesBetween(hour, minute, endHour, endMinute) <= 0) {
                ((TextView) findViewById(R.id.txtEndTime)).setTextColor(ViewStyler.resolveColor(context, R.attr.deletionColor));
            } else {
                ((TextView) findViewById(R.id.txtEndTime)).setTextColor(ViewStyler.resolveColor(context, R.attr.changedFieldTextColor));
            }
        }
        // Back from the client detail screen, names are reloaded so a new or renamed client is
        // known, then user_db_id is read. A missing or noId id clears the field and closes this
        // form too.
        if(requestCode == getResources().getInteger(R.integer.request_code_disp_user)) {
            loadUserNames();
            long userId;
            userId = data.getLongExtra("user_db_id", noId);
            AddAppointmentActivity.userId = userId;
            if(userId == noId) {
                userInput.setText("");
                finish();
            } else {
                // pendingUserId is kept for the next onStart. The name is also set here, so the
                // watcher selects the client at once.
                pendingUserId = userId;
                userNameMap.addUserId(pendingUserId);
                firstName = lastName = "";
                ContentValues userData = ItemDetailsReader.readItem(pendingUserId, context, databaseHelper);
                if(userData != null && userData.size() > 0) {
                    firstName = userData.getAsString(getApplicationContext().getResources().getString(R.string.client_first_name));
                    lastName = userData.getAsString(getApplicationContext().getResources().getString(R.string.client_last_name));
                }
                if(firstName == null) firstName = "";
                if(lastName == null) lastName = "";
                userInput.setText(firstName + " " + lastName);
                applyUserColor(pendingUserId);
            }
        } else if(requestCode == getResources().getInteger(R.integer.request_code_simple_text_entry)) {
            // dcn tells which note field the text entry dialog edited, and t carries the new text.
            dialogCallerName = data.getStringExtra("dcn");
            if(dialogCallerName.equals(this.context.getString(R.string.appointment_notes))) {
                // The text is set through the handler, on a later pass of the message loop rather
                // than inside this callback.
                handler.post(new Runnable() {
                    public void run() {
                        ((EditText) findViewById(R.id.txtNotes)).setText(data.getStringExtra("t"));
                    }
                });
            } else if(dialogCallerName.equals(this.context.getString(R.string.appointment_second_notes))) {
                handler.post(new Runnable() {
                    public void run() {
                        ((EditText) findViewById(R.id.txtSecondNotes)).setText(data.getStringExtra("t"));
                    }
                });
            }
        }
        // This runs for every OK result, so a result without servant_db_id puts extraServantId
        // back to noId.
        try {
            extraServantId = data.getLongExtra("servant_db_id", noId);
        } catch (Exception e) {
            extraServantId = noId;
        }
        // For the service list, svi carries the chosen service code, not a view id.
        if(requestCode == serviceRequestCode && data != null && data.hasExtra("svi")) {
            serviceCode = data.getStringExtra("svi");
            showSummary();
        }
        // Back from the client list opened in picking mode, a pid other than -1 selects that
        // client the same way the detail screen result does.
        if(requestCode == context.getResources().getInteger(R.integer.request_code_select_user)) {
            loadUserNames();
            long userId;
            if(data != null && data.hasExtra("pid") && data.getLongExtra("pid", -1) != -1) {
                userId = data.getLongExtra("pid", -1);
                AddAppointmentActivity.userId = userId;
                pendingUserId = userId;
                userNameMap.addUserId(pendingUserId);
                firstName = lastName = "";
                ContentValues userData = ItemDetailsReader.readItem(pendingUserId, context, databaseHelper);
                if(userData != null && userData.size() > 0) {
                    firstName = userData.getAsString(getApplicationContext().getResources().getString(R.string.client_first_name));
                    lastName = userData.getAsString(getApplicationContext().getResources().getString(R.string.client_last_name));
                }
                if(firstName == null) firstName = "";
                if(lastName == null) lastName = "";
                userInput.setText(firstName + " " + lastName);
                applyUserColor(pendingUserId);
            }
        }
    }

    /**
     * Re-applies the theme to the root view after a configuration change handled without
     * recreation.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ViewStyler.applyTheme(context, R.id.rootView);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView so the inflated views take its attributes.
        ViewStyler.setTheme(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_add_appointment);
        ViewStyler.applyTheme(context, R.id.rootView);
        // The banner container is shown only for users who are not premium.
        if(!AdPolicy.isPremium(context)) {
            (findViewById(R.id.ad_container)).setVisibility(View.VISIBLE);
            AdBannerLoader loader = new AdBannerLoader();
            loader.showBanner(context, (LinearLayout) findViewById(R.id.ad_container));
        } else {
            (findViewById(R.id.ad_container)).setVisibility(View.GONE);
        }
        databaseHelper = new DatabaseHelper(getApplicationContext());
        tableName = getApplicationContext().getResources().getString(R.string.appointments_table_name);
        // noId must be read before servantId, userId, pendingUserId and extraServantId are set
        // from it.
        noId = getApplicationContext().getResources().getInteger(R.integer.no_id);
        servantId = noId;
        userId = noId;
        pendingUserId = noId;
        extraServantId = noId;
        appointmentId = getIntent().getLongExtra("appointment_db_id", noId);
        Intent intent = getIntent();
        year = intent.getIntExtra("year", -1);
        month = intent.getIntExtra("month", -1);
        day = intent.getIntExtra("day", -1);
        hour = intent.getIntExtra("hour", -1);
        minute = intent.getIntExtra("minute", -1);
        endHour = -1;
        endMinute = -1;
        dateOrTimeChanged = false;
        highlighted = false;
        // A new booking without a full date and time starts now, with the minute rounded down to
        // the time slot. With 15-minute slots, 10:37 becomes 10:30, because 37 / 15 is 2 in
        // integer division. An edit keeps the -1s so that loadAppointment fills them.
        if((appointmentId == -1) && ((hour == -1) || (minute == -1) || (day == -1) || (month == -1) || (year == -1))) {
            int timeSlotMinutes = Integer.parseInt((SettingsStore.getSettingValue(context, context.getString(R.string.setting_name_time_slot_minutes))));
            year = Calendar.getInstance().get(Calendar.YEAR);
            month = Calendar.getInstance().get(Calendar.MONTH);
            day = Calendar.getInstance().get(Calendar.DATE);
            hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            minute = Calendar.getInstance().get(Calendar.MINUTE) / timeSlotMinutes * timeSlotMinutes;
        }
        settingsStore = new SettingsStore(getApplicationContext());
        settings = SettingsStore.readSettings(getApplicationContext());

        // The delete button and its caption are hidden for a new booking. For an edit, the button
        // opens a confirmation whose answer goes to deleteCallback.
        if(appointmentId == -1) {
            findViewById(R.id.btnChoice).setVisibility(View.GONE);
            ((View) findViewById(R.id.btnChoice).getParent()).setVisibility(View.GONE); // with its caption
        } else {
            ((ImageButton) findViewById(R.id.btnChoice)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    CheckDialog.showCheckDialog(view, "", AddAppointmentActivity.this.getString(R.string.check_dialog_msg_delete_event), AddAppointmentActivity.this.deleteCallback, false);
                }
            });
        }
        // The first heading is drawn from these fields; onStart redraws it after the row or the
        // defaults are loaded.
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day, hour, minute, 0);
        String strText = DateFormatter.formatWeekday(getApplicationContext(), calendar) + " - " + DateFormatter.formatDate(getApplicationContext(), calendar) + " - " + DateFormatter.formatYear(getApplicationContext(), calendar);
        ((TextView) findViewById(R.id.txtDayAndDate)).setText(strText);
        findViewById(R.id.btnDate).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens the date picker with the current date. Request code 13926 and svi route
                // its result to the date branch of onActivityResult.
                Intent eIntent = new Intent(getApplicationContext(), DatePickerAct.class);
                eIntent.putExtra("svi", R.id.btnDate);
                eIntent.putExtra("y", year);
                eIntent.putExtra("m", month);
                eIntent.putExtra("d", day);
                startActivityForResult(eIntent, 13926);
            }

        });
        findViewById(R.id.btnTime).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Start and end share request code 12763, and svi set to txtTime or txtEndTime
                // tells onActivityResult which one moved. The picker is given a fixed mg of 5.
                int stepMinutes = Integer.parseInt((SettingsStore.getSettingValue(context, context.getString(R.string.setting_name_time_slot_minutes))));
                Intent eIntent = new Intent(getApplicationContext(), TimePickerDlgAct.class);
                eIntent.putExtra("h", hour);
                eIntent.putExtra("m", minute);
                eIntent.putExtra("mg", 5);
                eIntent.putExtra("svi", R.id.txtTime);
                eIntent.putExtra("tt", "");
                startActivityForResult(eIntent, 12763);
            }
        });
        findViewById(R.id.btnEndTime).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int stepMinutes = Integer.parseInt((SettingsStore.getSettingValue(context, context.getString(R.string.setting_name_time_slot_minutes))));
                Intent eIntent = new Intent(getApplicationContext(), TimePickerDlgAct.class);
                eIntent.putExtra("h", endHour);
                eIntent.putExtra("m", endMinute);
                eIntent.putExtra("mg", 5);
                eIntent.putExtra("svi", R.id.txtEndTime);
                eIntent.putExtra("tt", "");
                startActivityForResult(eIntent, 12763);
            }
        });
        descriptionInput = findViewById(R.id.txtDescription);
        notesInput = findViewById(R.id.txtNotes);
        userInput = findViewById(R.id.txtUser);
        userInput.setHint(getString(R.string.client_initial_letters));
        ((ImageButton) findViewById(R.id.imgUserIcon)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent;
                String name = userInput.getText().toString().trim();
                // With no client selected and an empty field, the client list opens in picking
                // mode. Otherwise the client screen opens for the selected id, or for a new client
                // with the typed text passed under the last-name key.
                if((userId == -1) && name.isEmpty()) {
                    intent = new Intent(getApplicationContext(), CustomersActivity.class);
                    intent.putExtra("ppm", true);
                    startActivityForResult(intent, getApplicationContext().getResources().getInteger(R.integer.request_code_select_user));
                } else {
                    intent = new Intent(getApplicationContext(), CreateUserActivity.class);
                    intent.putExtra("user_db_id", userId);
                    intent.putExtra(context.getString(R.string.client_last_name), userInput.getText().toString().trim());
                    startActivityForResult(intent, getApplicationContext().getResources().getInteger(R.integer.request_code_disp_user));
                }
            }
        });
        findViewById(R.id.btnDuration).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The duration menu reports the chosen item to durationCallback.
                MenuPopup.showMenuPopup(context, view, context.getString(R.string.duration_title), MenuPopup.typeThird, durationCallback);
            }
        });
        // An edit attaches details straight to its own row. A new booking needs the scratch row
        // first, before the details panel below is bound to tempAppointmentId.
        if(appointmentId >= 0) {
            tempAppointmentId = appointmentId;
        } else {
            createTempAppointment();
        }
        findViewById(R.id.btnProgress).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                DetailsLoader detailsLoader = new DetailsLoader();
                // After the loader finishes, its callback refreshes the panel from the same row.
                detailsLoader.load(context, view, databaseHelper, handler, new Handler.Callback() {
                    public boolean handleMessage(Message msg) {
                        if(detailsPanel != null) {
                            detailsPanel.update(context, databaseHelper, handler, null, (TextView) findViewById(R.id.txtColorCode), tempAppointmentId, true);
                        }
                        return false;
                    }
                }, tempAppointmentId);
            }

        });
        detailsPanel = new DetailsPanel(context, databaseHelper, handler, null, (TextView) findViewById(R.id.txtColorCode), tempAppointmentId, true);
        findViewById(R.id.btnReminderOne).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                TimeRangeHelper.showOptionsPopup(context, view, context.getString(R.string.reminder_one_title), R.layout.menu_time_after, new int[] {R.id.buttonTimeRange, R.id.buttonShowLastTripInvoices3HOrShorter, R.id.buttonShowLastTripInvoices15HOrShorter, R.id.buttonShowLastTripInvoices30MOrShorter, R.id.buttonShowLastTripInvoices60MOrShorter, R.id.buttonShowLastTripInvoices2HOrShorter, R.id.buttonShowLastTripInvoices4HOrShorter, R.id.buttonShowLastTripInvoices08OrShorter, R.id.buttonShowLastTripInvoices11OrShorter, R.id.buttonShowLastTripInvoices16OrShorter, R.id.buttonShowLastTripInvoices19OrShorter}, reminderOneCallback);
            }
        });
        findViewById(R.id.btnReminderTwo).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The second reminder is offered only where phone actions are available and exact
                // alarms can be set in code. Otherwise the alarm settings are opened on a later
                // loop pass and no menu is shown.
                if (!PhoneActions.isAvailable(context)) return;
                if (!ExactAlarmHelper.alarmProgramatically(context)) {
                    handler.post(new Runnable() {
                        public void run() {
                            ExactAlarmHelper.alarmSettings(context);
                        }
                    });
                    return;
                }
                TimeRangeHelper.showOptionsPopup(context, view, context.getString(R.string.appointment_period_of_time), R.layout.menu_time_before, new int[] {R.id.buttonTimeRange, R.id.buttonShowLastTripInvoices15HOrShorter, R.id.buttonShowLastTripInvoices30MOrShorter, R.id.buttonShowLastTripInvoices60MOrShorter, R.id.buttonShowLastTripInvoices2HOrShorter, R.id.buttonShowLastTripInvoices4HOrShorter, R.id.buttonShowLastTripInvoices08OrShorter, R.id.buttonShowLastTripInvoices11OrShorter, R.id.buttonShowLastTripInvoices16OrShorter, R.id.buttonShowLastTripInvoices19OrShorter}, reminderTwoCallback);
            }
        });
        // A new booking takes both reminders from the default settings. A setting that fails to
        // parse leaves the reminder at -1, which means none.
        if(appointmentId == -1) {
            reminderOne = -1;
            try {
                reminderOne = Integer.parseInt(SettingsStore.getSettingValue(context, context.getString(R.string.setting_name_default_time)));
            } catch (Exception e) {
            }
            ((TextView) findViewById(R.id.txtReminderOne)).setText(TimeRangeHelper.getLabel(context, reminderOne));
            updateReminderOneIcon();
            reminderTwo = -1;
            try {
                reminderTwo = Integer.parseInt(SettingsStore.getSettingValue(context, context.getString(R.string.setting_name_default_time_period)));
            } catch (Exception e) {
            }
            ((TextView) findViewById(R.id.txtReminderTwo)).setText(TimeRangeHelper.getLabel(context, reminderTwo));
            updateReminderTwoIcon();
        }
        // The second reminder is hidden without phone actions or when the allow_auto_response
        // setting is "N".
        if(!PhoneActions.isAvailable(context) || settings.getAsString(context.getString(R.string.setting_name_allow_auto_response)).trim().equals("N")) {
            findViewById(R.id.lblReminderTwo).setVisibility(View.GONE);
            findViewById(R.id.btnReminderTwo).setVisibility(View.GONE);
        }
        ((ImageView) findViewById(R.id.imgAddBulletToNotes)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ((EditText) findViewById(R.id.txtNotes)).append("\n------\n");
            }
        });
        ((ImageView) findViewById(R.id.imgAddDateToNotes)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Timestamps use the device's own date and time formats.
                DateFormat df = android.text.format.DateFormat.getDateFormat(context.getApplicationContext());
                DateFormat tf = android.text.format.DateFormat.getTimeFormat(context.getApplicationContext());
                ((EditText) findViewById(R.id.txtNotes)).append(" * " + df.format(new Date()) + "  " + tf.format(new Date()) + " *  ");
            }
        });
        ((ImageView) findViewById(R.id.imgAddBulletToSecondNotes)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ((EditText) findViewById(R.id.txtSecondNotes)).append("\n------\n");
            }
        });
        ((ImageView) findViewById(R.id.imgAddDateToSecondNotes)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                DateFormat df = android.text.format.DateFormat.getDateFormat(context.getApplicationContext());
                DateFormat tf = android.text.format.DateFormat.getTimeFormat(context.getApplicationContext());
                ((EditText) findViewById(R.id.txtSecondNotes)).append(" * " + df.format(new Date()) + "  " + tf.format(new Date()) + " *  ");
            }
        });
        ((ImageView) findViewById(R.id.btnService)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The service list gets the current code under svi and returns the choice under
                // the same key.
                Intent intent = new Intent(getApplicationContext(), ServiceSelectAct.class);
                intent.putExtra("svi", serviceCode);
                startActivityForResult(intent, serviceRequestCode);
            }
        });
        ((EditText) findViewById(R.id.txtPrice)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Each text that parses as a number becomes the price and rebuilds the summary. Text
            // that fails to parse, including an empty field, is ignored, so clearing the field
            // keeps the last price.
            public void afterTextChanged(Editable s) {
                if(s.toString() == null) {
                    price = 0;
                    return;
                }
                try {
                    double amount = Double.valueOf(s.toString());
                    price = amount;
                    showSummary();
                } catch(Exception e) {
                }
            }
        });
        ((RelativeLayout) findViewById(R.id.gen_progress_container)).setVisibility(View.GONE);
        ((ImageButton) findViewById(R.id.btnApply)).setOnClickListener(new View.OnClickListener() {
            // Apply first shows the busy overlay, then runs handleClick 20 ms later through the
            // handler, giving the message loop a turn before the save starts. Paths that stop
            // early hide the overlay themselves, and a successful save finishes the activity.
            public void onClick(View view) {
                ((RelativeLayout) findViewById(R.id.gen_progress_container)).setVisibility(View.VISIBLE);
                handler.postDelayed(new Runnable() {
                    public void run() {
                        try {
                            handleClick(view);
                        } catch(Exception e) {
                            // A failed save is reported, and the overlay no longer blocks the screen.
                            ((RelativeLayout) findViewById(R.id.gen_progress_container)).setVisibility(View.GONE);
                            ViewStyler.showToast(context, getString(R.string.warning_save_failed));
                        }
                    }
                }, 20);
            }
        });
        // Cancel runs handleClick straight away, without the overlay.
        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                handleClick(view);
            }
        });
        this.screenRefresher = new ScreenRefresher();
        this.screenRefresher.refresh(this.context);
    }

    /**
     * The scratch row is reset before the database helper is closed, because the reset writes
     * through it.
     */
    protected void onDestroy() {
        if (detailsPanel != null) {
            detailsPanel.release();
        }
        // Runs even after a successful save; by then the mask values have already been copied to
        // the new row.
        if(appointmentId == -1) {
            resetTempAppointment();
        }
        if(adView != null)
            adView.destroy();
        if (databaseHelper != null)
            databaseHelper.close();
        super.onDestroy();
    }

    protected void onPause() {
        if(adView != null) adView.pause();
        super.onPause();
    }

    /**
     * A return of 0 from PermissionHandler means nothing more is needed. Otherwise a notification
     * request on Android 13 and later leads to the app's notification settings screen.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(PermissionHandler.handleResult(this, new Handler(), requestCode, permissions, grantResults) == 0) return;
        if((requestCode == PermissionHandler.REQUEST_NOTIFICATIONS) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)) {
            Intent intent = new Intent();
            intent.setAction(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, this.getPackageName());
            startActivityForResult(intent, 9999);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first resume checks each step while a reminder is set. Later resumes leave that to
        // Apply, so a step the user declined does not reopen each time the user comes back.
        if(!reminderPermissionAsked && ((reminderOne != -1) || (reminderTwo != -1))) handleReminderPermission();
        reminderPermissionAsked = true;
        if(adView != null)
            adView.resume();
    }

    /**
     * Runs every time the form becomes visible, including on return from each picker, so every
     * step tolerates repeats. Settings and client names are reloaded, an edit reloads its row
     * while keeping picked values, and a new booking gets its default duration only once.
     */
    protected void onStart() {
        super.onStart();
        settings = SettingsStore.readSettings(getApplicationContext());
        setTitle(getApplicationContext().getResources().getString(R.string.user_editor_title));
        loadUserNames();
        if(appointmentId != noId) {
            loadAppointment(appointmentId);
        } else {
            // durationMinutes is -1 only on the first start of a new booking. A duration setting
            // of 0 means use the time slot length: with slot 30, default 0 and start 9:00, the
            // duration is 30 minutes and the end 9:30.
            if(durationMinutes == -1) {
                if(settings.getAsInteger(getApplicationContext().getResources().getString(R.string.setting_name_default_duration)).intValue() == 0) {
                    durationMinutes = settings.getAsInteger(getApplicationContext().getResources().getString(R.string.setting_name_time_slot_minutes)).intValue();
                } else {
                    durationMinutes = settings.getAsInteger(getApplicationContext().getResources().getString(R.string.setting_name_default_duration)).intValue();
                }
                // computeEndTime returns the end as hour, then minute.
                endHour = DateFormatter.computeEndTime(hour, minute, durationMinutes)[0];
                endMinute = DateFormatter.computeEndTime(hour, minute, durationMinutes)[1];
            }
            if(serviceCode.equals("?")) serviceCode = "";
        }
        showSummary();
        updateDuration();
        // A reminder still at -2 here, which happens when an edit finds no row, becomes -1 so the
        // label shows none.
        if(reminderOne == -2) {
            reminderOne = -1;
            ((TextView) findViewById(R.id.txtReminderOne)).setText(TimeRangeHelper.getLabel(context, reminderOne));
            updateReminderOneIcon();
        }
        if(reminderTwo == -2) {
            reminderTwo = -1;
            ((TextView) findViewById(R.id.txtReminderTwo)).setText(TimeRangeHelper.getLabel(context, reminderTwo));
            updateReminderTwoIcon();
        }
        // A client returned by a client screen takes precedence. Otherwise a cached phone number
        // longer than three characters is looked up and, on a match, fills the client name and id.
        if(pendingUserId != noId) {
            try {
                userInput.setText(userNameMap.get(pendingUserId));
            } catch (Exception e) {
            }
            pendingUserId = noId;
        } else if(PhoneActions.getCachedNumber().length() > 3) {
            HashMap usersMap = findUserByCellNumber(PhoneActions.getCachedNumber().trim());
            if (usersMap != null) {
                Iterator iterator = usersMap.entrySet().iterator();
                if(iterator.hasNext()) {
                    Map.Entry userInfo = (Map.Entry) iterator.next();
                    userInput.setText((CharSequence) userInfo.getValue());
                    // Setting the text above fires the watcher; the id from the lookup is then
                    // written over whatever the watcher chose.
                    userId = ((Long) userInfo.getKey()).longValue();
                }
            }
        }
        customerMap = CustomerLookup.loadCustomers(getApplicationContext());
        defaultServantId = CustomerLookup.loadDefaultServant(getApplicationContext());
        String[] customerNames = new String[customerMap.size()];
        customerNames = customerMap.values().toArray(customerNames);
        spinnerAdapter = new ArrayAdapter<>(this,android.R.layout.simple_spinner_item, customerNames);
        // Servant choice: a servant id from the last result always wins, an edit whose servant is
        // known keeps it, and otherwise the default servant is used. A new booking with no servant
        // result gets defaultServantId. Apply later replaces servantId with the client's own
        // servant.
        if((appointmentId != noId && servantId != noId) || extraServantId != noId) {
            if(extraServantId != noId) {
                servantId = extraServantId;
            }
        } else if(extraServantId == noId) {
            servantId = defaultServantId;
        }
        // Redraws the date, time and heading from the fields as they now stand.
        updateDateTime();

    }

    /**
     * Dispatches by the clicked view's id. It returns false when Apply stops for a permission step
     * or a bad time range, and true otherwise.
     */
    public boolean handleClick(View view) {
        Intent it = new Intent();
        // Client icon: resolves the typed name to an id through userNameMap and opens the client
        // screen for it, or for a new client named by the text, passing the current servant.
        if(view.getId() == R.id.imgUserIcon) {
            long userId;
            String userName = userInput.getText().toString().trim();
            userId = noId;
            for(Map.Entry<Long, String> entry : userNameMap.entrySet()) {
                if(userName.equals(entry.getValue().trim())) {
                    userId = entry.getKey().longValue();
                    break;
                }
            }
            Intent intent = new Intent(getApplicationContext(), CreateUserActivity.class);
            if(userId == noId) {
                intent.putExtra(getApplicationContext().getResources().getString(R.string.client_last_name), userInput.getText().toString());
                intent.putExtra("user_db_id", noId);
            } else {
                intent.putExtra("user_db_id", userId);
            }
            intent.putExtra("servant_id", servantId);
            startActivityForResult(intent, getApplicationContext().getResources().getInteger(R.integer.request_code_disp_user));
        }
        if(view.getId() == R.id.btnApply) {
            // Apply needs a selected client; without one, the overlay is hidden and a warning is
            // shown.
            if(userId == noId) {
                ((RelativeLayout) findViewById(R.id.gen_progress_container)).setVisibility(View.GONE);
                ViewStyler.showToast(context, (getResources().getString(R.string.warning_user_id_not_defined)));
            } else {
                // A permission step that needs the user stops the save; the user presses Apply
                // again once it is done.
                if(((reminderOne != -1) || (reminderTwo != -1)) && (1 == handleReminderPermission())) {
                    return false;
                }
                // When the second reminder is set, exact alarms must be settable in code and
                // ExactAlarmHelper must report items. Otherwise the alarm settings or the items
                // list screen is opened and the save stops.
                if(PhoneActions.isAvailable(context) && (reminderTwo != -1)) {
                    if(!ExactAlarmHelper.alarmProgramatically(context)) {
                        handler.post(new Runnable() {
                            public void run() {
                                ExactAlarmHelper.alarmSettings(context);
                            }
                        });
                        return true;
                    }
                    if (!ExactAlarmHelper.hasItems(context)) {
                        Intent intent = new Intent();
                        intent.setClassName(context.getString(R.string.package_name), context.getString(R.string.package_name) + ".ItemsListAct");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("po", true);
                        intent.putExtra("thi", ViewStyler.getThemeId(context));
                        context.startActivity(intent);
                        ((RelativeLayout) findViewById(R.id.gen_progress_container)).setVisibility(View.GONE);
                        return true;
                    }
                }
                // A duration below 5 minutes falls back to the time slot length. The stored
                // duration column is recomputed from the times below, so this value matters for
                // the comparison with initialDuration.
                if(durationMinutes < 5) durationMinutes = settings.getAsInteger(getApplicationContext().getResources().getString(R.string.setting_name_time_slot_minutes));
                long userId;
                String userName = userInput.getText().toString().trim();
                userId = noId;
                // The client is resolved again from the text as it stands, into a local that
                // shadows the static userId.
                for (Map.Entry<Long, String> entry : userNameMap.entrySet()) {
                    if (entry.getValue().trim().equals(userName)) {
                        userId = entry.getKey();
                        break;
                    }
                }
                ContentValues userData = EventLookup.findUser(getApplicationContext(), userId);
                // The servant saved is the client's own servant, replacing any servant chosen in
                // onStart.
                servantId = userData.getAsLong(getApplicationContext().getResources().getString(R.string.client_servant_id)).longValue();
                ContentValues servantData = ColorResolver.getColorRecord(servantId, context, databaseHelper);
                // Saving is refused when the servant has no record or its scheduling-allowed value
                // is 0; the overlay is hidden and a warning is shown.
                if (servantData == null || servantData.getAsInteger(getString(R.string.appointment_scheduling_allowed)).intValue() == 0) {
                    ViewStyler.showToast(context, getString(R.string.warning_scheduling_not_allowed));
                    ((RelativeLayout) findViewById(R.id.gen_progress_container)).setVisibility(View.GONE);
                    findViewById((R.id.gen_progress_container)).setVisibility(View.GONE);
                    return true;
                }
                // An end at or before the start is marked red and the save stops, with the overlay
                // hidden.
                if(DateFormatter.minutesBetween(hour, minute, endHour, endMinute) <= 0) {
                    ((TextView) findViewById(R.id.txtEndTime)).setTextColor(ViewStyler.resolveColor(context, R.attr.deletionColor));
                    ((RelativeLayout) findViewById(R.id.gen_progress_container)).setVisibility(View.GONE);
                    return false;
                }
                String tableName = getApplicationContext().getResources().getString(R.string.appointments_table_name);
                ContentValues values = new ContentValues();
                // The result intent carries the date only when it changed.
                if(dateOrTimeChanged) {
                    it.putExtra("y", year);
                    it.putExtra("m", month);
                    it.putExtra("d", day);
                }
                values.put(getResources().getString(R.string.appointment_year), Integer.valueOf(year));
                values.put(getResources().getString(R.string.appointment_month_of_year), Integer.valueOf(month));
                values.put(getResources().getString(R.string.appointment_day_of_month), Integer.valueOf(day));
                values.put(getResources().getString(R.string.appointment_hour_of_day), Integer.valueOf(hour));
                values.put(getResources().getString(R.string.appointment_minute), Integer.valueOf(minute));
                values.put(getResources().getString(R.string.appointment_end_hour), Integer.valueOf(endHour));
                values.put(getResources().getString(R.string.appointment_end_minute), Integer.valueOf(endMinute));
                values.put(getResources().getString(R.string.appointment_user_id), Long.valueOf(userId));
                values.put(getResources().getString(R.string.appointment_duration_minutes), Integer.valueOf(DateFormatter.minutesBetween(hour, minute, endHour, endMinute)));
                values.put(getResources().getString(R.string.appointment_description), descriptionInput.getText().toString().trim());
                values.put(getResources().getString(R.string.appointment_notes), notesInput.getText().toString().trim());
                values.put(getResources().getString(R.string.appointment_servant_id), Long.valueOf(servantId));
                values.put(getResources().getString(R.string.appointment_notification), Integer.valueOf(reminderOne));
                values.put(getResources().getString(R.string.appointment_notification_option_two), Integer.valueOf(reminderTwo));
                values.put(getResources().getString(R.string.appointment_second_notes), ((EditText) findViewById(R.id.txtSecondNotes)).getText().toString().trim());
                // Sentinels keep unloaded values out of the row: a code still "?" or a price still
                // -1 leaves those columns as stored.
                if(!serviceCode.equals("?")) {
                    values.put(getResources().getString(R.string.appointment_scode), serviceCode);
                }
                if(this.price != -1.0) {
                    values.put(getResources().getString(R.string.appointment_cost), price);
                }
                // Moving the date or time resets the status to unchanged, so the highlight is gone
                // on the next load.
                if(dateOrTimeChanged) values.put(getApplicationContext().getResources().getString(R.string.appointment_status), Integer.valueOf(getApplicationContext().getResources().getInteger(R.integer.appointment_status_unchanged)));
                // For an edit, a log entry with code 2 is written before the update unless the
                // appointment was highlighted, and one with code 1 after it. Both are written only
                // when the date or time changed.
                if(appointmentId != noId) {
                    if(dateOrTimeChanged) {
                        if(!highlighted) AppointmentLogger.log(appointmentId, 2,context, databaseHelper);
                    }
                    ItemRepository.updateItem(appointmentId, values, context, databaseHelper);
                    if(dateOrTimeChanged) {
                        AppointmentLogger.log(appointmentId, 1,context, databaseHelper);
                    }
                } else {
                    // For a new booking, the notification mask and mask id gathered on the scratch
                    // row are copied into the values and the scratch row is cleared. The real row
                    // is then inserted with status unchanged, followed by creation and change
                    // notices and log code 1.
                    long newId = -1;
                    ContentValues fetchedTempAppt = ItemRepository.loadAppointment(tempAppointmentId, context, databaseHelper);
                    if(fetchedTempAppt != null && fetchedTempAppt.size() > 0) {
                        values.put(getString(R.string.appointment_notification_mask_id), fetchedTempAppt.getAsLong(getString(R.string.appointment_notification_mask_id)));
                        values.put(getString(R.string.appointment_notification_mask), fetchedTempAppt.getAsLong(getString(R.string.appointment_notification_mask)));
                        resetTempAppointment();
                    }
                    values.put(getApplicationContext().getResources().getString(R.string.appointment_status), Integer.valueOf(getApplicationContext().getResources().getInteger(R.integer.appointment_status_unchanged)));
                    newId = ItemRepository.insertItem(values, context, databaseHelper);

                    NotificationGate.notifyCreated(context, databaseHelper);
                    NotificationGate.notifyChanged(context, databaseHelper);
                    new ChangeNotifier().notifyChanged(context, System.currentTimeMillis(), 2);
                    AppointmentLogger.log(newId, 1,context, databaseHelper);
                }
                // The client's servant id is written back to the clients table for the resolved
                // client.
                tableName = getApplicationContext().getResources().getString(R.string.clients_table_name);
                values.clear();
                values.put(getApplicationContext().getResources().getString(R.string.client_servant_id), Long.valueOf(servantId));
                if(userId != noId) {
                    databaseHelper.getWritableDatabase().update(tableName, values, "_id = ?", new String[]{userId + ""});
                }
                // An edited appointment only reports a change when its timing, servant or highlight differs from what was loaded
                if((appointmentId >= 0) && ((!(((initialYear == null) || (initialYear == year)) && ((initialMonth == null) || (initialMonth == month)) && ((initialDay == null) || (initialDay == day)) && ((initialHour == null) || (initialHour == hour)) && ((initialMinute == null) || (initialMinute == minute)) && ((initialEndHour == null) || (initialEndHour == endHour)) && ((initialEndMinute == null) || (initialEndMinute == endMinute)) && ((initialDuration == null) || (initialDuration == durationMinutes)) && ((initialServantId == null) || (initialServantId == servantId)) && ((initialChanged == null) || (initialChanged == highlighted)))))) {
                    new ChangeNotifier().notifyChanged(context, System.currentTimeMillis(), 2);
                }
                // Alarms are rescheduled only after every write above has been made; then
                // RESULT_OK with the result intent closes the form.
                new AlarmScheduler().schedule(getApplicationContext(), databaseHelper);
                setResult(RESULT_OK, it);
                finish();
            }
        }
        // Cancel reports noId for both the appointment and the client, with RESULT_CANCELED.
        if(view.getId() == R.id.btnCancel) {
            it.putExtra("appointment_db_id", noId);
            it.putExtra("user_id", noId);
            setResult(RESULT_CANCELED, it);
            finish();
        }
        return true;
    }

    /**
     * Runs before onCreate and sets every sentinel the lifecycle methods test: serviceCode "?",
     * price -1, durationMinutes -1, reminders -2 and scratch row id 0.
     */
    public AddAppointmentActivity() {
        this.context = this;
        this.serviceRequestCode = 43612;
        this.exactAlarmRequestCode = 43613;
        this.statusActive = 1;
        this.statusInactive = 2;
        this.mode = 1;
        this.serviceCode = "?";
        this.price = -1;
        this.durationMinutes = -1;
        this.reminderOne = -2;
        this.reminderTwo = -2;
        this.spinnerAdapter = null;
        this.handler = new Handler();
        this.bannerContainer = null;
        this.tempAppointmentId = 0;
        // Turns a duration menu choice into minutes, moves the end, refreshes the views, and
        // enables Apply only when AppointmentStore reports no conflict for the new range.
        this.durationCallback = new Handler.Callback() {
            public boolean handleMessage(Message msg) {
                switch(msg.arg1) {
                    case R.id.time_five_minutes:
                        durationMinutes = 5;
                        break;
                    case R.id.time_ten_minutes:
                        durationMinutes = 10;
                        break;
                    case R.id.time_fifteen_minutes:
                        durationMinutes = 15;
                        break;
                    case R.id.time_twenty_minutes:
                        durationMinutes = 20;
                        break;
                    case R.id.time_thirty_minutes:
                        durationMinutes = 30;
                        break;
                    case R.id.time_forty_five_minutes:
                        durationMinutes = 45;
                        break;
                    case R.id.time_one_hour:
                        durationMinutes = 60;
                        break;
                    case R.id.time_hour_and_a_half:
                        durationMinutes = 90;
                        break;
                    case R.id.time_two_hours:
                        durationMinutes = 120;
                        break;
                    case R.id.time_two_and_a_half:
                        durationMinutes = 150;
                        break;
                    case R.id.time_three_hours:
                        durationMinutes = 180;
                        break;
                    case R.id.time_three_and_a_half:
                        durationMinutes = 210;
                        break;
                    case R.id.time_four_hours:
                        durationMinutes = 240;
                        break;
                    case R.id.time_four_and_a_half:
                        durationMinutes = 270;
                        break;
                    case R.id.time_five_hours:
                        durationMinutes = 300;
                        break;
                    case R.id.time_six_hours:
                        durationMinutes = 360;
                        break;
                    case R.id.time_seven_hours:
                        durationMinutes = 420;
                        break;
                    case R.id.time_eight_hours:
                        durationMinutes = 480;
                        break;
                    case R.id.time_ten_hours:
                        durationMinutes = 600;
                        break;
                    case R.id.time_twelve_hours:
                        durationMinutes = 720;
                        break;
                    // An unknown item changes nothing.
                    default:
                        return true;
                }
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DAY_OF_MONTH, day);
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);
                // The start day is kept to detect an end on a later day. 22:30 plus 120 minutes
                // lands at 0:30 the next day, so the end becomes 24:00.
                int startDay = calendar.get(Calendar.DAY_OF_MONTH);
                calendar.add(Calendar.MINUTE, durationMinutes);
                // An end past midnight is clamped to 24:00 of the same day
                if(startDay == calendar.get(Calendar.DAY_OF_MONTH)) {
                    endHour = calendar.get(Calendar.HOUR_OF_DAY);
                    endMinute = calendar.get(Calendar.MINUTE);
                } else {
                    endHour = 24;
                    endMinute = 0;
                }
                updateDateTime();
                updateDuration();
                // Only this callback changes Apply's clickability, so after a conflict Apply stays
                // disabled until another duration choice clears it.
                if(AppointmentStore.hasConflict(context, databaseHelper, year, month, day, hour, minute, durationMinutes, servantId, appointmentId, settings)) {
                    ((ImageButton) findViewById(R.id.btnApply)).setClickable(false);
                } else {
                    ((ImageButton) findViewById(R.id.btnApply)).setClickable(true);
                }
                return true;
            }
        };
        // A message without a label in obj is ignored. Otherwise arg1 becomes the reminder value
        // and obj its label.
        this.reminderOneCallback = new Handler.Callback() {
            public boolean handleMessage(Message msg) {
                if(msg.obj == null) return true;
                reminderOne = msg.arg1;
                ((TextView) findViewById(R.id.txtReminderOne)).setText((String) msg.obj);
                updateReminderOneIcon();
                return true;
            }
        };
        this.reminderTwoCallback = new Handler.Callback() {
            public boolean handleMessage(Message msg) {
                if (msg.obj == null) return true;
                reminderTwo = msg.arg1;
                ((TextView) findViewById(R.id.txtReminderTwo)).setText((String) msg.obj);
                updateReminderTwoIcon();
                return true;
            }
        };
        this.deleteCallback = new Handler.Callback() {
            public boolean handleMessage(final Message msg) {
                // Only the message that carries the confirm button's id triggers deletion.
                if(msg.arg1 != R.id.yes_button) return false;
                // Only an edited appointment that is not highlighted is deleted. A log entry with
                // code 2 comes first, then the row is removed, alarms are rescheduled and the form
                // closes with RESULT_OK. Otherwise nothing happens.
                if((appointmentId != -1) && (!highlighted)) {
                    AppointmentLogger.log(appointmentId, 2, context, databaseHelper);
                    ItemRepository.deleteItem(appointmentId, context, databaseHelper );
                    new AlarmScheduler().schedule(getApplicationContext(), databaseHelper);
                    setResult(RESULT_OK);
                    finish();
                }
                return false;
            }
        };
    }
}
