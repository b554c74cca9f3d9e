/*
 * Rebuilds the time column of the week grid, then hands off to CalendarViews to fill the days.
 * refreshView takes the hour span from the opening-hour settings and widens it to cover the hours
 * AppointmentStore reports. It then splits the span into slots of the configured length and adds
 * one SelectableButton per slot. startHour and endHour are static state that each call overwrites
 * and other code reads through the getters, so they always reflect the last refresh. Only the main
 * activity gets slot handlers and a date-button update; totalSlots is passed on as the number of
 * grid rows.
 */
package gmin.app.reservations.hr.free;

import app.settings.AppointmentStore;
import app.settings.DatabaseHelper;
import app.settings.SettingsStore;
import app.settings.ViewStyler;
import app.ui.SelectableButton;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;

import java.util.Locale;

/**
 * Redraws the main screen's week grid: the time row of slot buttons from the opening hours, the
 * date button's label, then CalendarViews.populateWeekView with as many grid rows as the time row has slots. The number of
 * shown days is read by populateWeekView from the settings.
 */
public abstract class ListRefresher {
    /**
     * These are 0 and 24 until the first refreshView; each call overwrites both.
     */
    private static int startHour = 0;
    private static int endHour = 24;

    /** First hour of the grid, from the earliest opening time. */
    public static int startHour() {
        return startHour;
    }

    /** Hour the grid ends at, from the latest closing time (rounded up to a whole hour). */
    public static int endHour() {
        return endHour;
    }

    public static void refreshView(final Activity activity, DatabaseHelper db, SettingsStore settings, Handler handler,
                                   int year, int month, int day, int viewDays) {
        // The earliest time is rounded down to its hour and the latest is rounded up, so opening
        // hours of 08:30 to 19:15 give 8 to 20.
        startHour = hourOf(settings.getSetting(activity.getString(R.string.config_time_earliest)), 0, false);
        endHour = hourOf(settings.getSetting(activity.getString(R.string.config_time_latest)), 24, true);
        // Widened to the shown appointments (at least the 7 days ReportWriter.writeTimeRuler widens
        // its ruler by), so the grid and the grid report place one outside the opening hours at its time.
        int[] range = AppointmentStore.getHourRange(activity, db, year, month, day, Math.max(viewDays, 7));
        // A range[0] of -1 means no appointment start was found. Appointments can only widen the
        // span, never narrow it.
        if (range[0] != -1 && range[0] < startHour) startHour = range[0];
        if (range[1] > endHour) endHour = range[1];
        int slotMin = 30;
        // An unreadable setting keeps 30 minutes, and a value of zero or less is also replaced by
        // 30 below, which keeps the division in the slot count defined.
        try {
            slotMin = Integer.parseInt(settings.getSetting(activity.getString(R.string.minutesPerSlotList)));
        } catch (Exception e) {}
        if (slotMin <= 0) slotMin = 30;
        // Integer division drops a trailing partial slot: 8 to 20 is 720 minutes, giving 16 slots
        // at 45 minutes but 14 at 50 (720/50 = 14.4). Math.max gives 0 when endHour lies below
        // startHour.
        int totalSlots = Math.max(0, (endHour - startHour) * 60 / slotMin);

        SharedPreferences sharedPref = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        float scale = sharedPref.getFloat(activity.getString(R.string.preferneceKeyScale), 1);
        // A larger saved scale makes every slot row shorter; with no saved scale the factor is 1
        // and the base dimension is used as it is.
        int slotHeight = (int) (activity.getResources().getDimensionPixelSize(R.dimen.baseApptContentHeight) / scale);

        LinearLayout timeRow = (LinearLayout) activity.findViewById(R.id.timeRow);
        timeRow.removeAllViews();
        for (int slot = 0; slot < totalSlots; slot++) {
            // These are the minutes from midnight for this slot: start hour 8, slot 3 and
            // 45-minute slots give 615, shown as 10:15.
            int minutes = startHour * 60 + slot * slotMin;
            SelectableButton button = new SelectableButton(activity, minutes / 60, minutes % 60);
            button.setText(String.format(Locale.getDefault(), "%d:%02d", button.hour, button.minute));
            button.setBackgroundResource(R.drawable.slot_button_bg);
            button.setTextColor(ViewStyler.resolveColor(activity, R.attr.colorRoleCaption));
            button.setPadding(0, 0, 0, 0);
            button.setMinHeight(0);
            button.setMinimumHeight(0);
            button.setContentDescription("timeSlotBtn" + slot);
            // Only the main screen takes slot taps and long presses; any other host gets buttons
            // without listeners.
            if (activity instanceof CsAppMl21Activity) {
                final CsAppMl21Activity main = (CsAppMl21Activity) activity;
                button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        main.onSlotSelected(v);
                    }
                });
                button.setOnLongClickListener(new View.OnLongClickListener() {
                    public boolean onLongClick(View v) {
                        main.showSlotPopup(v, main);
                        return true;
                    }
                });
            }
            timeRow.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, slotHeight));
        }

        if (activity instanceof CsAppMl21Activity) {
            ((CsAppMl21Activity) activity).updateDateButton();
        }
        // Called last, once startHour and endHour are final, with one grid row per time button.
        CalendarViews.populateWeekView(activity, db, settings, handler, year, month, day, totalSlots);
    }

    /** "10:00" gives 10; with roundUp "19:30" gives 20. A missing or unreadable value gives fallback. */
    private static int hourOf(String time, int fallback, boolean roundUp) {
        try {
            String[] parts = time.split(":");
            int hour = Integer.parseInt(parts[0].trim());
            // Any minute part above zero rounds up, so with roundUp "19:01" gives 20 while "19:00"
            // stays 19.
            if (roundUp && parts.length > 1 && Integer.parseInt(parts[1].trim()) > 0) hour++;
            return hour;
        } catch (Exception e) {
            return fallback;
        }
    }
}
