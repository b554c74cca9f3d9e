/*
 * Drives the main booking screen: it keeps a selected date and a shown-day count, redraws the slot
 * views through ListRefresher and rebuilds a list of parked appointments, the rows in the list
 * state. Popups store the tapped view in the static g_selectedCacheItem and route their buttons to
 * handleDetailsAction, handleSlotAction or handleDayMenuAction, which change rows and refresh the
 * views. Screens started for a result hand back dates that onActivityResult copies into the
 * selection fields read by every later refresh. onCreate creates the database helper and settings
 * store, onStart reloads settings and the day count, and onResume rebuilds the list and views.
 */
package gmin.app.reservations.hr.free;

import app.common.AnalyticsConsent;
import ui.PopupBuilder;
import app.common.SmsRequest;
import app.popup.PopupHelper;

import app.alarm.AlarmScheduler;
import app.alarm.AppointmentLogger;
import app.alarm.ExactAlarmHelper;


import app.rating.RatingPrompt;

import app.settings.AdBannerLoader;
import app.settings.AdPolicy;
import app.settings.AppointmentStore;
import app.settings.ChangeNotifier;
import app.settings.CheckDialog;
import app.settings.ColorResolver;
import app.settings.ContactSender;
import app.settings.CustomerLookup;
import app.settings.DatabaseHelper;
import app.settings.DateFormatter;
import app.settings.DetailsPanel;
import app.settings.ExceptionLoader;
import app.settings.InputDialog;
import app.settings.ItemDetailsReader;
import app.settings.ItemRepository;
import app.settings.NotificationGate;
import app.settings.PermissionHandler;
import app.settings.PhoneActions;
import app.settings.ScreenRefresher;
import app.settings.SettingsStore;
import app.settings.SyncTask;
import app.settings.ViewStyler;

import app.ui.SelectableButton;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import gmin.app.reservations.hr.free.rmd.AlarmAudioService;
import gmin.app.reservations.hr.free.rpt.SelRsvItems4rptDlg;
import gmin.app.reservations.hr.free.tdl.ToDoTasksActivity;
import gmin.app.reservations.hr.free.timeline.ActTimeLine;
import gmin.app.reservations.hr.free.wdg.WidgetService;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

/**
 * Although it extends ComponentActivity, the screen relies on the older startActivityForResult,
 * onActivityResult and onCreateDialog callbacks. The request codes it tests come from integer
 * resources and from the two private fields below, and the group, report and timeline screens are
 * started with literal codes.
 */
public class CsAppMl21Activity extends ComponentActivity {
    /**
     * Theme id read in onCreate right after the theme is applied. onStart and the settings result
     * compare it with the current theme id and recreate the screen when they differ. Being static,
     * it is shared by every instance of this class in the process.
     */
    private static int startingThemeId = 0;

    /**
     * The view the last popup or slot action worked on. It is an AppointmentButton when set by
     * showDetailsPopup or showAppointmentMenu, and a SelectableButton when set by showSlotPopup or
     * showNewAppointmentMenu. The handlers cast it to the type they expect, so each handler has to
     * be reached from a popup that stored that type.
     */
    static View g_selectedCacheItem;

    /**
     * Picked hour and minute of the time picker. timeSetListener writes them and onCreateDialog
     * passes them back as the picker's starting values, so a reopened picker shows the last
     * choice.
     */
    static int PickedHour;
    static int PickedMinute;

    /**
     * Created in onCreate and closed in onDestroy after the retention cleanup; every query and
     * update in this class goes through it.
     */
    private DatabaseHelper mDatabaseHelper;
    private SettingsStore mSettingsStore;
    /**
     * Started in onCreate or created in onResume, depending on the ad policy calls. It is paused
     * in onPause and resumed in onResume, and while its state is RUNNING the Back key is
     * swallowed.
     */
    SyncTask mSyncTask;
    /**
     * Created on the first call of showAppointmentDetails and updated in place afterwards. Each
     * lifecycle step that resets the screen hides it when it exists.
     */
    DetailsPanel mDetailsPanel;

    private boolean mAlreadyLoaded = false;
    /**
     * Alias of this, so that anonymous listeners and callbacks below can pass the activity instead
     * of their own inner object.
     */
    private final ComponentActivity m_creator_compat_activity = this;
    /**
     * Upper time bound returned by a search screen. It is reset to empty in onCreate and on every
     * search result, and set only when the result carries a non-empty to_time extra.
     */
    String mSearchToTime = "";
    /**
     * Snapshot of the settings from SettingsStore.readSettings, read again in onCreate, onStart
     * and after saveViewDaysSelection. loadViewDays and the button label choice in
     * refreshAppointmentList read from this copy, not from the database.
     */
    ContentValues mSettings = null;
    /**
     * Selected date as Calendar fields, with the month zero-based as Calendar.MONTH returns it. A
     * value of -1 means not yet chosen, and onCreate fills it from the launching intent or from
     * today.
     */
    int mSelectedYear = -1;
    int mSelectedMonth = -1;
    int mSelectedDay = -1;
    float mDefButtonScale = 1;
    /**
     * Number of days the views show. onCreate sets 1, onStart replaces it by loadViewDays, the
     * main menu cycles it through 7, 14 and 31, and navigateDate uses it as the step size.
     */
    int mViewDays = -1;
    /**
     * Same object as m_creator_compat_activity, typed as Activity for helpers that take that type.
     */
    private final Activity m_creator_activity = this;

    /**
     * Launching intent kept from onCreate; onStart reads its start_lang extra when it sets up the
     * settings store.
     */
    Intent mIntent = null;
    OrientationEventListener mOrientationListener = null;
    /**
     * Paused, resumed and destroyed together with the activity, each time only when the field is
     * set.
     */
    private AdView m_AdView = null;
    /**
     * Built during construction, so it runs its messages on the thread that creates the activity.
     * It is handed to ListRefresher, SyncTask, DetailsPanel and PermissionHandler, and it posts
     * the delayed finish after a permission result.
     */
    Handler mHandler = new Handler();

    // Request codes of the day menu's move and copy date pickers
    private final int m_request_for_move = 12927;
    /**
     * onActivityResult tests the resource request codes in earlier branches and reaches these two
     * only in its last branch, so they must not equal any of those codes.
     */
    private final int m_request_for_copy = 12928;

    /**
     * Callback of the search popup; arg1 carries the id of the pressed entry. Resource search
     * passes m=1. Client search and from-to search share request_code_client_search, so both
     * results go through the same branch of onActivityResult, and the from-to entry tells the
     * search screen its mode through the md extra.
     */
    final Handler.Callback m_cbSearch = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            int msgPressedBtnId = msg.arg1;

            if (msgPressedBtnId == R.id.search_by_resource) {
                Intent intent = new Intent(CsAppMl21Activity.this, SearchServiceReservationActivity.class);
                intent.putExtra("m", 1);

                startActivityForResult(intent, getResources().getInteger(R.integer.request_code_resource_search));
            } else if (msgPressedBtnId == R.id.search_by_client) {
                Intent intent = new Intent(CsAppMl21Activity.this, SearchReservationActivity.class);
                startActivityForResult(intent, getResources().getInteger(R.integer.request_code_client_search));
            } else if (msgPressedBtnId == R.id.search_from_to) {
                Intent intent = new Intent(CsAppMl21Activity.this, SearchReservationActivity.class);
                intent.putExtra("md", SearchReservationActivity.fromToMode);
                startActivityForResult(intent, getResources().getInteger(R.integer.request_code_client_search));
            }

            return true;
        }
    };

    /**
     * Callback of the main action menu, shown from the menu button and from onCreateOptionsMenu;
     * arg1 carries the id of the pressed entry. The group and report screens are started with
     * literal request codes, and mass messaging is started without a result.
     */
    final Handler.Callback mainMenuCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            int pressedViewId = message.arg1;

            if (pressedViewId == R.id.menu_customers) {
                startActivityForResult(new Intent(CsAppMl21Activity.this, CustomersActivity.class), getResources().getInteger(R.integer.request_code_customers));
            } else if (pressedViewId == R.id.menu_groups) {
                Intent intent = new Intent(getApplicationContext(), ActGroupMenuItems.class);
                startActivityForResult(intent, 30123);
            } else if (pressedViewId == R.id.menu_mass_message) {
                Intent i = new Intent(m_creator_activity, MassMessageActivity2.class);
                i.setAction(Intent.ACTION_PICK);
                startActivity(i);
            } else if (pressedViewId == R.id.menu_days_shown) {
                // Cycle the number of shown days 7 -> 14 -> 31 -> 7 and store the matching button scale
                SharedPreferences shp = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor shed = shp.edit();

                // Stays 1.0 only for the 31 to 7 step. The other steps set their own scale, and a
                // day count outside 7, 14 and 31 keeps the stored scale.
                float new_scale = 1.0f;
                float default_scale = shp.getFloat(getString(R.string.preferneceKeyScale), 1.0f);

                // The current count comes from CalendarViews.getIntSetting, not from mViewDays, so
                // the cycle follows the stored value. For example, a stored 14 saves 31 with scale
                // 2.0, and a stored 31 saves 7 with scale 1.0. Any other value changes neither the
                // day count nor the scale.
                int nCurViewDays = CalendarViews.getIntSetting(m_creator_activity, mSettingsStore);

                if (nCurViewDays == 7) {
                    saveViewDaysSelection(14);
                    new_scale = 1.5f;
                } else if (nCurViewDays == 14) {
                    saveViewDaysSelection(31);
                    new_scale = 2.0f;
                } else if (nCurViewDays == 31) {
                    saveViewDaysSelection(7);
                } else {
                    new_scale = default_scale;
                }

                shed.putFloat(getString(R.string.preferneceKeyScale), new_scale);
                // commit writes the preference synchronously, so the scale is stored before the
                // refresh below runs.
                shed.commit();

                // mViewDays already holds the new count here, because saveViewDaysSelection set it
                // before writing the database.
                ListRefresher.refreshView(m_creator_activity, mDatabaseHelper, mSettingsStore, mHandler, mSelectedYear, mSelectedMonth, mSelectedDay, mViewDays);
            } else if (pressedViewId == R.id.menu_report) {
                // The report screen receives the date and day count currently on screen, so it can
                // start from the shown period.
                Intent i = new Intent(m_creator_activity, SelRsvItems4rptDlg.class);
                i.setAction(Intent.ACTION_PICK);
                i.putExtra("y", mSelectedYear);
                i.putExtra("m", mSelectedMonth);
                i.putExtra("d", mSelectedDay);
                i.putExtra("vd", mViewDays);

                CsAppMl21Activity.this.startActivityForResult(i, 17482);
            } else if (pressedViewId == R.id.menu_search) {
                // The search popup is anchored to the date button and sends the pressed entry to
                // m_cbSearch.
                PopupHelper.showMenu(m_creator_activity,
                        m_cbSearch,
                        R.layout.search_menu,
                        new int[] {
                                R.id.search_by_client,
                                R.id.search_by_resource,
                                R.id.search_from_to,
                        },
                        m_creator_activity.getString(R.string.search_menu_title),
                        Gravity.CENTER,
                        findViewById(R.id.date_button)
                );
            } else if (pressedViewId == R.id.menu_settings) {
                startActivityForResult(new Intent(CsAppMl21Activity.this, AppConfigActivity.class), getResources().getInteger(R.integer.request_code_settings));
            } else if (pressedViewId == R.id.menu_todo) {
                startActivityForResult(new Intent(CsAppMl21Activity.this, ToDoTasksActivity.class), getResources().getInteger(R.integer.request_code_todo));
            }

            return true;
        }
    };

    /**
     * Empties the five detail fields, hides the details panel and brings back the add button,
     * leaving the screen as it is before any appointment is picked.
     */
    final Runnable mClearDetailsRunnable = new Runnable() {
        @Override
        public void run() {
            ((TextView) findViewById(R.id.details_when)).setText("");
            ((TextView) findViewById(R.id.details_duration)).setText("");
            ((TextView) findViewById(R.id.details_name)).setText("");
            ((TextView) findViewById(R.id.details_field1)).setText("");
            ((TextView) findViewById(R.id.details_field2)).setText("");
            findViewById(R.id.details_panel).setVisibility(View.GONE);
            findViewById(R.id.add_appointment).setVisibility(View.VISIBLE);
        }
    };

    /**
     * Confirmation callback of the delete entry in the appointment menu; only the yes button
     * deletes. The appointment is taken from g_selectedCacheItem, which the appt_delete branch
     * checks to be an AppointmentButton before it shows the dialog. The ListRefresher views are
     * redrawn afterwards.
     */
    Handler.Callback deleteCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if (message.arg1 != R.id.yes_button) {
                return false;
            }

            deleteAppointmentInDB(((AppointmentButton) g_selectedCacheItem).getAppointmentId());

            ListRefresher.refreshView(m_creator_activity, mDatabaseHelper, mSettingsStore, mHandler, mSelectedYear, mSelectedMonth, mSelectedDay, mViewDays);

            return false;
        }
    };

    /**
     * Confirmation callback of the remove entry in the details popup. It deletes the same way as
     * deleteCallback but only drops the button from the parked list, so ListRefresher is not
     * called.
     */
    Handler.Callback removeCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if (message.arg1 != R.id.yes_button) {
                return false;
            }

            deleteAppointmentInDB(((AppointmentButton) g_selectedCacheItem).getAppointmentId());

            ((LinearLayout) findViewById(R.id.appointment_list)).removeView(g_selectedCacheItem);

            return false;
        }
    };

    /**
     * Only stores the chosen time; nothing else on the screen changes until other code reads
     * PickedHour and PickedMinute.
     */
    private TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            PickedHour = hourOfDay;
            PickedMinute = minute;
        }
    };

    /**
     * A year outside 1971 to 2100 is ignored and leaves the selection as it was, the same bounds
     * navigateDate keeps. Otherwise the new date is selected, the views redrawn and the panels
     * reset.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            if (year < 1971 || year > 2100) {
                return;
            }

            mSelectedYear = year;
            mSelectedMonth = monthOfYear;
            mSelectedDay = dayOfMonth;

            ListRefresher.refreshView(m_creator_activity, mDatabaseHelper, mSettingsStore, mHandler, mSelectedYear, mSelectedMonth, mSelectedDay, mViewDays);

            refreshPanels();
        }
    };

    /**
     * Stores the count in the field, then writes it as text into the config row named by
     * preferenceKeyDaysList. update changes only an existing row; loadViewDays inserts that row on
     * first use, and onStart calls it before the menu can be used. Reading mSettings again
     * afterwards keeps loadViewDays from returning the old count.
     */
    private void saveViewDaysSelection(int new_view_days) {
        mViewDays = new_view_days;

        String svTableName = getResources().getString(R.string.config_table);

        ContentValues contentValues = new ContentValues();
        contentValues.put(getResources().getString(R.string.name), getResources().getString(R.string.preferenceKeyDaysList));
        contentValues.put(getResources().getString(R.string.value), "" + mViewDays);
        String wh_clause = getResources().getString(R.string.name) + " = ?";
        String[] wh_args = new String[] { getResources().getString(R.string.preferenceKeyDaysList) };

        mDatabaseHelper.getWritableDatabase().update(svTableName, contentValues, wh_clause, wh_args);

        mSettings = SettingsStore.readSettings(getApplicationContext());
    }

    /**
     * Maps the retention setting to a day count for AppointmentStore.cleanup in onDestroy. DAY
     * gives 1, WEEK 7, MONTH 31, YEAR 365 and ALWAYS -1, and any other text gives 0.
     */
    private int periodDaysNum() {
        String period = SettingsStore.getSettingValue(m_creator_compat_activity, getString(R.string.setting_retention_period));

        if (period.equals("DAY")) return 1;
        if (period.equals("WEEK")) return 7;
        if (period.equals("MONTH")) return 31;
        if (period.equals("YEAR")) return 365;
        if (period.equals("ALWAYS")) return -1;

        return 0;
    }

    /**
     * Runs the entry chosen in the day menu for the given day. Move and copy do not change data
     * here. They open DatePickerAct with the source day, and onActivityResult does the work when
     * the picker returns under m_request_for_move or m_request_for_copy.
     */
    private void handleDayMenuAction(int pressed_item_id, int year, int month, int day) {
        if (pressed_item_id == R.id.day_move) {
            Intent intent_move = new Intent(m_creator_activity, DatePickerAct.class);
            intent_move.putExtra("svi", R.id.day_move);
            intent_move.putExtra("y", year);
            intent_move.putExtra("m", month);
            intent_move.putExtra("d", day);

            startActivityForResult(intent_move, m_request_for_move);
        } else if (pressed_item_id == R.id.day_copy) {
            Intent intent_copy = new Intent(m_creator_activity, DatePickerAct.class);
            intent_copy.putExtra("svi", R.id.day_copy);
            intent_copy.putExtra("y", year);
            intent_copy.putExtra("m", month);
            intent_copy.putExtra("d", day);

            startActivityForResult(intent_copy, m_request_for_copy);
        } else if (pressed_item_id == R.id.day_sms) {
            // buildSms collects the reminders for that day; a null result means nothing is sent
            // and no dialog opens.
            SmsRequest smsRequest = ItemRepository.buildSms(m_creator_compat_activity, mDatabaseHelper, year, month, day);

            if (smsRequest != null) {
                sendSmsReminder(smsRequest, year, month, day);
            }
        } else if (pressed_item_id == R.id.day_delete) {
            Button button_ui = (Button) findViewById(R.id.date_button);

            // The whole day is removed only after the yes button; year, month and day are the
            // method's parameters captured by the callback.
            CheckDialog.showCheckDialog(button_ui, "?", "", new Handler.Callback() {
                @Override
                public boolean handleMessage(Message message) {
                    if (message.arg1 != R.id.yes_button) {
                        return false;
                    }

                    ItemRepository.deleteDay(getApplicationContext(), mDatabaseHelper, year, month, day);

                    // Alarms are rescheduled after the rows are gone, so no reminder stays set for
                    // a deleted appointment. The change notification and the redraw follow, the
                    // same sequence the other delete paths use.
                    new AlarmScheduler().schedule(getApplicationContext(), mDatabaseHelper);

                    new ChangeNotifier().notifyChanged(m_creator_compat_activity, System.currentTimeMillis(), 2);

                    ListRefresher.refreshView(m_creator_activity, mDatabaseHelper, mSettingsStore, mHandler, mSelectedYear, mSelectedMonth, mSelectedDay, mViewDays);

                    return false;
                }
            }, false);
        }
    }

    /**
     * Deletes one appointment row by its _id, then reschedules alarms and sends a change
     * notification. The log call runs first, while the row is still in the table.
     */
    private void deleteAppointmentInDB(long appt_db_id) {
        AppointmentLogger.log(appt_db_id, 2, m_creator_activity, mDatabaseHelper);

        String table_apps = getApplicationContext().getResources().getString(R.string.appointments_table_name);

        mDatabaseHelper.getWritableDatabase().setVersion(1);
        mDatabaseHelper.getWritableDatabase().setLocale(Locale.getDefault());
        mDatabaseHelper.getWritableDatabase().setLockingEnabled(true);

        // The id is passed as a bound argument of the where clause rather than inside the SQL
        // text.
        String[] wh_args_new = new String[] { "" + appt_db_id };

        mDatabaseHelper.getWritableDatabase().delete(table_apps, "_id = ?", wh_args_new);

        new AlarmScheduler().schedule(getApplicationContext(), mDatabaseHelper);

        new ChangeNotifier().notifyChanged(m_creator_compat_activity, System.currentTimeMillis(), 2);
    }

    /**
     * Deletes every appointment that starts at exactly that year, month, day, hour and minute,
     * whatever its state or resource, then reschedules alarms and notifies. The month is compared
     * as stored, the zero-based value passed in. It returns true in all cases.
     */
    private boolean deleteSlotInDB(int y, int m, int d, int hour, int min) {
        String[] args_for_delete_sql = new String[] { "" + y, "" + m, "" + d, "" + hour, "" + min };

        String table_apps = getApplicationContext().getResources().getString(R.string.appointments_table_name);

        mDatabaseHelper.getWritableDatabase()
                .delete(table_apps,
                        "appointment_year == ? AND appointment_month == ? AND appointment_day == ? AND appointment_hour == ? AND appointment_minute == ?",
                        args_for_delete_sql);

        new AlarmScheduler().schedule(getApplicationContext(), mDatabaseHelper);

        new ChangeNotifier().notifyChanged(m_creator_compat_activity, System.currentTimeMillis(), 2);

        return true;
    }

    /**
     * Finds the mobile number of an appointment's customer in two queries: the appointment row
     * gives the customer id, and the customer row with that _id gives the cell number. The where
     * clause and both arrays are reused for the second query. When either row is missing the
     * result is null, and callers treat null or a number shorter than four characters as no phone.
     */
    private String getCustomerPhone(long appt_id) {
        String phoneNr = null;

        Context appContext = getApplicationContext();
        String table_name_appointments = appContext.getResources().getString(R.string.appointments_table_name);
        String table_name_customers = appContext.getResources().getString(R.string.clients_table_name);

        String where_clause = "_id = ?";
        String[] where_args = new String[] { "" + appt_id };

        // Query customer id of the given appointment
        String[] cols = new String[] { appContext.getResources().getString(R.string.appointment_user_id) };
        Cursor customer_cursor = mDatabaseHelper.getReadableDatabase().query(
                table_name_appointments, cols, where_clause, where_args, null,
                null, null, null);

        Long customerId = null;
        if (customer_cursor != null && customer_cursor.moveToFirst()) {
            customerId = customer_cursor.getLong(customer_cursor.getColumnIndex(appContext.getResources().getString(R.string.appointment_user_id)));
        }
        if (customer_cursor != null) {
            customer_cursor.close();
        }

        // Query mobile phone of that customer
        where_args[0] = "" + customerId;
        cols[0] = appContext.getResources().getString(R.string.client_cell_number);
        // With no appointment row the id above is null and the argument became the text null,
        // which no _id matches, so this query finds nothing.
        Cursor phone_cursor = mDatabaseHelper.getReadableDatabase().query(
                table_name_customers, cols, where_clause, where_args, null,
                null, null, null);
        if (phone_cursor != null && phone_cursor.moveToFirst()) {
            phoneNr = phone_cursor.getString(phone_cursor.getColumnIndex(appContext.getResources().getString(R.string.client_cell_number)));
        }

        if (phone_cursor != null) {
            phone_cursor.close();
        }

        return phoneNr;
    }

    /**
     * Returns the stored day count from the mSettings snapshot when it has the key. Otherwise it
     * inserts the default 7 into the config table and returns 7, and mSettings lacks the key until
     * the next readSettings. insertOrThrow raises an exception instead of returning -1 when the
     * insert fails.
     */
    private int loadViewDays() {
        if (mSettings.containsKey(getResources().getString(R.string.preferenceKeyDaysList))) {
            return mSettings.getAsInteger(getResources().getString(R.string.preferenceKeyDaysList));
        }

        String svTableName = getResources().getString(R.string.config_table);
        ContentValues contentValues = new ContentValues();

        int nDefaultViewDays = 7;
        contentValues.put(getResources().getString(R.string.name), getResources().getString(R.string.preferenceKeyDaysList));
        contentValues.put(getResources().getString(R.string.value), "" + nDefaultViewDays);

        mDatabaseHelper.getWritableDatabase().insertOrThrow(svTableName, null, contentValues);

        return nDefaultViewDays;
    }

    /**
     * Reads the _id and colour id of one resource row. When the id has no row the result is an
     * empty ContentValues, not null.
     */
    private ContentValues loadResourceColor(long resource_id) {
        ContentValues out_data = new ContentValues();

        Context appContext = getApplicationContext();

        String table_name = appContext.getResources().getString(R.string.servants_table_name);
        String[] cols = new String[] { "_id", appContext.getResources().getString(R.string.color_color_id) };

        String where_clause = "_id = ?";
        String[] where_args = new String[] { "" + resource_id };

        Cursor in_cursor = mDatabaseHelper.getReadableDatabase().query(
                table_name, cols, where_clause, where_args,
                null, null, null, null);

        if (in_cursor != null && in_cursor.moveToFirst()) {
            out_data.put("_id", in_cursor.getInt(in_cursor.getColumnIndex("_id")));
            out_data.put(appContext.getResources().getString(R.string.color_color_id),
                    in_cursor.getString(in_cursor.getColumnIndex(appContext.getResources().getString(R.string.color_color_id))));
        }

        if (in_cursor != null)
            in_cursor.close();

        return out_data;
    }

    /**
     * Rebuilds the parked list from scratch. Every appointment in the list state, whatever its
     * date, becomes an AppointmentButton holding its id, resource id and duration. Rows whose
     * customer cannot be read are skipped, and the label follows the settings snapshot. It always
     * returns true.
     */
    private boolean refreshAppointmentList(Activity context) {
        final LinearLayout container = (LinearLayout) context.findViewById(R.id.appointment_list);

        // Old buttons are removed first, so a rebuild never leaves duplicates and also drops the
        // yellow highlight of a previously picked button.
        container.removeAllViews();

        String table = context.getString(R.string.appointments_table_name);

        String[] columns = new String[] {
                "_id",
                context.getString(R.string.appointment_hour_of_day),
                context.getString(R.string.appointment_minute),
                context.getString(R.string.appointment_end_hour),
                context.getString(R.string.appointment_end_minute),
                context.getString(R.string.appointment_duration_minutes),
                context.getString(R.string.appointment_servant_id),
                context.getString(R.string.appointment_user_id),
                context.getString(R.string.appointment_state),
                context.getString(R.string.apptNoteCol),
        };

        String[] wh_args = new String[] {
                "" + context.getResources().getInteger(R.integer.appointment_state_list)
        };

        Cursor cursor = mDatabaseHelper.getReadableDatabase().query(table, columns, "appointment_state = ?", wh_args, null, null, null, null);

        // The resource colour map is read once per rebuild instead of once per row.
        HashMap<Long, Integer> resourceColorMap = ColorResolver.loadColors(context, mDatabaseHelper);

        if (cursor != null && cursor.moveToFirst()) {
            do {
                Context appContext = getApplicationContext();

                int appointmentId = cursor.getInt(cursor.getColumnIndex("_id"));

                // The duration in minutes between start and end is kept on the button. Conflict
                // checks and the end time of a copy made from the details popup use it.
                int minuteDiff = DateFormatter.minutesBetween(
                        cursor.getInt(cursor.getColumnIndex(appContext.getResources().getString(R.string.appointment_hour_of_day))),
                        cursor.getInt(cursor.getColumnIndex(appContext.getResources().getString(R.string.appointment_minute))),
                        cursor.getInt(cursor.getColumnIndex(appContext.getResources().getString(R.string.appointment_end_hour))),
                        cursor.getInt(cursor.getColumnIndex(appContext.getResources().getString(R.string.appointment_end_minute))));

                long customerId = cursor.getLong(cursor.getColumnIndex(appContext.getResources().getString(R.string.appointment_user_id)));
                long resourceId = cursor.getLong(cursor.getColumnIndex(appContext.getResources().getString(R.string.appointment_servant_id)));

                ContentValues customer_values = ItemDetailsReader.readItem(customerId, context, mDatabaseHelper);

                // continue inside a do-while jumps to the loop condition, so moveToNext still runs
                // and the skipped row does not stop the loop.
                if (customer_values == null) {
                    continue;
                }

                AppointmentButton appointment_button =
                        new AppointmentButton(getApplicationContext(), appointmentId, resourceId);

                appointment_button.setDuration(minuteDiff);

                // The map has to hold an entry for every resource id in the list, because the
                // Integer it returns is unboxed to an int here.
                appointment_button.setBackgroundResource(resourceColorMap.get(resourceId));

                appointment_button.setPadding(
                        context.getResources().getDimensionPixelSize(R.dimen.list_button_padding) * 3,
                        1,
                        context.getResources().getDimensionPixelSize(R.dimen.list_button_padding) * 3,
                        1);

                ViewStyler.applyTextAppearance(context, appointment_button, R.style.ListAppointmentButton);

                // The description uses the cursor position, so skipped rows leave gaps in the
                // numbering.
                appointment_button.setContentDescription("cacheApptBtn" + cursor.getPosition());

                appointment_button.setMaxLines(1);
                appointment_button.setSingleLine();
                appointment_button.setGravity(Gravity.CENTER);
                appointment_button.setEllipsize(TextUtils.TruncateAt.END);

                // A click first resets every button in the list to the normal style and then marks
                // the clicked one with yellow text. handleSlotAction looks for that yellow text to
                // pick which parked appointment to move or copy.
                appointment_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        for (int countChild = 0; countChild < container.getChildCount(); countChild++) {
                            ViewStyler.applyTextAppearance(getApplicationContext(), (AppointmentButton) container.getChildAt(countChild), R.style.ListAppointmentButton);
                        }

                        ((AppointmentButton) view).setTextColor(Color.YELLOW);

                        showAppointmentDetails(view, true);
                    }
                });

                // A long click opens the details popup for this button, which also makes it the
                // selected item.
                appointment_button.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        showDetailsPopup(view, m_creator_compat_activity);
                        return true;
                    }
                });

                String text_setting_value;

                // The label depends on the appointment view setting. With showInEventFirst the
                // note is used, and when it is empty the customer's first name, a space and the
                // last name, or only the last name when the first name is empty. With
                // showEventInAppFirst the customer name is used the same way. Any other value
                // shows the resource's first and last name joined with no space.
                int app_butt_text_option = mSettings.getAsInteger(getResources().getString(R.string.preferenceKeyAppView));

                if (app_butt_text_option == getResources().getInteger(R.integer.showInEventFirst)) {
                    text_setting_value = cursor.getString(cursor.getColumnIndex(getResources().getString(R.string.apptNoteCol)));

                    if (text_setting_value.length() == 0) {
                        if (customer_values.getAsString(getResources().getString(R.string.customersFirstNameCol)).length() > 0) {
                            text_setting_value = customer_values.getAsString(getResources().getString(R.string.customersFirstNameCol)) + " ";
                        }

                        text_setting_value = text_setting_value + customer_values.getAsString(getResources().getString(R.string.customersNameCol));
                    }
                } else if (app_butt_text_option == getResources().getInteger(R.integer.showEventInAppFirst)) {
                    String prefix = "";

                    if (customer_values.getAsString(getResources().getString(R.string.customersFirstNameCol)).length() > 0) {
                        prefix = customer_values.getAsString(getResources().getString(R.string.customersFirstNameCol)) + " ";
                    }

                    text_setting_value = prefix + customer_values.getAsString(getResources().getString(R.string.customersNameCol));
                } else {
                    ContentValues resource_values = CustomerLookup.find(getApplicationContext(), resourceId);
                    text_setting_value = resource_values.getAsString(getResources().getString(R.string.servant_first_name)) + resource_values.getAsString(getResources().getString(R.string.servant_last_name));
                }

                // Guards the button text against a null from any of the three branches.
                if (text_setting_value == null) {
                    text_setting_value = "";
                }

                // Labels longer than 20 characters are cut to 18 and get two dots, so they stay at
                // 20. A 25 character name becomes its first 18 characters plus "..".
                if (text_setting_value.length() > 20)
                    text_setting_value = text_setting_value.substring(0, 18) + "..";

                appointment_button.setText(text_setting_value);

                // The button width is 60 percent of the list button width dimension. The height is
                // that dimension unchanged, and the same margin is set on both sides.
                LinearLayout.LayoutParams butt_params = new LinearLayout.LayoutParams(
                        (int) (m_creator_compat_activity.getResources().getDimensionPixelSize(R.dimen.list_appt_button_width) * 0.6f),
                        getResources().getDimensionPixelSize(R.dimen.list_appt_button_height));

                butt_params.leftMargin = getResources().getDimensionPixelSize(R.dimen.list_button_margin);
                butt_params.rightMargin = getResources().getDimensionPixelSize(R.dimen.list_button_margin);

                container.addView(appointment_button, butt_params);
            } while (cursor.moveToNext());
        }

        if (cursor != null)
            cursor.close();

        return true;
    }

    /**
     * Lets the user edit and send the reminder texts of one day. It needs the exact-alarm
     * capability, and without it the alarm settings screen opens and nothing is sent. The default
     * text holds the prefix, the formatted day and the signature setting. The day is set to
     * 00:00:01 so that formatting uses the date only.
     */
    private void sendSmsReminder(SmsRequest request, int year, int monthOfYear, int dayOfMonth) {
        // No reminder sms without exact alarm permission
        if (!ExactAlarmHelper.alarmProgramatically(m_creator_compat_activity)) {
            ExactAlarmHelper.alarmSettings(m_creator_compat_activity);
            return;
        }

        Calendar cd = Calendar.getInstance();
        cd.set(year, monthOfYear, dayOfMonth, 0, 0, 1);

        final String sms_def_text = getString(R.string.sms_text_prefix) + " "
                + DateFormatter.formatDate(m_creator_compat_activity, cd) + " ... \n"
                + SettingsStore.getSettingValue(m_creator_compat_activity, getString(R.string.setting_signature));

        InputDialog.showInputDialog(m_creator_compat_activity,
                getString(R.string.sms_dialog_title) + ":  "
                        + DateFormatter.formatDate(m_creator_compat_activity, cd),
                sms_def_text, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        // The dialog returns the edited text in obj. A missing or non-String obj,
                        // or any button other than yes, ends the callback with nothing sent.
                        if ((msg.obj == null) || !(msg.obj instanceof String))
                            return false;

                        if (msg.arg1 != R.id.InputYesButton) {
                            return false;
                        }

                        String sms_new_text = (String) msg.obj;

                        // Every recipient gets the same edited text, which replaces the
                        // per-recipient texts that buildSms prepared.
                        for (int smsIndex = 0; smsIndex < request.getTexts().size(); smsIndex++) {
                            request.getTexts().set(smsIndex, sms_new_text);
                        }

                        // Firebase Analytics receives a select-content event only after consent.
                        // Any exception while logging is ignored, so a logging failure never stops
                        // the sending below.
                        if (AnalyticsConsent.isGranted(m_creator_compat_activity)) {
                            try {
                                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(m_creator_compat_activity);
                                Bundle bundle = new Bundle();
                                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "SMS-C-hr2-free");
                                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "SMS_c_hr2_free");
                                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "sms_c_cnt");
                                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                            } catch (Exception exEr) {
                            }
                        }

                        // Hand the messages over to the sms library service
                        Intent lv_auto_start_send = new Intent();
                        lv_auto_start_send.setClassName("gmin.app.libsms", "gmin.app.libsms.CsLibSmsSrvc");
                        lv_auto_start_send.putExtra("an", m_creator_compat_activity.getString(R.string.app_name));
                        lv_auto_start_send.putExtra("cn", request.getNames());
                        lv_auto_start_send.putExtra("tn", request.getNumbers());
                        lv_auto_start_send.putExtra("ts", request.getTexts());
                        lv_auto_start_send.setAction("RUN");

                        // Before Android O a plain startService is used. From O on,
                        // ContextCompat.startForegroundService is used to start a service that has
                        // to run in the foreground.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                            m_creator_compat_activity.startService(lv_auto_start_send);
                        } else {
                            ContextCompat.startForegroundService(m_creator_compat_activity, lv_auto_start_send);
                        }

                        return false;
                    }
                }
        );
    }

    /**
     * Sends the contact of the selected appointment's customer through ContactSender. It returns
     * false without sending when the appointment or the customer cannot be read.
     * onRequestPermissionsResult calls it again after the SMS permission result, so
     * g_selectedCacheItem must still hold the same AppointmentButton at that time.
     */
    private boolean sendSmsToCustomer() {
        ContentValues appointmentValues = ItemRepository.loadAppointment(((AppointmentButton) g_selectedCacheItem).getAppointmentId(),
                m_creator_activity, mDatabaseHelper);

        if (appointmentValues == null) {
            return false;
        }

        ContentValues customerDataValues = ItemDetailsReader.readItem(appointmentValues.getAsLong(getString(R.string.appointment_user_id)),
                m_creator_compat_activity, mDatabaseHelper);

        if (customerDataValues == null) {
            return false;
        }

        String customer_phone_no = customerDataValues.getAsString(
                getApplicationContext().getResources().getString(R.string.client_cell_number)
        ).trim();

        // Concatenating with "" turns a missing first part into the text "null". The last name
        // follows, after a space only when this part is not empty.
        String addressee = "" + customerDataValues.getAsString(getString(R.string.customersFirstNameCol));

        if (!addressee.isEmpty())
            addressee = addressee + " ";
        addressee = addressee + customerDataValues.getAsString(getString(R.string.customersNameCol));

        ContactSender.send(m_creator_compat_activity, customer_phone_no, addressee);

        return true;
    }

    /**
     * Runs an entry of the details popup (details ids) or of the appointment menu (appt ids) on
     * the appointment in g_selectedCacheItem. The date from CalendarViews.getSelectedDate is the
     * target day for move and copy. It returns true except when a move finds a conflict.
     */
    public boolean handleDetailsAction(View view) {
        Calendar selectedDate = CalendarViews.getSelectedDate(m_creator_activity);
        final int year = selectedDate.get(Calendar.YEAR);
        final int month = selectedDate.get(Calendar.MONTH);
        final int day = selectedDate.get(Calendar.DAY_OF_MONTH);

        switch (view.getId()) {

            case R.id.details_call:
            case R.id.appt_call: {
                String customer_phone_no = getCustomerPhone(((AppointmentButton) g_selectedCacheItem).getAppointmentId());

                // A number that is missing or shorter than four characters after trimming is
                // treated as no phone, and nothing is dialled.
                if (customer_phone_no == null || customer_phone_no.trim().length() < 4)
                    break;

                PhoneActions.call(this, customer_phone_no);
                break;
            }

            case R.id.details_copy:
            case R.id.details_move: {
                // Move and copy need a slot picked in the time row; the loop looks for the
                // SelectableButton whose selected flag onSlotSelected set.
                AppointmentButton target_appbutton = (AppointmentButton) g_selectedCacheItem;
                ViewGroup appointmentListContainer = (LinearLayout) findViewById(R.id.appointment_list);
                ViewGroup slotContainer = (LinearLayout) findViewById(R.id.timeRow);

                SelectableButton selectedSlot = null;
                boolean foundSelectedSlot = false;

                for (int it = 0; it < slotContainer.getChildCount(); it++) {
                    if (slotContainer.getChildAt(0) instanceof SelectableButton) {
                        selectedSlot = (SelectableButton) slotContainer.getChildAt(it);

                        if (selectedSlot.selected) {
                            foundSelectedSlot = true;
                            break;
                        }
                    }
                }

                if (foundSelectedSlot) {
                    if (view.getId() == R.id.details_move) {
                        // Move the appointment to the selected slot
                        if (AppointmentStore.hasConflict(getApplicationContext(),
                                mDatabaseHelper,
                                year,
                                month,
                                day,
                                selectedSlot.hour,
                                selectedSlot.minute,
                                target_appbutton.getDuration(),
                                target_appbutton.getRowId(),
                                target_appbutton.getAppointmentId(),
                                mSettings)) {
                            // hasConflict receives the new day and start together with the
                            // appointment's duration, row id and own id. A reported conflict ends
                            // the action with false and nothing changed.
                            return false;
                        }

                        // The appointment gets the slot state and the new date and time, and its
                        // button leaves the parked list without a full rebuild.
                        AppointmentStore.updateSlot(getApplicationContext(),
                                mDatabaseHelper,
                                target_appbutton.getAppointmentId(),
                                getResources().getInteger(R.integer.appointment_state_slot),
                                year,
                                month,
                                day,
                                selectedSlot.hour,
                                selectedSlot.minute
                        );

                        appointmentListContainer.removeView(target_appbutton);

                        // The move is logged after the update, with the same code 1 the copy paths
                        // use.
                        AppointmentLogger.log(target_appbutton.getAppointmentId(), 1, m_creator_activity, mDatabaseHelper);
                    } else {
                        // Copy the appointment to the selected slot
                        ContentValues appointmentValues = ItemRepository.loadAppointment(target_appbutton.getAppointmentId(), m_creator_activity, mDatabaseHelper);

                        // The date, start and state of the loaded values are replaced below. Every
                        // other column, such as customer, resource and notes, is copied as is.
                        appointmentValues.remove(getApplicationContext().getResources().getString(R.string.appointment_year));
                        appointmentValues.remove(getApplicationContext().getResources().getString(R.string.appointment_month_of_year));
                        appointmentValues.remove(getApplicationContext().getResources().getString(R.string.appointment_day_of_month));
                        appointmentValues.remove(getApplicationContext().getResources().getString(R.string.appointment_hour_of_day));
                        appointmentValues.remove(getApplicationContext().getResources().getString(R.string.appointment_minute));
                        appointmentValues.remove(getApplicationContext().getResources().getString(R.string.appointment_state));

                        appointmentValues.put(getApplicationContext().getResources().getString(R.string.appointment_year), year);
                        appointmentValues.put(getApplicationContext().getResources().getString(R.string.appointment_month_of_year), month);
                        appointmentValues.put(getApplicationContext().getResources().getString(R.string.appointment_day_of_month), day);
                        appointmentValues.put(getApplicationContext().getResources().getString(R.string.appointment_hour_of_day), selectedSlot.hour);
                        appointmentValues.put(getApplicationContext().getResources().getString(R.string.appointment_minute), selectedSlot.minute);
                        // The end is computed in minutes of the day. A 9:30 slot with a 45 minute
                        // duration gives 615, so the end is 10:15 (615 / 60 = 10, 615 % 60 = 15).
                        // Past midnight the hour is not wrapped, so 23:30 plus 60 gives 24:30.
                        appointmentValues.put(getString(R.string.appointment_end_hour), (selectedSlot.hour * 60 + selectedSlot.minute + target_appbutton.getDuration()) / 60);
                        appointmentValues.put(getString(R.string.appointment_end_minute), (selectedSlot.hour * 60 + selectedSlot.minute + target_appbutton.getDuration()) % 60);
                        appointmentValues.put(getApplicationContext().getResources().getString(R.string.appointment_state),
                                getApplicationContext().getResources().getInteger(R.integer.appointment_state_slot));

                        // insert returns the id of the new row, and that id, not the source
                        // appointment's, is what gets logged.
                        AppointmentLogger.log(
                                AppointmentStore.insert(getApplicationContext(), mDatabaseHelper, appointmentValues),
                                1,
                                m_creator_activity,
                                mDatabaseHelper
                        );
                    }

                    // The redraw uses the stored selection fields, not the year, month and day
                    // read at the top of the method.
                    ListRefresher.refreshView(m_creator_activity,
                            mDatabaseHelper,
                            mSettingsStore,
                            mHandler,
                            mSelectedYear,
                            mSelectedMonth,
                            mSelectedDay,
                            mViewDays
                    );
                    break;
                }

                // Shown when move or copy finds no selected slot.
                Toast toast = Toast.makeText(
                        getApplicationContext(),
                        getResources().getString(R.string.toast_no_slot_selected),
                        Toast.LENGTH_SHORT
                );
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                toast.show();

                break;
            }

            case R.id.details_remove:
                // The remove dialog opens only for an AppointmentButton; removeCallback then
                // deletes the row and drops the button from the list.
                if (g_selectedCacheItem instanceof AppointmentButton) {
                    CheckDialog.showCheckDialog((Button) findViewById(R.id.date_button), "?", "", removeCallback, false);
                }
                break;

            case R.id.details_open:
            case R.id.appt_open: {
                Intent cur_appt_details_intent = new Intent(this, AddAppointmentActivity.class);

                // The edit screen gets the appointment's database id. It returns under the
                // add-appointment request code, so onActivityResult may jump to the date it sends
                // back.
                cur_appt_details_intent.putExtra("appointment_db_id", new Long(((AppointmentButton) g_selectedCacheItem).getAppointmentId()));
                startActivityForResult(cur_appt_details_intent, getResources().getInteger(R.integer.request_code_add_appointment));

                break;
            }

            case R.id.details_email:
            // Opens a mail app with the message template filled for this appointment. It stops
            // without a message when the appointment or customer cannot be read, or when the
            // address is shorter than four characters after trimming.
            case R.id.appt_email: {
                AppointmentButton appointmentButton = (AppointmentButton) g_selectedCacheItem;
                ContentValues appointmentValues = ItemRepository.loadAppointment(appointmentButton.getAppointmentId(), m_creator_activity, mDatabaseHelper);

                if (appointmentValues == null) {
                    break;
                }

                ContentValues customerDataValues = ItemDetailsReader.readItem(appointmentValues.getAsLong(m_creator_activity.getString(R.string.appointment_user_id)), m_creator_activity, mDatabaseHelper);

                if (customerDataValues == null) {
                    break;
                }

                String customer_email_address = customerDataValues.getAsString(m_creator_activity.getString(R.string.client_email)).trim();

                if (customer_email_address.length() < 4) {
                    break;
                }

                String messageTemplate = mSettingsStore.getSetting(m_creator_activity.getString(R.string.setting_message_template));

                ContentValues appointmentValuesPrm = ItemRepository.loadAppointment(appointmentButton.getAppointmentId(), m_creator_activity, mDatabaseHelper);

                // selectedDate is reused here. Its seconds are cleared and its date and time
                // replaced by the appointment's start, so the date placeholder shows the
                // appointment and not the screen's day. Milliseconds are not touched.
                selectedDate.set(Calendar.SECOND, 0);
                selectedDate.set(appointmentValuesPrm.getAsInteger(getString(R.string.appointment_year)).intValue(),
                        appointmentValuesPrm.getAsInteger(getString(R.string.appointment_month_of_year)).intValue(),
                        appointmentValuesPrm.getAsInteger(getString(R.string.appointment_day_of_month)).intValue(),
                        appointmentValuesPrm.getAsInteger(getString(R.string.appointment_hour_of_day)).intValue(),
                        appointmentValuesPrm.getAsInteger(getString(R.string.appointment_minute)).intValue()
                );

                // Fill the template placeholders
                String resolvedMailContents = messageTemplate
                        .replace(getApplicationContext().getString(R.string.tpl_date),
                                DateFormatter.formatFullDate(getApplicationContext(), selectedDate))
                        .replace(getApplicationContext().getString(R.string.tpl_duration),
                                DateFormatter.formatDuration(getApplicationContext(),
                                        appointmentValuesPrm.getAsInteger(m_creator_activity.getString(R.string.appointment_duration_minutes)).intValue()))
                        .replace(m_creator_activity.getString(R.string.tpl_count_first),
                                ItemRepository.getCount(m_creator_activity, mDatabaseHelper, appointmentButton.getAppointmentId(), 0))
                        .replace(m_creator_activity.getString(R.string.tpl_count_second),
                                ItemRepository.getCount(m_creator_activity, mDatabaseHelper, appointmentButton.getAppointmentId(), 1))
                        .replace(m_creator_activity.getString(R.string.tpl_signature),
                                mSettingsStore.getSetting(m_creator_activity.getString(R.string.setting_signature)));

                // ACTION_SEND with the message/rfc822 type and a chooser lets the user pick the
                // mail app. The address goes in as a one-element array, as EXTRA_EMAIL expects.
                Intent openEmail = new Intent(Intent.ACTION_SEND);
                openEmail.putExtra(Intent.EXTRA_EMAIL, new String[] { customer_email_address });
                openEmail.putExtra(Intent.EXTRA_SUBJECT, " ... ? ");
                openEmail.putExtra(Intent.EXTRA_TEXT, resolvedMailContents);
                openEmail.setType("message/rfc822");

                startActivity(Intent.createChooser(openEmail, getResources().getString(R.string.email_chooser_title)));

                break;
            }

            case R.id.details_sms:
            // Fills the same message template as the mail branch, but takes the phone from
            // getCustomerPhone and hands the text to PhoneActions.sendSms.
            case R.id.appt_sms: {
                AppointmentButton appointmentButton = (AppointmentButton) g_selectedCacheItem;
                String customer_phone_no = getCustomerPhone(appointmentButton.getAppointmentId());

                if (customer_phone_no == null || customer_phone_no.trim().length() < 4) {
                    break;
                }

                String messageTemplate = mSettingsStore.getSetting(m_creator_activity.getString(R.string.setting_message_template));

                ContentValues appointmentValues = ItemRepository.loadAppointment(appointmentButton.getAppointmentId(), m_creator_activity, mDatabaseHelper);

                selectedDate.set(Calendar.SECOND, 0);
                selectedDate.set(appointmentValues.getAsInteger(getString(R.string.appointment_year)).intValue(),
                        appointmentValues.getAsInteger(getString(R.string.appointment_month_of_year)).intValue(),
                        appointmentValues.getAsInteger(getString(R.string.appointment_day_of_month)).intValue(),
                        appointmentValues.getAsInteger(getString(R.string.appointment_hour_of_day)).intValue(),
                        appointmentValues.getAsInteger(getString(R.string.appointment_minute)).intValue()
                );

                String sms_text = messageTemplate
                        .replace(getApplicationContext().getString(R.string.tpl_date),
                                DateFormatter.formatFullDate(getApplicationContext(), selectedDate))
                        .replace(getApplicationContext().getString(R.string.tpl_duration),
                                DateFormatter.formatDuration(getApplicationContext(),
                                        appointmentValues.getAsInteger(m_creator_activity.getString(R.string.appointment_duration_minutes)).intValue()))
                        .replace(m_creator_activity.getString(R.string.tpl_count_first),
                                ItemRepository.getCount(m_creator_activity, mDatabaseHelper, appointmentButton.getAppointmentId(), 0))
                        .replace(m_creator_activity.getString(R.string.tpl_count_second),
                                ItemRepository.getCount(m_creator_activity, mDatabaseHelper, appointmentButton.getAppointmentId(), 1))
                        .replace(m_creator_activity.getString(R.string.tpl_signature),
                                mSettingsStore.getSetting(m_creator_activity.getString(R.string.setting_signature)));

                PhoneActions.sendSms(m_creator_activity, customer_phone_no, sms_text);

                break;
            }

            case R.id.appt_put_back: {
                View selectedItem = g_selectedCacheItem;
                if (selectedItem instanceof AppointmentButton) {
                    // Park a copy of the appointment; the original keeps its place
                    ContentValues appointmentValues = ItemRepository.loadAppointment(((AppointmentButton) selectedItem).getAppointmentId(), m_creator_activity, mDatabaseHelper);

                    // Only the state changes to list; date, time and every other column keep their
                    // values in the inserted copy.
                    appointmentValues.remove(getApplicationContext().getResources().getString(R.string.appointment_state));
                    appointmentValues.put(getApplicationContext().getResources().getString(R.string.appointment_state),
                            getApplicationContext().getResources().getInteger(R.integer.appointment_state_list));

                    AppointmentStore.insert(getApplicationContext(), mDatabaseHelper, appointmentValues);

                    // Only the parked list is rebuilt here; the ListRefresher views are not
                    // redrawn.
                    refreshAppointmentList(m_creator_activity);
                }
                break;
            }

            case R.id.appt_delete:
                if (g_selectedCacheItem instanceof AppointmentButton) {
                    CheckDialog.showCheckDialog((Button) findViewById(R.id.date_button), "?", "", deleteCallback, false);
                }
                break;

            // Turns the selected appointment back into a parked one. It is logged with code 2 and
            // gets the list state with -1 for year, month, day, hour and minute. Its button is
            // removed from its parent, which is cast to RelativeLayout, so the button has to sit
            // directly in one.
            case R.id.appt_send_to_list: {
                View selectedItem = g_selectedCacheItem;
                AppointmentButton selectedAppointment = (AppointmentButton) selectedItem;
                ViewGroup parent = (RelativeLayout) selectedItem.getParent();

                if (g_selectedCacheItem instanceof Button) {
                    AppointmentButton cacheButton = (AppointmentButton) g_selectedCacheItem;

                    AppointmentLogger.log(cacheButton.getAppointmentId(), 2, m_creator_activity, mDatabaseHelper);

                    AppointmentStore.updateSlot(getApplicationContext(), mDatabaseHelper, cacheButton.getAppointmentId(),
                            getResources().getInteger(R.integer.appointment_state_list), -1, -1, -1, -1, -1);

                    parent.removeView(cacheButton);

                    // Both the parked list and the ListRefresher views are rebuilt, since the
                    // appointment changed from slot state to list state.
                    refreshAppointmentList(m_creator_activity);

                    ListRefresher.refreshView(m_creator_activity, mDatabaseHelper, mSettingsStore, mHandler, mSelectedYear, mSelectedMonth, mSelectedDay, mViewDays);
                }
                break;
            }

            case R.id.appt_timeline:
            case R.id.appt_timeline_item: {
                // The timeline screen gets the appointment's customer id as the pi extra and is
                // started with the literal request code 19492.
                ContentValues appointmentValues = ItemRepository.loadAppointment(((AppointmentButton) g_selectedCacheItem).getAppointmentId(), m_creator_activity, mDatabaseHelper);

                if (appointmentValues == null) {
                    break;
                }

                Intent timelineIntent = new Intent(m_creator_compat_activity, ActTimeLine.class);
                timelineIntent.putExtra("pi", new Long(appointmentValues.getAsLong(m_creator_activity.getString(R.string.appointment_user_id)).longValue()));
                m_creator_compat_activity.startActivityForResult(timelineIntent, 19492);

                break;
            }

            // Both ids send the customer's contact through sendSmsToCustomer; its boolean result
            // is ignored here.
            case R.id.send_contact:
            case R.id.send_contact_row:
                sendSmsToCustomer();
                break;

            default:
                break;
        }

        return true;
    }

    /**
     * Moves the selected date backward for the date_previous button and forward for any other
     * view. With fewer than 7 shown days it steps one day at a time until the exception row of
     * that weekday marks it as active. With 7 or more it jumps by the whole count, so 14 shown
     * days move two weeks. A result outside 1971 to 2100 is refused and returns false with the
     * selection unchanged.
     */
    public boolean navigateDate(View view) {
        setTitle(getApplicationContext().getResources().getString(R.string.app_name));

        refreshPanels();

        int direction;
        if (view.getId() == R.id.date_previous) {
            direction = -1;
        } else {
            direction = 1;
        }

        // getInstance starts from the current time, and year, month and day are then set one by
        // one; only the date fields are read back.
        Calendar lv_cdt = Calendar.getInstance();
        lv_cdt.set(Calendar.YEAR, mSelectedYear);
        lv_cdt.set(Calendar.MONTH, mSelectedMonth);
        lv_cdt.set(Calendar.DATE, mSelectedDay);

        if (mViewDays < 7) {
            // Step to the next valid day of the week, at most 9 steps
            boolean lv_found_correct_day = false;
            int lv_count = 0;

            while (!lv_found_correct_day) {
                lv_cdt.add(Calendar.DATE, direction);

                final int dow = lv_cdt.get(Calendar.DAY_OF_WEEK);

                ContentValues lv_values = ExceptionLoader.loadException(dow,
                        m_creator_compat_activity, mDatabaseHelper);

                // The exception row for a weekday must hold the tvIsHolKey value, because it is
                // unboxed here. A value of 1 marks a day the loop may stop on.
                final int active_day = lv_values.getAsInteger(getString(R.string.tvIsHolKey)).intValue();

                if (active_day == 1) {
                    lv_found_correct_day = true;
                }

                lv_count++;

                if (lv_count > 8) {
                    lv_found_correct_day = true;
                }
            }
        } else {
            lv_cdt.add(Calendar.DATE, direction * mViewDays);
        }

        // The check runs on the new date before any field is changed, so a refused step leaves the
        // screen where it was.
        if (lv_cdt.get(Calendar.YEAR) < 1971 || lv_cdt.get(Calendar.YEAR) > 2100) {
            return false;
        }

        mSelectedYear = lv_cdt.get(Calendar.YEAR);
        mSelectedMonth = lv_cdt.get(Calendar.MONTH);
        mSelectedDay = lv_cdt.get(Calendar.DATE);

        // The date button is updated here, then the views are redrawn for the new date and day
        // count.
        updateDateButton();

        ListRefresher.refreshView(m_creator_activity, mDatabaseHelper, mSettingsStore, mHandler, mSelectedYear, mSelectedMonth, mSelectedDay, mViewDays);

        return true;
    }

    /**
     * Resets the screen around the views: ScreenRefresher runs, the add button shows and the
     * details panel is hidden if it exists. onCreate, onStart and the Back key repeat the same
     * three steps inline.
     */
    void refreshPanels() {
        new ScreenRefresher().refresh(m_creator_compat_activity);

        findViewById(R.id.add_appointment).setVisibility(View.VISIBLE);

        if (mDetailsPanel != null) {
            mDetailsPanel.hide();
        }
    }

    /**
     * Runs an entry of the slot popup or the new-appointment menu on the slot in
     * g_selectedCacheItem, which has to be a SelectableButton with hour and minute set. The target
     * day comes from CalendarViews.getSelectedDate. It always returns true.
     */
    public boolean handleSlotAction(View view) {
        Calendar selectedDate = CalendarViews.getSelectedDate(m_creator_activity);
        final int year = selectedDate.get(Calendar.YEAR);
        final int month = selectedDate.get(Calendar.MONTH);
        final int day = selectedDate.get(Calendar.DAY_OF_MONTH);

        SelectableButton selected_time_button = (SelectableButton) g_selectedCacheItem;

        switch (view.getId()) {

            // new_copy_here and slot_copy_here both make a copy; only slot_move_here moves the
            // original.
            case R.id.new_copy_here:
            case R.id.slot_copy_here:
            case R.id.slot_move_here: {
                ViewGroup appointmentListContainer = (LinearLayout) findViewById(R.id.appointment_list);

                if (appointmentListContainer.getChildCount() == 0)
                    break;

                // The highlighted appointment, else the first one
                int z;
                for (z = 0; z < appointmentListContainer.getChildCount(); z++) {
                    // Yellow text is set only by the click listener in refreshAppointmentList, and
                    // each rebuild resets the style, so after a rebuild the first button is used.
                    if (((AppointmentButton) appointmentListContainer.getChildAt(z)).getTextColors().getDefaultColor() == Color.YELLOW) {
                        break;
                    }
                }
                if (z >= appointmentListContainer.getChildCount()) {
                    z = 0;
                }

                AppointmentButton target_appbutton = (AppointmentButton) appointmentListContainer.getChildAt(z);

                // On a conflict the action is dropped without a message.
                if (AppointmentStore.hasConflict(getApplicationContext(),
                        mDatabaseHelper,
                        year,
                        month,
                        day,
                        selected_time_button.hour,
                        selected_time_button.minute,
                        target_appbutton.getDuration(),
                        target_appbutton.getRowId(),
                        target_appbutton.getAppointmentId(),
                        mSettings
                )) {
                    break;
                }

                if (view.getId() == R.id.slot_move_here) {
                    AppointmentStore.updateSlot(getApplicationContext(),
                            mDatabaseHelper,
                            target_appbutton.getAppointmentId(),
                            getResources().getInteger(R.integer.appointment_state_slot),
                            year,
                            month,
                            day,
                            selected_time_button.hour,
                            selected_time_button.minute
                    );

                    // The same index z found above removes the moved button from the parked list.
                    appointmentListContainer.removeViewAt(z);
                    AppointmentLogger.log(target_appbutton.getAppointmentId(), 1, m_creator_activity, mDatabaseHelper);
                } else {
                    ContentValues appointmentValues = ItemRepository.loadAppointment(target_appbutton.getAppointmentId(), m_creator_activity, mDatabaseHelper);

                    // The duration is taken again from the stored start and end, not from the
                    // button.
                    int appointmentDuration = DateFormatter.minutesBetween(appointmentValues.getAsInteger(getString(R.string.appointment_hour_of_day)),
                            appointmentValues.getAsInteger(getString(R.string.appointment_minute)),
                            appointmentValues.getAsInteger(getString(R.string.appointment_end_hour)),
                            appointmentValues.getAsInteger(getString(R.string.appointment_end_minute))
                    );

                    // End time of the copy at the new start
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(Calendar.SECOND, 0);
                    // The calendar gets the appointment's own date and the new start, and then the
                    // duration is added. Only hour and minute are read back, so the end wraps past
                    // midnight. For example, a start of 9:30 with 45 minutes gives 10:15, and a
                    // start of 23:30 with 60 minutes gives 0:30.
                    calendar.set(appointmentValues.getAsInteger(getString(R.string.appointment_year)).intValue(),
                            appointmentValues.getAsInteger(getString(R.string.appointment_month_of_year)).intValue(),
                            appointmentValues.getAsInteger(getString(R.string.appointment_day_of_month)).intValue(),
                            selected_time_button.hour,
                            selected_time_button.minute
                    );
                    calendar.add(Calendar.MINUTE, appointmentDuration);

                    appointmentValues.remove(getApplicationContext().getResources().getString(R.string.appointment_year));
                    appointmentValues.remove(getApplicationContext().getResources().getString(R.string.appointment_month_of_year));
                    appointmentValues.remove(getApplicationContext().getResources().getString(R.string.appointment_day_of_month));
                    appointmentValues.remove(getApplicationContext().getResources().getString(R.string.appointment_hour_of_day));
                    appointmentValues.remove(getApplicationContext().getResources().getString(R.string.appointment_minute));
                    appointmentValues.remove(getApplicationContext().getResources().getString(R.string.appointment_state));

                    // The new row keeps every other column of the source and gets the target day,
                    // the slot start, the computed end and the slot state.
                    appointmentValues.put(getApplicationContext().getResources().getString(R.string.appointment_year), year);
                    appointmentValues.put(getApplicationContext().getResources().getString(R.string.appointment_month_of_year), month);
                    appointmentValues.put(getApplicationContext().getResources().getString(R.string.appointment_day_of_month), day);
                    appointmentValues.put(getApplicationContext().getResources().getString(R.string.appointment_hour_of_day), selected_time_button.hour);
                    appointmentValues.put(getApplicationContext().getResources().getString(R.string.appointment_minute), selected_time_button.minute);

                    appointmentValues.put(getString(R.string.appointment_end_hour), calendar.get(Calendar.HOUR_OF_DAY));
                    appointmentValues.put(getString(R.string.appointment_end_minute), calendar.get(Calendar.MINUTE));

                    appointmentValues.put(getApplicationContext().getResources().getString(R.string.appointment_state),
                            getApplicationContext().getResources().getInteger(R.integer.appointment_state_slot));

                    AppointmentLogger.log(
                            AppointmentStore.insert(getApplicationContext(), mDatabaseHelper, appointmentValues),
                            1,
                            m_creator_activity,
                            mDatabaseHelper
                    );
                }

                ListRefresher.refreshView(m_creator_activity,
                        mDatabaseHelper,
                        mSettingsStore,
                        mHandler,
                        mSelectedYear,
                        mSelectedMonth,
                        mSelectedDay,
                        mViewDays
                );

                break;
            }

            // Opens the add screen prefilled with the day and the slot start; its result comes
            // back under the add-appointment request code.
            case R.id.slot_new_appointment: {
                Intent newAppointmentIntent = new Intent(this, AddAppointmentActivity.class);

                newAppointmentIntent.putExtra("year", year);
                newAppointmentIntent.putExtra("month", month);
                newAppointmentIntent.putExtra("day", day);
                newAppointmentIntent.putExtra("hour", selected_time_button.hour);
                newAppointmentIntent.putExtra("minute", selected_time_button.minute);

                startActivityForResult(newAppointmentIntent, getResources().getInteger(R.integer.request_code_add_appointment));

                break;
            }

            // Every appointment starting at this slot on this day is deleted, and deleteSlotInDB
            // reschedules alarms before the redraw.
            case R.id.slot_delete:
                deleteSlotInDB(year, month, day, selected_time_button.hour, selected_time_button.minute);

                ListRefresher.refreshView(m_creator_activity,
                        mDatabaseHelper,
                        mSettingsStore,
                        mHandler,
                        mSelectedYear,
                        mSelectedMonth,
                        mSelectedDay,
                        mViewDays
                );

                break;

            default:
                break;
        }

        return true;
    }

    /**
     * Makes the tapped slot the only selected one. Each button in the time row is reset to the
     * normal background, caption colour, normal type and full scale with selected false, and then
     * the tapped button gets the selected look and flag. Move and copy from the details popup and
     * showNewAppointmentMenu look for that flag.
     */
    public boolean onSlotSelected(View view) {
        ViewGroup linearLayoutButtons = (LinearLayout) findViewById(R.id.timeRow);

        for (int it = 0; it < linearLayoutButtons.getChildCount(); it++) {
            if (linearLayoutButtons.getChildAt(0) instanceof Button) {
                SelectableButton quickButton = (SelectableButton) linearLayoutButtons.getChildAt(it);

                quickButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                quickButton.setBackgroundResource(R.drawable.slot_button_bg);
                quickButton.setTextColor(ViewStyler.resolveColor(m_creator_compat_activity, R.attr.colorRoleCaption));
                quickButton.selected = false;
                quickButton.setTypeface(null, Typeface.NORMAL);
                quickButton.setTextScaleX(1.0f);
                quickButton.invalidate();
            }
        }

        SelectableButton currentButton = (SelectableButton) view;
        currentButton.setBackgroundResource(R.drawable.slot_button_bg_selected);
        currentButton.setTextColor(ViewStyler.resolveColor(m_creator_compat_activity, R.attr.colorRoleCaptionSelected));
        currentButton.selected = true;
        currentButton.setTypeface(null, Typeface.BOLD);
        currentButton.setTextScaleX(0.942f);
        currentButton.invalidate();

        // Picking a slot also closes the details panel and shows the add button again.
        refreshPanels();

        return true;
    }

    /**
     * Applies the result of every screen started from here. The overlay that Back shows is hidden
     * first on every result, and any exception from that is ignored. The settings branch runs
     * whatever the result code, while all later branches need RESULT_OK. Most branches only change
     * the selection and scroll the strip, leaving the redraw to onResume, which runs after a
     * result is delivered.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        try {
            findViewById(R.id.overlay).setVisibility(View.GONE);
        } catch (Exception ex) {
        }

        if (requestCode == getResources().getInteger(R.integer.request_code_settings)) {
            // The banner is hidden when shouldShowAds returns true, which matches onCreate hiding
            // it in the same case.
            if (AdPolicy.shouldShowAds(m_creator_compat_activity)) {
                findViewById(R.id.banner_container).setVisibility(View.GONE);
            }

            // Theme changed in the settings: restart
            if (!isFinishing() && startingThemeId != ViewStyler.getThemeId(m_creator_compat_activity)) {
                // startingThemeId holds the theme applied in onCreate. Any other current theme
                // means the views carry old styling, so the activity is recreated with a fade.
                m_creator_compat_activity.finish();

                m_creator_compat_activity.startActivity(new Intent(m_creator_compat_activity, m_creator_compat_activity.getClass()));
                m_creator_compat_activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        }

        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        // The edit screen returns y, m and d. All three must be zero or more before the selection
        // changes and the calendar strip scrolls back to its start.
        if (requestCode == getResources().getInteger(R.integer.request_code_add_appointment)) {
            if ((data != null) && (data.getIntExtra("y", -1) > -1) && (data.getIntExtra("m", -1) > -1) && (data.getIntExtra("d", -1) > -1)) {
                mSelectedYear = data.getIntExtra("y", -1);
                mSelectedMonth = data.getIntExtra("m", -1);
                mSelectedDay = data.getIntExtra("d", -1);

                ((HorizontalScrollView) findViewById(R.id.calendar_scroll)).scrollTo(0, 0);
            }
        } else if (requestCode == getResources().getInteger(R.integer.request_code_date)) {
            // The date screen returns upper-case Y, M and D, and only a year above 0 is taken.
            if ((data != null) && (data.getIntExtra("Y", -1) > 0)) {
                mSelectedYear = data.getIntExtra("Y", -1);
                mSelectedMonth = data.getIntExtra("M", -1);
                mSelectedDay = data.getIntExtra("D", -1);

                ((HorizontalScrollView) findViewById(R.id.calendar_scroll)).scrollTo(0, 0);
            }
        } else if (requestCode == getResources().getInteger(R.integer.request_code_client_search) || requestCode == getResources().getInteger(R.integer.request_code_search) || requestCode == getResources().getInteger(R.integer.request_code_resource_search)) {
            // Client, resource and search results share this branch. So does the date button's
            // picker, which is started with the client search code and returns lower-case y, m and
            // d. The strip below scrolls to its start even when no date came back.
            if ((data != null) && (data.getIntExtra("y", -1) > 0)) {
                mSelectedYear = data.getIntExtra("y", -1);
                mSelectedMonth = data.getIntExtra("m", -1);
                mSelectedDay = data.getIntExtra("d", -1);
            }

            ((HorizontalScrollView) findViewById(R.id.calendar_scroll)).scrollTo(0, 0);

            mSearchToTime = "";

            // to_time is kept only when present and non-empty; otherwise mSearchToTime stays
            // empty.
            if ((data != null) && (data.hasExtra("to_time")) && (!data.getExtras().getString("to_time").equals(""))) {
                mSearchToTime = data.getExtras().getString("to_time");
            }
        } else if (((requestCode == m_request_for_move) || (requestCode == m_request_for_copy)) && (data != null)) {
            // The picker returns the target day in y, m and d and the source day in fy, fm and fd.
            // Any -1, or a missing database helper, leaves the data untouched.
            int sel_y = data.getIntExtra("y", -1);
            int sel_m = data.getIntExtra("m", -1);
            int sel_d = data.getIntExtra("d", -1);

            int lv_frmY = data.getIntExtra("fy", -1);
            int lv_frmM = data.getIntExtra("fm", -1);
            int lv_frmD = data.getIntExtra("fd", -1);

            if (sel_y != -1 && sel_m != -1 && sel_d != -1 && lv_frmY != -1 && lv_frmM != -1 && lv_frmD != -1 && mDatabaseHelper != null) {
                ((HorizontalScrollView) findViewById(R.id.calendar_scroll)).scrollTo(0, 0);

                // Move calls moveDay and copy calls copyDay, each from the source day to
                // the picked day.
                if (requestCode == m_request_for_move) {
                    ItemRepository.moveDay(getApplicationContext(), mDatabaseHelper,
                            lv_frmY, lv_frmM, lv_frmD, sel_y, sel_m, sel_d);
                } else if (requestCode == m_request_for_copy) {
                    ItemRepository.copyDay(getApplicationContext(), mDatabaseHelper,
                            lv_frmY, lv_frmM, lv_frmD, sel_y, sel_m, sel_d);
                }

                // After the rows are moved or copied, alarms are rescheduled and a change
                // notification is sent. The target day then becomes the selection and is drawn.
                new AlarmScheduler().schedule(getApplicationContext(), mDatabaseHelper);

                new ChangeNotifier().notifyChanged(m_creator_compat_activity, System.currentTimeMillis(), 2);

                mSelectedYear = sel_y;
                mSelectedMonth = sel_m;
                mSelectedDay = sel_d;

                ListRefresher.refreshView(m_creator_activity,
                        mDatabaseHelper,
                        mSettingsStore,
                        mHandler,
                        sel_y,
                        sel_m,
                        sel_d,
                        mViewDays
                );
            }
        }
    }

    /**
     * Applies the theme again to the root view when the configuration changes.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        ViewStyler.applyTheme(m_creator_compat_activity, R.id.main_root);
    }

    /**
     * Order matters here. The theme is set before setContentView so inflated views take it, and
     * requestWindowFeature has to come before setContentView or Android throws. The sync task and
     * the banner are set up only when AdPolicy.shouldShowAds returns false. The date comes from
     * the y, m and d extras or from today, and the shown-day count stays 1 until onStart loads it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ViewStyler.setTheme(m_creator_compat_activity);

        startingThemeId = ViewStyler.getThemeId(getApplicationContext());

        mIntent = getIntent();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        ViewStyler.applyTheme(m_creator_compat_activity, R.id.main_root);

        if (!AdPolicy.shouldShowAds(m_creator_compat_activity)) {
            mSyncTask = new SyncTask(m_creator_activity, mHandler);
            mSyncTask.execute();

            findViewById(R.id.banner_container).setVisibility(View.VISIBLE);

            new AdBannerLoader().showBanner(m_creator_compat_activity, (LinearLayout) findViewById(R.id.banner_container));
        } else {
            findViewById(R.id.banner_container).setVisibility(View.GONE);
        }

        mSearchToTime = "";
        Calendar cd = Calendar.getInstance();

        // A launch with y, m and d extras selects that day. The same extras later make Back return
        // RESULT_CANCELED to the caller instead of closing normally.
        if (getIntent() != null && getIntent().hasExtra("y")) {
            mSelectedYear = getIntent().getIntExtra("y", -1);
            mSelectedMonth = getIntent().getIntExtra("m", -1);
            mSelectedDay = getIntent().getIntExtra("d", -1);
        }

        // Only the year is tested for -1; when it is set, month and day are taken from the intent
        // as they are.
        if (mSelectedYear == -1) {
            mSelectedYear = cd.get(Calendar.YEAR);
            mSelectedMonth = cd.get(Calendar.MONTH);
            mSelectedDay = cd.get(Calendar.DATE);
        }

        mDatabaseHelper = new DatabaseHelper(getApplicationContext());
        mSettingsStore = new SettingsStore(getApplicationContext());
        mViewDays = 1;
        cd.set(mSelectedYear, mSelectedMonth, mSelectedDay);

        // Settings are read here, before any listener can use them, and again in onStart.
        mSettings = SettingsStore.readSettings(m_creator_activity.getApplicationContext());

        findViewById(R.id.date_previous).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateDate(v);
            }
        });

        findViewById(R.id.date_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateDate(v);
            }
        });

        findViewById(R.id.date_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The date button opens DatePickerAct with the current selection. Its result uses
                // the client search request code and is applied in that branch of
                // onActivityResult.
                Intent datePickerIntent = new Intent(m_creator_activity, DatePickerAct.class);
                datePickerIntent.putExtra("svi", R.id.date_button);
                datePickerIntent.putExtra("y", mSelectedYear);
                datePickerIntent.putExtra("m", mSelectedMonth);
                datePickerIntent.putExtra("d", mSelectedDay);

                CsAppMl21Activity.this.startActivityForResult(datePickerIntent,
                        getResources().getInteger(R.integer.request_code_client_search));
            }
        });

        findViewById(R.id.menu_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ActionMenu().show(m_creator_compat_activity, mainMenuCallback);
            }
        });

        findViewById(R.id.details_header).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new ScreenRefresher().refresh(m_creator_compat_activity);
                findViewById(R.id.add_appointment).setVisibility(View.VISIBLE);

                if (mDetailsPanel != null) {
                    mDetailsPanel.hide();
                }
            }
        });

        // ChannelSetup.createChannels runs on every creation of the screen.
        ChannelSetup.createChannels(m_creator_activity);

        SharedPreferences shP = getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor shE = shP.edit();
        // The alen preference is set to false on every creation, and commit writes it before the
        // alarm audio service starts.
        shE.putBoolean("alen", false);
        shE.commit();

        AlarmAudioService.start(m_creator_compat_activity);

        // The add button opens the add screen with no prefilled date or time.
        findViewById(R.id.add_appointment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(m_creator_compat_activity, AddAppointmentActivity.class);
                startActivityForResult(intent, getResources().getInteger(R.integer.request_code_add_appointment));
            }
        });
    }

    /**
     * Old-style managed dialogs. Id 2 is the time picker in 12-hour mode starting from the last
     * picked time, id 3 is the date picker on the selected day, and any other id gives null.
     */
    @Override
    public Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                return new TimePickerDialog(this, timeSetListener, PickedHour, PickedMinute, false);

            case 3:
                return new DatePickerDialog(this, dateSetListener, mSelectedYear, mSelectedMonth, mSelectedDay);

            default:
                break;
        }

        return null;
    }

    /**
     * Shows the custom action menu instead of the options menu, and returning false keeps Android
     * from displaying its own menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        new ActionMenu().show(m_creator_compat_activity, mainMenuCallback);

        return false;
    }

    /**
     * The retention cleanup runs with the day count from periodDaysNum before the database helper
     * is closed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mDetailsPanel != null) {
            mDetailsPanel.hide();
        }

        if (m_AdView != null) {
            m_AdView.destroy();
        }

        if (mDatabaseHelper != null) {
            AppointmentStore.cleanup(m_creator_activity.getApplicationContext(), mDatabaseHelper, periodDaysNum());

            mDatabaseHelper.close();
        }
    }

    /**
     * The Back key has four outcomes. A visible details panel is hidden and the key consumed. A
     * screen started with y, m and d extras returns RESULT_CANCELED and finishes. A running sync
     * task keeps the screen open. Otherwise the overlay shows, the rating prompt may open, and the
     * activity finishes. Other keys only reach the super call, and the method returns false in
     * every case except the cancelled return.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean lv_execute_key_down_parent = false;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back first closes the details panel
            if (findViewById(R.id.details_panel).getVisibility() == View.VISIBLE) {
                new ScreenRefresher().refresh(m_creator_compat_activity);
                findViewById(R.id.add_appointment).setVisibility(View.VISIBLE);

                if (mDetailsPanel != null) {
                    mDetailsPanel.hide();
                }

                return false;
            }

            if (-1 != getIntent().getIntExtra("y", -1) && -1 != getIntent().getIntExtra("m", -1) && -1 != getIntent().getIntExtra("d", -1)) {
                setResult(RESULT_CANCELED);
                finish();

                return true;
            }

            findViewById(R.id.overlay).setVisibility(View.VISIBLE);
            SharedPreferences shp = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
            // The rating prompt opens only when NotificationGate.isEnabled is true and the ntbcp
            // preference is set.
            if (NotificationGate.isEnabled(m_creator_compat_activity, mDatabaseHelper) && shp.getBoolean("ntbcp", false)) {
                new RatingPrompt().show(m_creator_compat_activity);
            }

            if (!AdPolicy.shouldShowAds(m_creator_compat_activity)) {
                // While the sync task is running, back is swallowed and the activity stays.
                if (mSyncTask != null && mSyncTask.getState() == SyncTask.RUNNING) {
                    return false;
                }
            }

            lv_execute_key_down_parent = true;
        }

        // super.onKeyDown runs for every key that gets here, and finish follows only for Back.
        super.onKeyDown(keyCode, event);

        if (lv_execute_key_down_parent) {
            finish();
        }

        return false;
    }

    /**
     * The ad and sync task are paused and the details panel hidden before the superclass call.
     * WidgetService.update runs each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        if (m_AdView != null)
            m_AdView.pause();

        if (mSyncTask != null) {
            mSyncTask.pause();
        }

        if (mDetailsPanel != null) {
            mDetailsPanel.hide();
        }

        WidgetService.update(m_creator_compat_activity.getApplicationContext());

        super.onPause();
    }

    /**
     * PermissionHandler handles the result first and returns a grant value. For any request other
     * than the SMS one, a grant value of 1 posts a finish 4000 ms later, and any exception from
     * posting is ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int grant = PermissionHandler.handleResult(m_creator_compat_activity, mHandler, requestCode, permissions, grantResults);

        // The SMS permission request with result 0 retries the customer SMS that asked for it.
        if (requestCode == ContactSender.REQUEST_SEND_SMS && grant == 0) {
            sendSmsToCustomer();
            return;
        }

        if (requestCode != ContactSender.REQUEST_SEND_SMS && grant == 1) {
            try {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        CsAppMl21Activity.this.finish();
                    }
                }, 4000L);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * The parked list, the views and the panels are rebuilt each time the screen comes to the
     * front, which also applies changes made by screens that returned a result. A SyncTask is
     * created here with three arguments when AdPolicy.isAdRequired returns false and none exists
     * yet.
     */
    @Override
    protected void onResume() {
        super.onResume();

        refreshAppointmentList(m_creator_activity);

        ListRefresher.refreshView(m_creator_activity, mDatabaseHelper, mSettingsStore, mHandler, mSelectedYear, mSelectedMonth, mSelectedDay, mViewDays);

        refreshPanels();

        if (m_AdView != null)
            m_AdView.resume();

        if (!AdPolicy.isAdRequired(getApplicationContext()) && mSyncTask == null) {
            mSyncTask = new SyncTask(m_creator_compat_activity, mHandler, null);
        }

        if (mSyncTask != null)
            mSyncTask.resume();
    }

    /**
     * Runs before onResume, so the values set here are ready for its redraw. The theme is checked
     * again and the screen recreated when it changed. mSettingsStore.initDatabase gets the
     * start_lang extra or the device language before mSettings is read, and mViewDays is loaded
     * last from that snapshot.
     */
    @Override
    protected void onStart() {
        super.onStart();

        ChangeNotifier.register(getApplicationContext());

        if (!isFinishing() && startingThemeId != ViewStyler.getThemeId(getApplicationContext())) {
            finish();

            startActivity(new Intent(m_creator_compat_activity, m_creator_compat_activity.getClass()));
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }

        ItemDetailsReader.refresh(m_creator_activity, mDatabaseHelper);

        mSettingsStore.initDatabase(mIntent.hasExtra("start_lang") ? mIntent.getStringExtra("start_lang") : Locale.getDefault().getLanguage());

        mSettings = SettingsStore.readSettings(m_creator_activity.getApplicationContext());

        m_creator_activity.setTitle(getApplicationContext().getResources().getString(R.string.main_title));

        // The menu icon follows the theme id: ids below 4 get the light icon and the rest get the
        // dark one.
        if (ViewStyler.getThemeId(m_creator_activity) < 4) {
            ((ImageView) m_creator_activity.findViewById(R.id.menu_button)).setImageResource(R.drawable.menu_icon_light);
        } else {
            ((ImageView) m_creator_activity.findViewById(R.id.menu_button)).setImageResource(R.drawable.menu_icon_dark);
        }

        new ScreenRefresher().refresh(m_creator_compat_activity);
        findViewById(R.id.add_appointment).setVisibility(View.VISIBLE);

        if (mDetailsPanel != null) {
            mDetailsPanel.hide();
        }

        mViewDays = loadViewDays();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Sets the selection only; callers redraw the views themselves.
     */
    void setSelectedDate(int year, int month, int day) {
        mSelectedYear = year;
        mSelectedMonth = month;
        mSelectedDay = day;
    }

    /**
     * Writes the weekday and the date of the selection on the date button; the hour is set to 1
     * before formatting.
     */
    void updateDateButton() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, mSelectedYear);
        c.set(Calendar.MONTH, mSelectedMonth);
        c.set(Calendar.DATE, mSelectedDay);
        c.set(Calendar.HOUR_OF_DAY, 1);
        ((Button) findViewById(R.id.date_button)).setText(DateFormatter.formatWeekday(getApplicationContext(), c) + " - " + DateFormatter.formatDate(getApplicationContext(), c));
    }

    /**
     * Builds the long-press popup of a parked appointment. The view is stored as the selected item
     * first, so every handler below acts on it, and a view that is not an AppointmentButton throws
     * here. If the appointment cannot be loaded the popup is not shown. Open, move, copy and
     * remove are always wired, while mail, call, SMS and contact depend on the customer flags and
     * settings.
     */
    public void showDetailsPopup(View view, Activity act) {
        g_selectedCacheItem = (AppointmentButton) view;

        PopupBuilder popupBuilder = new PopupBuilder();
        popupBuilder.inflate(act, R.layout.details_popup);
        View v = popupBuilder.getContentView();
        final PopupWindow w = popupBuilder.getPopupWindow();

        ContentValues appointmentValues = ItemRepository.loadAppointment(((AppointmentButton) g_selectedCacheItem).getAppointmentId(), act, mDatabaseHelper);

        if (appointmentValues == null) {
            return;
        }

        Calendar calendar1 = Calendar.getInstance();

        calendar1.set(appointmentValues.getAsInteger(act.getString(R.string.appointment_year)).intValue(),
                appointmentValues.getAsInteger(act.getString(R.string.appointment_month_of_year)).intValue(),
                appointmentValues.getAsInteger(act.getString(R.string.appointment_day_of_month)).intValue(),
                appointmentValues.getAsInteger(act.getString(R.string.appointment_hour_of_day)).intValue(),
                appointmentValues.getAsInteger(act.getString(R.string.appointment_minute)).intValue());

        popupBuilder.setTitle(
                "** " + DateFormatter.formatWeekday(getApplicationContext(), calendar1) +
                        " - " + DateFormatter.formatDate(getApplicationContext(), calendar1) +
                        " - " + DateFormatter.formatClock(getApplicationContext(), calendar1) +
                        " **"
        );

        ((Button) v.findViewById(R.id.details_open)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleDetailsAction(v);
                w.dismiss();
            }
        });

        ((Button) v.findViewById(R.id.details_move)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleDetailsAction(v);
                w.dismiss();
            }
        });

        ((Button) v.findViewById(R.id.details_copy)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleDetailsAction(v);
                w.dismiss();
            }
        });

        // Bit 2: customer has an e-mail address, bit 1: customer has a mobile phone
        int customerFlags = ItemRepository.getFlags("" + appointmentValues.getAsString(getString(R.string.appointment_user_id)), getApplicationContext(), mDatabaseHelper);
        // getFlags above receives the customer id as text, and a missing id becomes the text null.
        if ((customerFlags & 2) != 0) {
            ((Button) v.findViewById(R.id.details_email)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleDetailsAction(v);
                    w.dismiss();
                }
            });
        } else {
            v.findViewById(R.id.details_email_row).setVisibility(View.GONE);
        }

        // Phone actions need the phone setting to be exactly Y after trimming.
        boolean phoneEnabled = SettingsStore
                .getSettingValue(m_creator_compat_activity, m_creator_compat_activity.getString(R.string.setting_phone_enabled))
                .trim().equals("Y");

        // The call and SMS rows are also hidden when the device cannot call or send SMS.
        if (!phoneEnabled || !PhoneActions.canCall(m_creator_compat_activity)) {
            v.findViewById(R.id.details_call_row).setVisibility(View.GONE);
        }

        if (!phoneEnabled || !PhoneActions.canSms(m_creator_compat_activity)) {
            v.findViewById(R.id.details_sms_row).setVisibility(View.GONE);
        }

        // Call and SMS are wired only when the phone setting is on and the customer has a mobile
        // number; otherwise both rows are hidden.
        if (phoneEnabled && (customerFlags & 1) != 0) {
            ((Button) v.findViewById(R.id.details_sms)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleDetailsAction(v);
                    w.dismiss();
                }
            });

            ((Button) v.findViewById(R.id.details_call)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleDetailsAction(v);
                    w.dismiss();
                }
            });
        } else {
            v.findViewById(R.id.details_sms_row).setVisibility(View.GONE);
            v.findViewById(R.id.details_call_row).setVisibility(View.GONE);
        }

        // The contact row shows only when ContactSender is enabled and the customer has a mobile
        // number.
        if (ContactSender.isEnabled(m_creator_compat_activity) && (customerFlags & 1) != 0) {
            v.findViewById(R.id.send_contact_row).setVisibility(View.VISIBLE);

            v.findViewById(R.id.send_contact).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleDetailsAction(v);
                    w.dismiss();
                }
            });
        } else {
            v.findViewById(R.id.send_contact_row).setVisibility(View.GONE);
        }

        ((Button) v.findViewById(R.id.details_remove)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleDetailsAction(v);
                w.dismiss();
            }
        });

        // The popup is anchored to the pressed view and styled by the current theme id.
        popupBuilder.show(m_creator_compat_activity, view, ViewStyler.getThemeId(m_creator_compat_activity));
    }

    public boolean smsQueueMenuPopupListenner(MenuItem item) {
        if (item.getItemId() == R.id.sms_queue_item) {
            View selectedItem = g_selectedCacheItem;
            if (selectedItem instanceof Button) {
                Button button = (Button) selectedItem;
            }
        }
        return true;
    }

    /**
     * Fills the details panel for one appointment and slides it in, returning quietly when the
     * appointment or customer cannot be read. The header takes the resource colour. The when field
     * takes one fixed colour when highlight is true and white otherwise. The extra text shows only
     * when the appointment has an scode and loadExtraText gives non-empty text. A single
     * DetailsPanel is created once and updated afterwards.
     */
    public void showAppointmentDetails(View view, boolean highlight) {
        AppointmentButton appointmentButton = (AppointmentButton) view;
        ContentValues values = ItemRepository.loadAppointment(appointmentButton.getAppointmentId(), m_creator_activity, mDatabaseHelper);

        if (values == null) {
            return;
        }

        ContentValues customerValues = ItemDetailsReader.readItem(values.getAsLong(m_creator_activity.getString(R.string.appointment_user_id)), m_creator_activity, mDatabaseHelper);

        if (customerValues == null) {
            return;
        }

        // The duration text is computed from the stored start and end, not taken from the duration
        // column.
        String durationText = DateFormatter.formatDuration(m_creator_activity,
                DateFormatter.minutesBetween(values.getAsInteger(m_creator_activity.getString(R.string.appointment_hour_of_day)),
                        values.getAsInteger(m_creator_activity.getString(R.string.appointment_minute)),
                        values.getAsInteger(m_creator_activity.getString(R.string.appointment_end_hour)),
                        values.getAsInteger(m_creator_activity.getString(R.string.appointment_end_minute))));

        ((TextView) findViewById(R.id.details_name)).setText(customerValues.getAsString(m_creator_activity.getString(R.string.customersFirstNameCol)) + " "
                + customerValues.getAsString(m_creator_activity.getString(R.string.customersNameCol)) + " / "
                + customerValues.getAsString(m_creator_activity.getString(R.string.client_cell_number)));
        ((TextView) findViewById(R.id.details_field1)).setText(values.getAsString(m_creator_activity.getString(R.string.appointment_notes)));
        ((TextView) findViewById(R.id.details_field2)).setText(values.getAsString(m_creator_activity.getString(R.string.appointment_second_notes)));

        // The colour row is looked up with the id the button returns from getRowId.
        ContentValues itemValues = loadResourceColor(appointmentButton.getRowId());
        int background = ColorResolver.getColorResource(m_creator_activity, itemValues.getAsInteger(getApplicationContext().getResources().getString(R.string.color_color_id)));
        ((LinearLayout) findViewById(R.id.details_header)).setBackgroundResource(background);

        Calendar instance = Calendar.getInstance();
        instance.set(Calendar.SECOND, 0);
        instance.set(values.getAsInteger(getString(R.string.appointment_year)).intValue(),
                values.getAsInteger(getString(R.string.appointment_month_of_year)).intValue(),
                values.getAsInteger(getString(R.string.appointment_day_of_month)).intValue(),
                values.getAsInteger(getString(R.string.appointment_hour_of_day)).intValue(),
                values.getAsInteger(getString(R.string.appointment_minute)).intValue());

        ((TextView) findViewById(R.id.details_when)).setText(DateFormatter.formatWeekday(getApplicationContext(), instance) + "\n"
                + DateFormatter.formatLongDate(getApplicationContext(), instance) + "\n"
                + DateFormatter.formatTime(getApplicationContext(),
                        values.getAsInteger(getString(R.string.appointment_hour_of_day)).intValue(),
                        values.getAsInteger(getString(R.string.appointment_minute)).intValue()));

        if (highlight) {
            ((TextView) findViewById(R.id.details_when)).setTextColor(-983296);
        } else {
            ((TextView) findViewById(R.id.details_when)).setTextColor(Color.WHITE);
        }

        ((TextView) findViewById(R.id.details_duration)).setText(durationText);

        // loadExtraText gets the appointment id and its scode; a null result or one without txt
        // counts as empty text.
        ContentValues extraValues = ItemRepository.loadExtraText(appointmentButton.getAppointmentId(), values.getAsString(m_creator_activity.getString(R.string.appointment_scode)), m_creator_activity, mDatabaseHelper);
        String extraText;
        if (extraValues != null && extraValues.containsKey("txt")) {
            extraText = extraValues.getAsString("txt");
        } else {
            extraText = "";
        }

        if (!values.getAsString(m_creator_activity.getString(R.string.appointment_scode)).isEmpty() && !extraText.isEmpty()) {
            ((TextView) findViewById(R.id.details_extra)).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.details_extra)).setText(extraText);
        } else {
            ((TextView) findViewById(R.id.details_extra)).setVisibility(View.GONE);
        }

        if (mDetailsPanel != null) {
            mDetailsPanel.update(m_creator_compat_activity, mDatabaseHelper, mHandler, null, (TextView) findViewById(R.id.details_text), appointmentButton.getAppointmentId(), false);
        } else {
            mDetailsPanel = new DetailsPanel(m_creator_compat_activity, mDatabaseHelper, mHandler, null, (TextView) findViewById(R.id.details_text), appointmentButton.getAppointmentId(), false);
        }

        showDetailsPanel();
    }

    /**
     * Builds the menu of an appointment. Like showDetailsPopup, it stores the view first and shows
     * nothing when the appointment cannot be loaded. Open, send to list, put back, timeline and
     * delete are always wired. Mail, call, SMS and contact follow the same flag and setting rules,
     * with act used for the setting and device checks.
     */
    public void showAppointmentMenu(View view, Activity act) {
        g_selectedCacheItem = (AppointmentButton) view;

        PopupBuilder popupBuilder = new PopupBuilder();
        popupBuilder.inflate(m_creator_compat_activity, R.layout.appointment_menu);
        View v = popupBuilder.getContentView();

        final PopupWindow w = popupBuilder.getPopupWindow();

        ContentValues appointmentValues = ItemRepository.loadAppointment(((AppointmentButton) g_selectedCacheItem).getAppointmentId(), m_creator_activity, mDatabaseHelper);

        if (appointmentValues == null) {
            return;
        }

        Calendar calendar1 = Calendar.getInstance();

        calendar1.set(appointmentValues.getAsInteger(act.getString(R.string.appointment_year)).intValue(),
                appointmentValues.getAsInteger(act.getString(R.string.appointment_month_of_year)).intValue(),
                appointmentValues.getAsInteger(act.getString(R.string.appointment_day_of_month)).intValue(),
                appointmentValues.getAsInteger(act.getString(R.string.appointment_hour_of_day)).intValue(),
                appointmentValues.getAsInteger(act.getString(R.string.appointment_minute)).intValue()
        );

        popupBuilder.setTitle(DateFormatter.formatWeekday(getApplicationContext(), calendar1)
                + " - " + DateFormatter.formatDate(getApplicationContext(), calendar1)
                + " - " + DateFormatter.formatClock(getApplicationContext(), calendar1)
        );

        ((Button) v.findViewById(R.id.appt_open)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleDetailsAction(v);
                w.dismiss();
            }
        });

        ((Button) v.findViewById(R.id.appt_send_to_list)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleDetailsAction(v);
                w.dismiss();
            }
        });

        ((Button) v.findViewById(R.id.appt_put_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleDetailsAction(v);
                w.dismiss();
            }
        });

        // Here the customer id is read as a Long and turned into text, and a missing value becomes
        // the text null as well.
        int customerFlags = ItemRepository.getFlags("" + appointmentValues.getAsLong(getString(R.string.appointment_user_id)), getApplicationContext(), mDatabaseHelper);

        if ((customerFlags & 2) != 0) {
            ((Button) v.findViewById(R.id.appt_email)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleDetailsAction(v);
                    w.dismiss();
                }
            });
        } else {
            v.findViewById(R.id.appt_email_row).setVisibility(View.GONE);
        }

        boolean phoneEnabled = SettingsStore.getSettingValue(
                act, m_creator_compat_activity.getString(R.string.setting_phone_enabled)
        ).trim().equals("Y");

        if (!phoneEnabled || !PhoneActions.canCall(act)) {
            v.findViewById(R.id.appt_call_row).setVisibility(View.GONE);
        }

        if (!phoneEnabled || !PhoneActions.canSms(act)) {
            v.findViewById(R.id.appt_sms_row).setVisibility(View.GONE);
        }

        if (phoneEnabled && (customerFlags & 1) != 0) {
            ((Button) v.findViewById(R.id.appt_sms)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleDetailsAction(v);
                    w.dismiss();
                }
            });

            ((Button) v.findViewById(R.id.appt_call)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleDetailsAction(v);
                    w.dismiss();
                }
            });
        } else {
            v.findViewById(R.id.appt_sms_row).setVisibility(View.GONE);
            v.findViewById(R.id.appt_call_row).setVisibility(View.GONE);
        }

        if (ContactSender.isEnabled(act) && (customerFlags & 1) != 0) {
            v.findViewById(R.id.send_contact_row).setVisibility(View.VISIBLE);

            v.findViewById(R.id.send_contact).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleDetailsAction(v);
                    w.dismiss();
                }
            });
        } else {
            v.findViewById(R.id.send_contact_row).setVisibility(View.GONE);
        }

        v.findViewById(R.id.appt_timeline).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleDetailsAction(v);
                w.dismiss();
            }
        });

        ((Button) v.findViewById(R.id.appt_delete)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleDetailsAction(v);
                w.dismiss();
            }
        });

        popupBuilder.show(m_creator_compat_activity, view, ViewStyler.getThemeId(m_creator_compat_activity));
    }

    /**
     * Builds the menu for a whole day. The title starts with a two-letter weekday from the
     * locale's short name, so Mon gives Mo, followed by the day of month, short month and year.
     * All five entries are wired first, and when the database helper is missing the method returns
     * before the popup is shown.
     */
    public void showDayMenu(int year, int month, int day, View view, Activity act) {
        PopupBuilder popupBuilder = new PopupBuilder();
        popupBuilder.inflate(m_creator_compat_activity, R.layout.day_menu);

        View v = popupBuilder.getContentView();

        final PopupWindow w = popupBuilder.getPopupWindow();

        Calendar ddc = Calendar.getInstance();
        ddc.set(year, month, day, 0, 0, 1);

        Locale def_loc = Locale.getDefault();

        // Two-letter day name, first letter upper case
        String day_name = String.format(def_loc, "%ta", ddc, ddc).substring(0, 1).toUpperCase();

        // Each String.format here gets more Calendar arguments than its pattern uses, and the
        // extra ones are ignored.
        if (String.format(Locale.getDefault(), "%ta", ddc, ddc).length() > 1) {
            day_name = day_name
                    + String.format(Locale.getDefault(), "%ta", ddc, ddc)
                    .substring(1, 2).toLowerCase();
        }

        popupBuilder.setTitle(
                day_name + "   " + String.format(Locale.getDefault(), "%te %tb %tY", ddc, ddc, ddc)
        );

        v.findViewById(R.id.day_move).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleDayMenuAction(v.getId(), year, month, day);
                w.dismiss();
            }
        });

        v.findViewById(R.id.day_copy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleDayMenuAction(v.getId(), year, month, day);
                w.dismiss();
            }
        });

        v.findViewById(R.id.day_other).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleDayMenuAction(v.getId(), year, month, day);
                w.dismiss();
            }
        });

        v.findViewById(R.id.day_sms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleDayMenuAction(v.getId(), year, month, day);
                w.dismiss();
            }
        });

        v.findViewById(R.id.day_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleDayMenuAction(v.getId(), year, month, day);
                w.dismiss();
            }
        });

        if (mDatabaseHelper == null) {
            return;
        }

        // On a blocked day all five entries are disabled and dimmed to alpha 0.4; otherwise only
        // SMS is disabled when the day has no reminder numbers.
        if (ItemRepository.isBlocked(m_creator_compat_activity, mDatabaseHelper, year, month, day)) {
            v.findViewById(R.id.day_move).setEnabled(false);
            v.findViewById(R.id.day_move).setAlpha(0.4f);

            v.findViewById(R.id.day_copy).setEnabled(false);
            v.findViewById(R.id.day_copy).setAlpha(0.4f);

            v.findViewById(R.id.day_delete).setEnabled(false);
            v.findViewById(R.id.day_delete).setAlpha(0.4f);

            v.findViewById(R.id.day_sms).setEnabled(false);
            v.findViewById(R.id.day_sms).setAlpha(0.4f);

            v.findViewById(R.id.day_other).setEnabled(false);
            v.findViewById(R.id.day_other).setAlpha(0.4f);
        } else if (ItemRepository.buildSms(m_creator_compat_activity, mDatabaseHelper, year, month, day).getNumbers().size() == 0) {
            v.findViewById(R.id.day_sms).setEnabled(false);
            v.findViewById(R.id.day_sms).setAlpha(0.4f);
        }

        popupBuilder.show(m_creator_compat_activity, view, ViewStyler.getThemeId(m_creator_compat_activity));
    }

    /**
     * Builds the menu for the selected slot in the time row, and the last selected child found
     * becomes g_selectedCacheItem. It returns without a popup when the slot text is shorter than
     * four characters, which includes no selected slot, or when the slot is locked. The move and
     * copy entries show only while the parked list holds an AppointmentButton.
     */
    public void showNewAppointmentMenu(View view, Activity act) {
        Calendar cd = CalendarViews.getSelectedDate(m_creator_activity);

        ViewGroup slotContainer = (LinearLayout) findViewById(R.id.timeRow);

        String selectedTime = "";
        for (int i = 0; i < slotContainer.getChildCount(); i++) {
            if (slotContainer.getChildAt(i) instanceof Button && ((SelectableButton) slotContainer.getChildAt(i)).selected) {
                selectedTime = ((Button) slotContainer.getChildAt(i)).getText().toString();
                g_selectedCacheItem = slotContainer.getChildAt(i);
            }
        }

        if (selectedTime.length() < 4) {
            return;
        }

        if (!(g_selectedCacheItem instanceof SelectableButton)) {
            return;
        }

        if (((SelectableButton) g_selectedCacheItem).locked) {
            return;
        }

        boolean noAppointmentInList = true;

        ViewGroup appointmentListCache = (LinearLayout) findViewById(R.id.appointment_list);

        if (appointmentListCache.getChildCount() != 0) {
            for (int m = 0; m < appointmentListCache.getChildCount(); m++) {
                if (appointmentListCache.getChildAt(m) instanceof AppointmentButton) {
                    noAppointmentInList = false;
                    break;
                }
            }
        }

        PopupBuilder popupBuilder = new PopupBuilder();
        popupBuilder.inflate(m_creator_compat_activity, R.layout.new_appointment_menu);

        View v = popupBuilder.getContentView();

        final PopupWindow w = popupBuilder.getPopupWindow();

        popupBuilder.setTitle(DateFormatter.formatWeekday(getApplicationContext(), cd) + " - " + DateFormatter.formatDate(getApplicationContext(), cd) + " - " + selectedTime);

        v.findViewById(R.id.slot_new_appointment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleSlotAction(v);
                w.dismiss();
            }
        });

        if (noAppointmentInList) {
            v.findViewById(R.id.slot_list_row).setVisibility(View.GONE);
            v.findViewById(R.id.new_list_row).setVisibility(View.GONE);
        } else {
            v.findViewById(R.id.slot_move_here).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleSlotAction(v);
                    w.dismiss();
                }
            });

            v.findViewById(R.id.new_copy_here).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleSlotAction(v);
                    w.dismiss();
                }
            });
        }

        popupBuilder.show(m_creator_compat_activity, view, ViewStyler.getThemeId(m_creator_compat_activity));
    }

    /**
     * Builds the tap popup of a slot. The view is stored as the selected item before the lock
     * check, so even a locked or non-selectable view replaces the previous selection although no
     * popup opens. Without parked appointments the list row, copy and delete entries are hidden,
     * and the slot_hidden entry is always hidden.
     */
    public void showSlotPopup(View view, Activity act) {
        TextView selected = (Button) view;

        g_selectedCacheItem = selected;

        if (!(selected instanceof SelectableButton) || ((SelectableButton) selected).locked) {
            return;
        }

        boolean noAppointmentInList = true;

        ViewGroup appointmentListCache = (LinearLayout) findViewById(R.id.appointment_list);

        if (appointmentListCache.getChildCount() != 0) {
            for (int m = 0; m < appointmentListCache.getChildCount(); m++) {
                if (appointmentListCache.getChildAt(m) instanceof AppointmentButton) {
                    noAppointmentInList = false;
                    break;
                }
            }
        }

        g_selectedCacheItem = selected;

        Calendar cd = CalendarViews.getSelectedDate(m_creator_activity);

        PopupBuilder popupBuilder = new PopupBuilder();
        popupBuilder.inflate(m_creator_compat_activity, R.layout.slot_popup);

        View v = popupBuilder.getContentView();
        final PopupWindow w = popupBuilder.getPopupWindow();

        popupBuilder.setTitle(DateFormatter.formatWeekday(getApplicationContext(), cd) + " - " + DateFormatter.formatDate(getApplicationContext(), cd) + " - " + selected.getText().toString());

        v.findViewById(R.id.slot_new_appointment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleSlotAction(v);
                w.dismiss();
            }
        });

        if (noAppointmentInList) {
            v.findViewById(R.id.slot_list_row).setVisibility(View.GONE);
            v.findViewById(R.id.slot_copy_here).setVisibility(View.GONE);
            v.findViewById(R.id.slot_delete).setVisibility(View.GONE);
        } else {
            v.findViewById(R.id.slot_move_here).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleSlotAction(v);
                    w.dismiss();
                }
            });

            v.findViewById(R.id.slot_copy_here).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleSlotAction(v);
                    w.dismiss();
                }
            });

            v.findViewById(R.id.slot_delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleSlotAction(v);
                    w.dismiss();
                }
            });
        }

        v.findViewById(R.id.slot_hidden).setVisibility(View.GONE);

        popupBuilder.show(m_creator_compat_activity, view, ViewStyler.getThemeId(m_creator_compat_activity));
    }

    /**
     * Sets the panel's height from the dimension before making it visible, then plays the enter
     * animation on its content.
     */
    final void showDetailsPanel() {
        LinearLayout detailsLayout = (LinearLayout) findViewById(R.id.details_panel);
        ViewGroup.LayoutParams params = detailsLayout.getLayoutParams();

        params.height = getResources().getDimensionPixelSize(R.dimen.details_panel_height);

        detailsLayout.setLayoutParams(params);
        detailsLayout.invalidate();
        findViewById(R.id.details_panel).setVisibility(View.VISIBLE);

        LinearLayout panel = (LinearLayout) m_creator_compat_activity.findViewById(R.id.details_panel_content);
        Animation animation = AnimationUtils.loadAnimation(m_creator_compat_activity, R.anim.details_panel_enter);
        panel.startAnimation(animation);
    }

    /**
     * Every options item counts as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return true;
    }

    public void showAppointmentAdvancedMenuPopup(View view) {
    }

    public void showSmsQueueItemMenuPopup(View view) {
    }
}
