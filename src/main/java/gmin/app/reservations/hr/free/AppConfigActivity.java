/*
 * Lists the settings as text lines and edits them one at a time. load() reads the whole config
 * table, keeps in shown the entries whose row exists and appends three fixed lines for theme,
 * volume and guide, so a list position maps to shown by index and to the fixed lines after it.
 * Each edit is checked against its entry's range, written through SettingsStore and followed by
 * another load(); opening-hour edits also rewrite the week-day opening table. The theme choice is
 * stored in the shared preferences and applied by recreating the screen.
 */
package gmin.app.reservations.hr.free;

import app.settings.DatabaseHelper;
import app.settings.InputDialog;
import app.settings.SettingsStore;
import app.settings.ViewStyler;
import app.settings.VolumePopup;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * The settings screen. Each entry edits one row of the config table through
 * SettingsStore.updateSetting (entries whose row is missing are not shown); the theme is the
 * index ViewStyler reads, the volume entry sets the media volume through VolumePopup, and the
 * guide opens GuideActivity. The main screen compares the theme when this screen returns.
 */
public class AppConfigActivity extends ComponentActivity {
    /** label, setting name, lowest and highest number allowed (both 0 = any text). */
    static final int[][] ENTRIES = {
            {R.string.misc_cfg_view_days, R.string.preferenceKeyDaysList, 1, 31},
            {R.string.misc_cfg_slot, R.string.setting_name_time_slot_minutes, 1, 1440},
            {R.string.misc_cfg_open, R.string.config_time_earliest, 0, 0},
            {R.string.misc_cfg_close, R.string.config_time_latest, 0, 0},
            {R.string.misc_cfg_days, R.string.config_day_active, 0, 0},
            {R.string.misc_cfg_duration, R.string.setting_name_default_duration, 0, 1440},
            {R.string.misc_cfg_reminder_one, R.string.setting_name_default_time, -1, 10},
            {R.string.misc_cfg_reminder_two, R.string.setting_name_default_time_period, -1, 10},
            {R.string.misc_cfg_currency, R.string.config_appointments_currency_symbol, 0, 0},
            {R.string.misc_cfg_export, R.string.config_storage_path, 0, 0},
            {R.string.misc_cfg_template, R.string.setting_message_template, 0, 0},
            {R.string.misc_cfg_signature, R.string.setting_signature, 0, 0},
            {R.string.misc_cfg_sms_reason, R.string.config_appointments_sms_reason, 0, 0},
            {R.string.misc_cfg_retention, R.string.setting_retention_period, 0, 0},
            {R.string.misc_cfg_phone, R.string.setting_phone_enabled, 0, 0},
            {R.string.misc_cfg_caption, R.string.preferenceKeyAppView, 0, 2},
    };
    static final int REQUEST_GUIDE = 4711;

    /**
     * ENTRIES rows that are currently listed, in list order; every load() rebuilds it.
     */
    private final ArrayList<int[]> shown = new ArrayList<>();
    /**
     * Settings as read by the last load(); edit() takes its starting value from here.
     */
    private ContentValues settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewStyler.setTheme(this);
        setContentView(R.layout.misc_list_screen);
        ((TextView) findViewById(R.id.misc_title)).setText(R.string.misc_settings);
        ListView list = findViewById(R.id.misc_list);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // For example, with 14 shown entries, positions 0–13 edit a setting, 14 is the
                // theme, 15 the volume and 16 the guide.
                if (position < shown.size()) {
                    edit(shown.get(position));
                } else if (position == shown.size()) {
                    chooseTheme();
                } else if (position == shown.size() + 1) {
                    chooseVolume(view);
                } else {
                    startActivityForResult(new Intent(AppConfigActivity.this, GuideActivity.class), REQUEST_GUIDE);
                }
            }
        });
        load();
    }

    void load() {
        // The settings are read again on every load, so the list shows what is stored after an
        // edit.
        settings = SettingsStore.readSettings(this);
        shown.clear();
        ArrayList<String> lines = new ArrayList<>();
        for (int[] entry : ENTRIES) {
            String value = settings.getAsString(getString(entry[1]));
            // A setting with no row is left out, and the positions of the entries after it move up
            // by one.
            if (value == null) continue;
            shown.add(entry);
            lines.add(getString(entry[0]) + ":\n" + value);
        }
        int theme = ViewStyler.getThemeId(this);
        String[] themes = getResources().getStringArray(R.array.theme_names);
        // A saved index outside theme_names shows the first name, matching the fallback of
        // ViewStyler.setTheme.
        lines.add(getString(R.string.misc_cfg_theme) + ":\n" + (theme >= 0 && theme < themes.length ? themes[theme] : themes[0]));
        lines.add(getString(R.string.misc_cfg_volume));
        lines.add(getString(R.string.misc_cfg_guide));
        ((ListView) findViewById(R.id.misc_list)).setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, lines));
        // The list always holds the three fixed lines, so the empty placeholder is hidden.
        findViewById(R.id.misc_empty).setVisibility(View.GONE);
    }

    private void edit(final int[] entry) {
        InputDialog.showInputDialog(this, getString(entry[0]), settings.getAsString(getString(entry[1])), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Only the yes button with a String result is accepted; any other message returns
                // false and saves nothing.
                if (msg.arg1 != R.id.InputYesButton || !(msg.obj instanceof String)) return false;
                String value = ((String) msg.obj).trim();
                // Entries whose bounds are both 0 accept any text; the rest must parse as an
                // integer in range. For example, a slot of "90" passes 1–1440, while "0" or "abc"
                // returns false unsaved. Duration has a lower bound of 0 but an upper bound of
                // 1440, so it is still checked.
                if (entry[2] != 0 || entry[3] != 0) {
                    try {
                        int number = Integer.parseInt(value);
                        if (number < entry[2] || number > entry[3]) return false;
                    } catch (NumberFormatException e) {
                        return false;
                    }
                }
                SettingsStore.updateSetting(AppConfigActivity.this, getString(entry[1]), value);
                // Opening hours and open days are also stored in the opening table, so a change to
                // any of these three settings rewrites it.
                if (entry[1] == R.string.config_time_earliest || entry[1] == R.string.config_time_latest || entry[1] == R.string.config_day_active) {
                    updateOpeningTable(AppConfigActivity.this);
                }
                // Reloading shows the edited value and any rows that now exist.
                load();
                return true;
            }
        });
    }

    /**
     * Writes the open days and hours of the settings into the week-day opening table, as
     * SettingsStore.initDatabase seeds it: day n of the list opens Calendar day n % 7 + 1.
     */
    static void updateOpeningTable(Context context) {
        String days = SettingsStore.getSettingValue(context, context.getString(R.string.config_day_active));
        int[] open = clock(SettingsStore.getSettingValue(context, context.getString(R.string.config_time_earliest)));
        int[] close = clock(SettingsStore.getSettingValue(context, context.getString(R.string.config_time_latest)));
        HashSet<Integer> active = new HashSet<>();
        // For example, "1,2,3,4,5" gives Calendar days 2–6 (Monday to Friday) and "0" gives 1
        // (Sunday). Pieces that are not numbers are skipped, and null or empty text leaves every
        // day closed.
        for (String day : (days == null ? "" : days).split(",")) {
            try {
                active.add(Integer.parseInt(day.trim()) % 7 + 1);
            } catch (NumberFormatException e) {
            }
        }
        DatabaseHelper db = new DatabaseHelper(context);
        for (int weekday = 1; weekday <= 7; weekday++) {
            ContentValues values = new ContentValues();
            values.put(context.getString(R.string.active_day), active.contains(weekday) ? 1 : 0);
            // When a time does not parse, its columns are left as stored and only active_day
            // changes.
            if (open != null) {
                values.put(context.getString(R.string.day_starttime), open[0]);
                values.put(context.getString(R.string.day_starttime_minute), open[1]);
            }
            if (close != null) {
                values.put(context.getString(R.string.day_endtime), close[0]);
                values.put(context.getString(R.string.day_endtime_minute), close[1]);
            }
            // Only rows that already exist for a weekday are updated; nothing is inserted.
            db.getWritableDatabase().update(context.getString(R.string.attributesdaysoff_table), values,
                    context.getString(R.string.weekday) + " = ?", new String[] {"" + weekday});
        }
        db.close();
    }

    /** "H:MM" as {hour, minute}, or null. */
    private static int[] clock(String text) {
        try {
            String[] parts = text.trim().split(":");
            // For example, "9:30" gives {9, 30} and "18" gives {18, 0}, while null or non-numeric
            // text lands in the catch and gives null. Values are not range-checked, so "25:70"
            // gives {25, 70}.
            return new int[] {Integer.parseInt(parts[0].trim()), parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 0};
        } catch (Exception e) {
            return null;
        }
    }

    private void chooseTheme() {
        new AlertDialog.Builder(this).setTitle(R.string.misc_cfg_theme)
                .setSingleChoiceItems(R.array.theme_names, ViewStyler.getThemeId(this), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // commit() stores the index before recreate(), so the new onCreate applies
                        // it through ViewStyler.setTheme.
                        getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).edit().putInt(ViewStyler.THEME_KEY, which).commit();
                        dialog.dismiss();
                        recreate();
                    }
                }).show();
    }

    private void chooseVolume(View anchor) {
        final AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The popup starts at the current media volume.
        VolumePopup.showVolumePopup(this, anchor, null, audio.getStreamVolume(AudioManager.STREAM_MUSIC), getString(R.string.misc_volume_setting),
                new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        // msg.arg1 is the new volume; flags 0 change it without showing the system
                        // volume panel.
                        audio.setStreamVolume(AudioManager.STREAM_MUSIC, msg.arg1, 0);
                        return true;
                    }
                });
    }
}
