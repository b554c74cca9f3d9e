/*
 * Builds the Android multi-day calendar screen: a row of date buttons above a row of day columns,
 * with each day split into sub-columns of appointment buttons placed by start time and length.
 * populateWeekView walks the days from an anchor date and calls buildDayAppointments for each day,
 * which reads that day's rows from the appointments table and stacks overlapping rows side by
 * side. Views are assembled on the calling thread, while clearing and filling the rows found in
 * the activity is posted to the UI Handler, so those steps run in the order they were queued.
 * buildWeekEvents reads the same table but returns EventItem positions instead of views.
 * selectDayAt and resetButtonStyles restyle the time column when a day is touched.
 */
package gmin.app.reservations.hr.free;

import app.settings.DatabaseHelper;
import app.settings.EventRecord;
import app.settings.ScreenRefresher;
import app.settings.CustomerLookup;
import app.settings.DateFormatter;
import app.settings.ViewStyler;
import app.settings.EventLookup;
import app.settings.SettingsStore;
import app.settings.ColorResolver;
import app.settings.ExceptionLoader;
import app.settings.ItemDetailsReader;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import gmin.app.reservations.hr.free.shape.DayLinearLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import widgets.DateButton;
import app.event.EventItem;
import app.ui.SelectableButton;

/**
 * Holds only static members and is never instantiated; all shared state is the two static fields.
 */
public abstract class CalendarViews {
    /**
     * Passed to every AppointmentButton at construction. The methods below read their own scale
     * from shared preferences into locals that shadow this field, and nothing here assigns it, so
     * the two values can differ.
     */
    static float scale = 1;

    /**
     * Each call adds one thin divider to the day row and one to the date row in a single posted
     * task, so both rows gain a child in the same UI step. populateWeekView calls it once before
     * the first day and again after each day, so for N days each row holds divider, day, divider,
     * …, divider: N+1 dividers around N days. getSelectedDate relies on this when it treats child
     * 1 as the first day.
     */
    private static void addDividers(final Activity context, final Handler UIhandler, final LinearLayout daysRow, final LinearLayout datesRow){

        // One LayoutParams instance is shared by both dividers, so any later change to it would
        // resize both.
        final LinearLayout.LayoutParams paramsDateGridCol1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        paramsDateGridCol1.height = ViewGroup.LayoutParams.MATCH_PARENT;
        // The width is the grid line dimension, replacing the WRAP_CONTENT passed to the
        // constructor.
        paramsDateGridCol1.width = context.getResources().getDimensionPixelSize(R.dimen.gridLineWidth);
        paramsDateGridCol1.rightMargin = 0;
        paramsDateGridCol1.leftMargin = 0;
        final View dayDivider = new View(context);
        dayDivider.setBackgroundColor(ViewStyler.resolveColor(context, R.attr.unavailableAreaColor1));
        final View dateDivider = new View(context);
        dateDivider.setBackgroundColor(0xFF00 );

        UIhandler .post(new Runnable() {
            public void run() {
                daysRow.addView(dayDivider, paramsDateGridCol1);
                datesRow.addView(dateDivider, paramsDateGridCol1);
            }
        });
    }

    /**
     * Adds horizontal grid lines as thin TextViews to a day sub-column, only while the hour-lines
     * preference is on (default true). Candidate lines sit one slot height apart, and only every
     * slotsPerLine-th one is drawn. hourLinesCount sets how many candidates are checked. The line
     * view is added straight to dayColumnView because both callers pass a sub-column that is not
     * yet attached.
     */
    private static void addHourLines(final Activity context, final Handler UIhandler, SharedPreferences sharedPref, final RelativeLayout dayColView,
                                     final int contentWidth, final int baseStartHour, final int slotMin, final int hourLinesCount, final int absoluteSubColWidth){
        String hourLinesKey = context.getString(R.string.preferenceKeyHourLines);
        int slotsPerLine = 1;
        if (sharedPref.getBoolean(hourLinesKey, true)) {
            // Local scale read from preferences; a larger scale shrinks every derived pixel size.
            float scale = sharedPref.getFloat(context.getString(R.string.preferneceKeyScale), 1);

            // Slot height in pixels. buildDayAppointments and selectDayAt use the same formula, so
            // the lines land on slot boundaries and match touch positions.
            int apptContentHeight = (int) (context.getResources().getDimensionPixelSize(R.dimen.baseApptContentHeight) / scale);
            // a grid line after every group of slots, depending on the slot length
            if (slotMin == 5 || slotMin == 10) {
                slotsPerLine = 6;
            }
            else if (slotMin == 15) {
                slotsPerLine = 4;
            }
            else if (slotMin == 20) {
                slotsPerLine = 3;
            }
            else if (slotMin == 30) {
                slotsPerLine = 2;
            }
            // The starting value is never tested, because index 0 always draws through the first
            // condition and resets the counter.
            int slotsUntilLine = slotsPerLine + 1;
            int hourLineIndex;
            for (hourLineIndex = 0; hourLineIndex<hourLinesCount; hourLineIndex++)
            {
                // The pre-decrement is skipped at index 0 by short-circuit. Trace for 30-minute
                // slots (slotsPerLine 2): index 0 draws and resets to 2; index 1 gives 1, no line;
                // index 2 gives 0, line; index 3 gives 1; index 4 gives 0, line. Lines fall at 0,
                // 2, 4, …
                if (hourLineIndex <= 0 || --slotsUntilLine <= 0) {
                    final RelativeLayout.LayoutParams paramsHourLine = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    paramsHourLine.topMargin = apptContentHeight * hourLineIndex;

                    paramsHourLine.height = context.getResources().getDimensionPixelSize(R.dimen.gridLineWidth);
                    // The empty-day path passes ViewGroup.LayoutParams.MATCH_PARENT, which is
                    // negative, so that line keeps MATCH_PARENT instead of a fixed width.
                    if (contentWidth>0) {
                        // The line spans the button width plus the margin value passed in, e.g.
                        // 100 + 8 = 108 px.
                        paramsHourLine.width = contentWidth + absoluteSubColWidth;
                    }
                    final TextView hourLine = new TextView(context);
                    hourLine.setPadding(0, 0, 0, 0);
                    hourLine.setClickable(false);
                    hourLine.setBackgroundColor(ViewStyler.resolveColor(context, R.attr.unavailableAreaColor1));
                    hourLine.setAlpha(0.75f);

                    dayColView.addView(hourLine, paramsHourLine);
                    slotsUntilLine = slotsPerLine;
                }
            }
        }
    }
    /**
     * Paints the closed parts of one sub-column with plain Views: one block from the grid top down
     * to the opening start, and one from the opening end down to the grid bottom. On a day that is
     * not open, the first block covers the whole column and the second is skipped. These views are
     * added before any appointment button, so buttons added later draw over them.
     */
    static private void addSlotBlocks(final Activity context, final Handler UIhandler, RelativeLayout column, boolean openDay,
            int slotStartHour, int slotStartMinute, int slotEndHour, int slotEndMinute,
            int baseStartHour, int slotLengthMinutes, int baseSlotHeight, int totalSlots,
            int contentWidth, int marginX, int topOverhang, HashMap dayColumns)
    {
        SharedPreferences sharedPref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

        float scale = sharedPref.getFloat(context.getString(R.string.preferneceKeyScale), 1);
        // Block width comes from the date button width, divided by scale like the other sizes.
        int backgroundBlockWidth = (int) (context.getResources().getDimensionPixelSize(R.dimen.dateBtnWidth) / scale);
        int backgroundBlockColor = ViewStyler.resolveColor(context, R.attr.closedAreaColor);

        final RelativeLayout.LayoutParams paramsBlock1 = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final RelativeLayout.LayoutParams paramsBlock2 = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsBlock1.leftMargin = 0;
        paramsBlock1.rightMargin = 0;
        paramsBlock2.width = backgroundBlockWidth;
        paramsBlock1.width = backgroundBlockWidth;

        // Times are handled as minutes since midnight, e.g. 9:15 becomes 555.
        int slotStartTotalMinutes  = slotStartHour * 60 + slotStartMinute;
        int baseStartTotalMinutes = baseStartHour * 60;

        // number of grid slots before the slot start
        int overhangFromSlots= 0;
        int slotCursorMinutes = baseStartTotalMinutes;
        // Counts slot boundaries up to the opening start, rounding up. With a grid start at 8
        // (480), 30-minute slots and opening at 9:15 (555), the cursor goes 510, 540, 570, so
        // overhangFromSlots is 3 and the block ends at the 9:30 boundary.
        while (slotCursorMinutes < slotStartTotalMinutes) {
            slotCursorMinutes += slotLengthMinutes;
            overhangFromSlots++;
        }
        // block from the grid start to the slot start
        paramsBlock1.topMargin = 0;
        paramsBlock1.height = 0;
        if (overhangFromSlots > 0) {
            // 3 slots at 40 px give a 120 px top block, plus a scaled top offset when scale is not
            // 1.
            paramsBlock1.height = overhangFromSlots * baseSlotHeight;
            if (scale != 1) {
                paramsBlock1.height = paramsBlock1.height + (int) (context.getResources().getDimensionPixelSize(R.dimen.topoffset) / scale);
            }
        }

        // otherwise the whole column is blocked
        if (!openDay) {
            // Closed days replace any computed height with the full column height, slot height
            // times totalSlots.
            paramsBlock1.height =  baseSlotHeight * totalSlots;
        }

        final View backgroundBlock = new View(context);
        backgroundBlock.setBackgroundColor(backgroundBlockColor);
        backgroundBlock.setPadding(0, 0, 0, 0);

        column.addView(backgroundBlock, paramsBlock1);

        // block from the slot end to the grid end
        int gridEndTotalMinutes = (baseStartHour+totalSlots) * 60;
        int slotEndTotalMinutes = slotEndHour*60 + slotEndMinute;

        // The bottom block is only built when the day is open and the opening ends before that
        // grid end minute.
        if (openDay && slotEndTotalMinutes < gridEndTotalMinutes) {
            int slotsBeforeEnd = 0;
            // Reuses baseStartTotalMinutes as a cursor; its value is still the grid start here
            // because the first loop stepped a separate variable. Ending at 17:00 (1020) from 480
            // in 30-minute steps gives 18 slots.
            while (baseStartTotalMinutes < slotEndTotalMinutes) {
                baseStartTotalMinutes += slotLengthMinutes;
                slotsBeforeEnd++;
            }

            // 18 slots at 40 px give a top margin of 720 px plus the scaled top offset.
            paramsBlock2.topMargin = slotsBeforeEnd*baseSlotHeight + (int)(context.getResources().getDimensionPixelSize(R.dimen.topoffset)/scale) ;
            paramsBlock2.bottomMargin = 0;

            // shape remaining height on bottom
            int initialLastBlockHeight  = baseSlotHeight*totalSlots;
            // The block fills from its top margin down to the column height and is clamped to 0
            // when the margin reaches past the bottom.
            paramsBlock2.height = initialLastBlockHeight - paramsBlock2.topMargin;
            if (paramsBlock2.height < 0) paramsBlock2.height = 0;
        }

        // Same condition as above, so the view is only made when paramsBlock2 was sized.
        if (openDay && slotEndTotalMinutes < gridEndTotalMinutes) {
            View backgroundBlock2 = new View(context);
            backgroundBlock2.setBackgroundColor(backgroundBlockColor);
            backgroundBlock2.setPadding(0, 0, 0, 0);

            column.addView(backgroundBlock2, paramsBlock2);
        }
    }
    /**
     * Widens the closed-area blocks so they cover the sub-column plus its margin. For each
     * sub-column that holds at least one AppointmentButton, every child that is not an
     * AppointmentButton, TextView or ImageView gets a new width. Hour lines are TextViews and
     * reminder icons are ImageViews, so only the plain block Views change. Columns are read by
     * Integer keys 0 to size−1, which buildDayAppointments keeps gap-free.
     */
    static private void stretchChildWidths(final Activity context, final Handler UIhandler,
                                           long selectedDateMsec, boolean hasMultipleColumns, int targetColumnWidth, int pad, int approxAvgApptLength, final HashMap dayColumns)
    {
        for (int columnIndex = 0; columnIndex < dayColumns.size(); columnIndex++) {
            for (int childIndex = 0; childIndex < ((RelativeLayout)dayColumns.get(columnIndex)).getChildCount(); childIndex++) {
                if (((RelativeLayout)dayColumns.get(columnIndex)).getChildAt(childIndex) instanceof AppointmentButton)
                {
                    for (int siblingIndex = 0; siblingIndex < ((RelativeLayout)dayColumns.get(columnIndex)).getChildCount(); siblingIndex++) {
                        if (!(((RelativeLayout)dayColumns.get(columnIndex)).getChildAt(siblingIndex) instanceof AppointmentButton)
                                && !(((RelativeLayout)dayColumns.get(columnIndex)).getChildAt(siblingIndex) instanceof TextView)
                                && !(((RelativeLayout)dayColumns.get(columnIndex)).getChildAt(siblingIndex) instanceof ImageView))
                        {

                            // With a target of 100 and a pad of 8, inner columns get 108 and the
                            // last column gets 116, since only the last column carries the extra
                            // right margin.
                            if (columnIndex == (dayColumns.size()-1)) {
                                ((RelativeLayout)dayColumns.get(columnIndex)).getChildAt(siblingIndex).getLayoutParams().width =
                                        targetColumnWidth + pad*2;
                            }
                            else {
                                ((RelativeLayout)dayColumns.get(columnIndex)).getChildAt(siblingIndex).getLayoutParams().width = targetColumnWidth+pad;
                            }
                        }
                    }
                    // One AppointmentButton is enough to decide, so the scan of this column stops
                    // after its first match; columns without buttons, like the empty-day column,
                    // are left unchanged.
                    break;
                }
            }
        }

    }
    /**
     * Undoes the highlight that selectDayAt puts on a time button and is called when a touch on a
     * day is released. Each Button child of timeRow is cast to SelectableButton, so timeRow must
     * hold no other kind of Button.
     */
    private static void resetButtonStyles(Activity context){
        final LinearLayout timeRow =  (LinearLayout)(context.findViewById(R.id.timeRow));
        for (int timeIndex=0; timeIndex < timeRow.getChildCount(); timeIndex++) {
            if (timeRow.getChildAt(timeIndex) instanceof Button)
            {
                ((SelectableButton)timeRow.getChildAt(timeIndex)).setBackgroundResource(R.drawable.slot_button_bg);
                ((SelectableButton)timeRow.getChildAt(timeIndex)).setTextColor
                        (ViewStyler.resolveColor(context, R.attr.colorRoleCaption));
                ((SelectableButton)timeRow.getChildAt(timeIndex)).highlighted = false;
                ((SelectableButton)timeRow.getChildAt(timeIndex)).setTypeface(null, Typeface.NORMAL);
                ((SelectableButton)timeRow.getChildAt(timeIndex)).setTextScaleX(1);
            }
        }
    }
    /**
     * Reads the number of days to show from the days-list setting. A value that is not a number
     * throws NumberFormatException to the caller; populateWeekView then accepts only 1 to 31.
     */
    public static int getIntSetting(Activity context, SettingsStore appSettings){
        int dateButtonCount = Integer.parseInt(appSettings.getSetting(context
                .getString(R.string.preferenceKeyDaysList)));
        return dateButtonCount;
    }
    /**
     * Finds the date of the selected day column in the days row. It starts from today at hour 1
     * and copies the date of child 1, the first day after the leading divider, then returns at
     * once on the first selected DayLinearLayout. With nothing selected, the first day's date is
     * returned; with no day columns, today is returned. The month is Calendar's 0-based month, as
     * stored in DayLinearLayout.
     */
    static public Calendar getSelectedDate(Activity context){
         LinearLayout daysRow =  (LinearLayout)(context.findViewById(R.id.daysRow));
        Calendar selectedDate = Calendar.getInstance();
        // Only the hour is fixed; minute, second and millisecond keep the current clock values.
        selectedDate.set(Calendar.HOUR_OF_DAY, 1);

        for (int dateCol=0; dateCol<daysRow.getChildCount(); dateCol++) {
            if (daysRow.getChildAt(dateCol) instanceof DayLinearLayout) {
                if (dateCol == 1 && daysRow.getChildAt(dateCol) instanceof DayLinearLayout) {
                    selectedDate.set(Calendar.YEAR, ((DayLinearLayout) daysRow.getChildAt(dateCol)).year);
                    selectedDate.set(Calendar.MONTH, ((DayLinearLayout)daysRow.getChildAt(dateCol)).month);
                    selectedDate.set(Calendar.DAY_OF_MONTH, ((DayLinearLayout)daysRow.getChildAt(dateCol)).day);
                }
                if (daysRow.getChildAt(dateCol).isSelected()) {
                    selectedDate.set(Calendar.YEAR, ((DayLinearLayout) daysRow.getChildAt(dateCol)).year);
                    selectedDate.set(Calendar.MONTH, ((DayLinearLayout)daysRow.getChildAt(dateCol)).month);
                    selectedDate.set(Calendar.DAY_OF_MONTH, ((DayLinearLayout)daysRow.getChildAt(dateCol)).day);
                    return selectedDate;
                }
            }
        }
        return selectedDate;
    }

    /**
     * Handles a touch on a day column: it refreshes the screen, maps the touch height to a slot
     * index, highlights the time button with that index, unhighlights all the others, then
     * unhighlights every day column and highlights the touched one.
     */
    private static void selectDayAt(final Activity context, DayLinearLayout day, float positionY){
        ScreenRefresher screenRefresher = new ScreenRefresher();
        screenRefresher.refresh(context);

        SharedPreferences sharedPref     = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        float scale = sharedPref.getFloat(context.getString(R.string.preferneceKeyScale), 1);
        final LinearLayout timeRow = (LinearLayout) (context.findViewById(R.id.timeRow));
        int apptContentHeight = (int) (context.getResources().getDimensionPixelSize(R.dimen.baseApptContentHeight) / scale);

        boolean hourLinesOption = sharedPref.getBoolean(context.getString(R.string.preferenceKeyHourLines), true);
        // With hour lines on, half a slot is added before dividing, which rounds the index to the
        // nearest slot instead of down.
        int positionYOffset = 0;
        if (hourLinesOption) {
            positionYOffset +=  apptContentHeight/2;
        }

        positionY += positionYOffset;
        // With a 40 px slot and hour lines on, y = 55 becomes 75 and slot 1, while y = 65 becomes
        // 85 and slot 2. The cast applies to positionY before the integer division.
        int timeSlotIndex = (int) positionY / apptContentHeight;
        for (int timeIndex = 0; timeIndex < timeRow.getChildCount(); timeIndex++) {
            if (timeRow.getChildAt(timeIndex) instanceof SelectableButton) {
                // The slot index is compared with the raw child index of timeRow, so timeRow must
                // hold one child per slot, top to bottom, for the right button to light up.
                if (timeIndex != timeSlotIndex) {
                    ((SelectableButton) timeRow.getChildAt(timeIndex)).setBackgroundResource(R.drawable.slot_button_bg);
                    ((SelectableButton) timeRow.getChildAt(timeIndex)).setTextColor(
                            ViewStyler.resolveColor(context, R.attr.colorRoleCaption));
                    ((SelectableButton) timeRow.getChildAt(timeIndex)).highlighted = false;
                    ((SelectableButton) timeRow.getChildAt(timeIndex)).setTypeface(null, Typeface.NORMAL);
                    ((SelectableButton) timeRow.getChildAt(timeIndex)).setTextScaleX(1);
                }
                else {
                    ((SelectableButton)timeRow.getChildAt(timeIndex)).setBackgroundResource(R.drawable.slot_button_bg_selected);
                    ((SelectableButton)timeRow.getChildAt(timeIndex)).setTextColor(
                            ViewStyler.resolveColor(context, R.attr.colorRoleCaptionSelected));
                    ((SelectableButton)timeRow.getChildAt(timeIndex)).highlighted = true;
                    ((SelectableButton)timeRow.getChildAt(timeIndex)).setTypeface(null, Typeface.BOLD);
                    ((SelectableButton)timeRow.getChildAt(timeIndex)).setTextScaleX(0.942f);
                }
            }
        }
         // All days are cleared first so that exactly one day column is highlighted afterwards.
         LinearLayout dayRow =  (LinearLayout)(context.findViewById(R.id.daysRow));
        for (int dayIndex = 0; dayIndex < dayRow.getChildCount(); dayIndex++) {
            if (dayRow.getChildAt(dayIndex) instanceof DayLinearLayout) {
                ( (DayLinearLayout)  dayRow.getChildAt(dayIndex) ).unhighlight();
            }
        }
        day.highlight();
    }

    /**
     * Fills one day's column with its appointments and returns the number of sub-columns, or 0 for
     * a day with no opening table or no appointments. It reads the weekday's opening hours,
     * queries the day's rows sorted by start, builds a sized AppointmentButton for each row and
     * places it in the first sub-column that is free at its start time. After the last row it
     * posts each sub-column into dayLayout. A day without rows gets one sub-column with lines and
     * closed blocks only. The spacer and container size are posted in both cases. Months are
     * Calendar's 0-based values.
     */
    public static int buildDayAppointments(final Activity context, final DatabaseHelper appDBH, final SettingsStore appSettings,
                                           final Handler UIhandler, HashMap dataBackgroundColors,
                                           HashMap dataLabels, ArrayList holidayTable, final DayLinearLayout dayLayout,
                                           final int currentDayYear, final int currentDayMonth, final int currentDayDay,
                                           final int currentDayWeekday, int reqCalendarView, int totalSlots)
    {
        Cursor cursorAll = null;
        SharedPreferences sharedPref     = context.getSharedPreferences(context.getPackageName(),  Context.MODE_PRIVATE);
        float scale = sharedPref.getFloat(context.getString(R.string.preferneceKeyScale), 1);
        LinearLayout.LayoutParams paramsCol = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,  ViewGroup.LayoutParams.MATCH_PARENT);
        int subColsMax = 0;
        int dayApptCount = 0;
        // append appts of the date
        if (holidayTable == null || holidayTable.size() == 0)
            return 0;
        else {
            boolean openDay = false;
            int openStartHour=0, openStartMinute=0, openEndHour=0, openEndMinute=0;

            for (int holidayIndex = 0; holidayIndex< holidayTable.size(); holidayIndex++)
            {
                ContentValues weekdayRow = (ContentValues) holidayTable.get(holidayIndex);
                // Each table row must hold integer values for the weekday and the opening columns,
                // since getAsInteger results are unboxed. A value of 1 in the flag column marks
                // the day open, and with no matching weekday the day stays closed and fully
                // blocked.
                if (currentDayWeekday == (weekdayRow.getAsInteger(context.getString(R.string.tvWeekCol)))) {
                    openDay = 1 == weekdayRow.getAsInteger(context.getString(R.string.tvIsHolKey));
                    openStartHour = weekdayRow.getAsInteger(context.getString(R.string.tvHolStartHourCol));
                    openStartMinute = weekdayRow.getAsInteger(context.getString(R.string.tvHolStartMinuteCol));
                    openEndHour = weekdayRow.getAsInteger(context.getString(R.string.tvHolEndHourCol));
                    openEndMinute = weekdayRow.getAsInteger(context.getString(R.string.tvHolEndMinuteCol));
                    break;
                }
            }
            // Pixel height of one slot, shared by the buttons, the closed blocks and the column
            // height.
            int apptHeight = (int) (context.getResources().getDimensionPixelSize(R.dimen.baseApptContentHeight)/scale);
            int MarginX = (int) (context.getResources().getDimensionPixelSize(R.dimen.baseLeftContentMargin)/scale);
            // dayColumns maps sub-column index to its RelativeLayout; lastHourInColumnMap maps the
            // same index to the end minute of the last appointment placed there.
            final HashMap dayColumns = new HashMap();
            HashMap lastHourInColumnMap = new HashMap();

            // Posted before any of this day's adds, so the clear runs first on the UI thread.
            UIhandler .post(new Runnable() {
                public void run() {
                    dayLayout.removeAllViews();
                }
            });

            int contentWidth = (int) (context.getResources().getDimensionPixelSize(R.dimen.baseBackgroundApptocTontentWidth)/scale);
            AppointmentButton btn;
            // 30 minutes stays in place when the setting is missing or not numeric, because the
            // exception is ignored. The setting must be positive, since several loops below step
            // by it.
            int slotMin = 30;

            try {
                slotMin = Integer.parseInt(appSettings.getSetting(context
                        .getString(R.string.minutesPerSlotList)));
            } catch(Exception e) {}

            int baseStartHour = ListRefresher.startHour();
            String table = context.getString(R.string.tableKeyAppointments);
            String[] columns = {
                    BaseColumns._ID,
                    context.getString(R.string.apptYearCol),
                    context.getString(R.string.apptMonthCol),
                    context.getString(R.string.apptDayCol),
                    context.getString(R.string.apptHourCol),
                    context.getString(R.string.apptMinuteCol),
                    context.getString(R.string.durationHourCol),
                    context.getString(R.string.durationMinuteCol),
                    context.getString(R.string.apptGuidCol),
                    context.getString(R.string.eventIDCol),
                    context.getString(R.string.apptRequestCol),
                    context.getString(R.string.apptCalendarViewCol),
                    context.getString(R.string.apptNoteCol),
                    context.getString(R.string.apptNameCol),
                    context.getString(R.string.apptExtraNameCol)
            };



            // Only rows whose calendar-view column equals the events value are read.
            String selection = context.getString(R.string.apptCalendarViewCol)+" = ?  AND " +
                    context.getString(R.string.apptYearCol)   +" = ?  AND " +
                    context.getString(R.string.apptMonthCol)   +" = ?  AND " +
                    context.getString(R.string.apptDayCol)     +" = ?";

            // Sorts by start time; rows with the same start put the longer one first, using
            // hours×100+minutes as the key, so 1 h 30 (130) comes before 0 h 45 (45).
            String sortOrder = context.getString(R.string.apptHourCol)+" ASC, "+
                               context.getString(R.string.apptMinuteCol) +" ASC, ("+
                               context.getString(R.string.durationHourCol) +"*100+"+
                               context.getString(R.string.durationMinuteCol) +") DESC";

            // The month argument is the 0-based Calendar month passed in, so stored rows must use
            // the same numbering to match.
            String[] selectionArgs = { ""+   context.getResources().getInteger(R.integer.calendarViewEvents),
                                       ""+(currentDayYear),
                                       ""+currentDayMonth,
                                       ""+currentDayDay };

            SQLiteDatabase db = appDBH.getReadableDatabase();

            cursorAll = db.query(table, columns, selection, selectionArgs, null, null, sortOrder,null);
            // can be null !

            if (cursorAll != null && cursorAll.moveToFirst() ) {

                // Label for the loop, which ends through the break after the last row.
                apptCount:
                do {
                    dayApptCount = dayApptCount + 1;
                    long apptId = cursorAll.getLong(cursorAll.getColumnIndex(BaseColumns._ID));
                    int startHour = cursorAll.getInt(cursorAll.getColumnIndex(context.getString(R.string.apptHourCol)));
                    int startMinute = cursorAll.getInt(cursorAll.getColumnIndex(context.getString(R.string.apptMinuteCol)));
                    // The result is used below as the appointment length in minutes.
                    int apptMinutes = DateFormatter.minutesBetween(startHour, startMinute,
                            cursorAll.getInt(cursorAll.getColumnIndex(context.getString(R.string.durationHourCol))),
                            cursorAll.getInt(cursorAll.getColumnIndex(context.getString(R.string.durationMinuteCol))));

                    long apptEventID = cursorAll.getLong(cursorAll.getColumnIndex(context.getString(R.string.apptRequestCol)));
                    long apptGuid = cursorAll.getLong(cursorAll.getColumnIndex(context.getString(R.string.apptGuidCol)));
                    // These two integer columns decide the reminder dots: a value above −1 adds
                    // the orange or green icon and widens the left padding.
                    int reminderOne = cursorAll.getInt(cursorAll.getColumnIndex(context.getString(R.string.apptNameCol)));
                    int reminderTwo = cursorAll.getInt(cursorAll.getColumnIndex(context.getString(R.string.apptExtraNameCol)));

                    ContentValues apptEvent = ItemDetailsReader.readItem(apptEventID, context, appDBH);

                    // Gets the static scale field, not the local scale read from preferences
                    // above.
                    btn = new AppointmentButton(context, apptId, startHour, startMinute, apptMinutes, apptGuid, CalendarViews.scale);
                    btn.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    ViewStyler.applyTextAppearance(context, btn, R.style.CalendarTextAppearance);

                    btn.setTextColor(Color.WHITE);
                    btn.setContentDescription(context.getString(R.string.addApptBtnDesc));
                    btn.setGravity(Gravity.CENTER);

                    // The click and long-click handlers cast the context to CsAppMl21Activity, so
                    // this method must be called with that activity.
                    btn.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            ((CsAppMl21Activity) context).showAppointmentDetails(view, false);
                        }
                    });

                    btn.setOnLongClickListener(new View.OnLongClickListener()
                    {
                        @Override
                        public boolean onLongClick(View v)
                        {
                            ((CsAppMl21Activity) context).showAppointmentMenu(v, context);
                            return true;
                        }
                    });

                    // dataBackgroundColors must map every appointment guid, boxed as a Long key,
                    // to an Integer drawable id; a missing entry fails on unboxing.
                    int backgroundResId = (int) dataBackgroundColors.get(apptGuid);
                    String labelText = (String) dataLabels.get(apptGuid);

                    String appView = appSettings.getSetting(context.getString(R.string.preferenceKeyAppView));
                    // The view setting picks the label. In note-first mode the note is shown, and
                    // an empty note falls back to first name plus name. In name-first mode the
                    // name is always shown. Any other value keeps the text from dataLabels. An
                    // empty first name is left out with its trailing space.
                    if (Integer.parseInt(appView) == context.getResources().getInteger(R.integer.showInEventFirst))
                    {
                        labelText = cursorAll.getString(cursorAll.getColumnIndex(context.getString(R.string.apptNoteCol)));
                        if (labelText.length() == 0) {
                            labelText = "";
                            if (apptEvent.getAsString(context.getString(R.string.customersFirstNameCol)).length() > 0) {
                                labelText = labelText +
                                        apptEvent.getAsString(context.getString(R.string.customersFirstNameCol)) + " ";
                            }
                            labelText = labelText + apptEvent.getAsString(context.getString(R.string.customersNameCol));
                        }
                    }
                    else
                    if (Integer.parseInt(appView) == context.getResources().getInteger(R.integer.showEventInAppFirst))
                    {
                        labelText = "";
                        if (apptEvent.getAsString(context.getString(R.string.customersFirstNameCol)).length() > 0) {
                            labelText = labelText + apptEvent.getAsString(context.getString(R.string.customersFirstNameCol)) + " ";
                        }
                        labelText = labelText + apptEvent.getAsString(context.getString(R.string.customersNameCol));
                    }

                    // In the default view mode a guid missing from dataLabels leaves null here; it
                    // becomes an empty label.
                    if (labelText == null)
                    {
                        labelText = "";
                    }

                    btn.setBackgroundResource(backgroundResId);
                    // Replaces the description set above with a running counter, dayApptBtn0,
                    // dayApptBtn1 and so on, that populateWeekView resets at the start of each
                    // build.
                    btn.setContentDescription("dayApptBtn" + appointmentCreated++);


                    float appSlotMin = apptMinutes;
                    float subSlotMin = slotMin;
                    // Length in slots: a 45-minute appointment in 30-minute slots gives 1.5.
                    float relation = appSlotMin / subSlotMin;
                    // With a 40 px base slot and scale 1, 1.5 slots give 60 px.
                    int apptContentHeight= (int) (context.getResources().getDimensionPixelSize(R.dimen.baseApptContentHeight)*relation/scale);

                    // The unscaled top offset is taken off, leaving a gap beneath the button
                    // before the next slot.
                    int btnHeight = apptContentHeight - context.getResources().getDimensionPixelSize(R.dimen.topoffset);

                    RelativeLayout.LayoutParams paramsBtn = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,  ViewGroup.LayoutParams.WRAP_CONTENT);
                    paramsBtn.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    int apptStartMinutes = startHour *60 +startMinute;

                    btn.setEllipsize(TextUtils.TruncateAt.END);
                    // A 90-minute appointment in 30-minute slots allows 3 lines; 45 minutes gives
                    // (int)1.5 = 1 line, and one slot or less is forced to a single line.
                    if (relation>1.0F) {
                        btn.setMaxLines((int)(relation));
                    }
                    else {
                        btn.setSingleLine();

                    }

                    int slotMatchMinutes = baseStartHour *60;

                    int columnToUse = 0; boolean openColumnFound = false;

                    // steps over the slots before the start time; the result is not used
                    while (slotMatchMinutes < apptStartMinutes) {
                        slotMatchMinutes = slotMatchMinutes+slotMin ;
                    }

                    // Minute of day at which this appointment ends; it becomes the column's
                    // busy-until value below.
                    int apptProposalFinishTime = apptStartMinutes + apptMinutes;

                    // first sub-column whose last appointment ends before this one starts
                    int columnIndex = 0 ;
                    // The rows come in start order, so reusing the lowest free column packs
                    // overlaps greedily. Example: A 9:00–10:00 takes column 0, B 9:30–10:00 finds
                    // column 0 busy (600 > 570) and gets new column 1, and C 10:00–11:00 reuses
                    // column 0 because 600 <= 600.
                    for (columnIndex = 0; columnIndex<dayColumns.size(); columnIndex++) {
                        int lastApptEndTime = ((Integer)lastHourInColumnMap.get(columnIndex)).intValue();
                        if (lastApptEndTime <= apptStartMinutes ) {
                            break;
                        }
                    }

                    subColsMax = dayColumns.size();
                    // When every column is still busy, the loop ends with columnIndex equal to the
                    // column count. containsKey then fails and a new column is made under that
                    // index, so the keys stay 0 to n-1 without gaps. stretchChildWidths and the
                    // final posting loop rely on that.
                    if (dayColumns.containsKey(columnIndex)) {
                        columnToUse = columnIndex;
                        openColumnFound = true;
                    }

                    if (!openColumnFound){
                        // A new sub-column is as tall as the whole grid and gets its hour lines
                        // and closed blocks before any button, so the buttons draw over them.
                        RelativeLayout subColumn = new RelativeLayout(context);
                        subColumn.setContentDescription("daySubCol"+columnIndex);
                        final LinearLayout.LayoutParams paramsSubCol = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, totalSlots*apptHeight);

                        subColumn.setLayoutParams(paramsSubCol);

                        addHourLines(context, UIhandler,
                                    sharedPref, subColumn, contentWidth, baseStartHour, slotMin, ListRefresher.endHour(), MarginX);

                        addSlotBlocks(context, UIhandler, subColumn, openDay,
                                openStartHour, openStartMinute, openEndHour, openEndMinute,
                                baseStartHour, slotMin, apptHeight, totalSlots,
                                contentWidth, MarginX, 0, dayColumns);

                        columnToUse = columnIndex;
                        dayColumns.put(new Integer(columnToUse), subColumn);
                        // Starts at 0 so the column counts as free; the end time of the
                        // appointment replaces it below.
                        lastHourInColumnMap.put(new Integer(columnToUse), new Integer(0));
                    }

                    RelativeLayout targetColumn = (RelativeLayout)dayColumns.get(columnToUse);

                    // Unlike the closed blocks, buttons may start between slot boundaries: grid
                    // start 8, start 9:15, 30-minute slots and 40 px slots give 40 × 75/30 = 100
                    // px plus the top offset.
                    paramsBtn.topMargin = (int)(apptHeight * ((apptStartMinutes*1.0F - (baseStartHour*60))/subSlotMin))  + context.getResources().getDimensionPixelSize(R.dimen.topoffset);

                    paramsBtn.leftMargin = MarginX;
                    paramsBtn.width = contentWidth;
                    paramsBtn.height = btnHeight;

                    // text size follows the scale; short appointments get a smaller text
                    btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)((btn.getTextSize())/(scale)));

                    if (relation < 1.0F){
                        // Shorter than one slot, the text follows the button height: 15 minutes in
                        // 30-minute slots gives relation 0.5 and a text size of 0.8 × btnHeight.
                        btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, btnHeight*(1.0F-0.4F*relation));
                    }

                    int requiredPad = context.getResources().getDimensionPixelSize(R.dimen.calendarApptTextPadMin);
                    int topPad = 0;
                    int botPad = context.getResources().getDimensionPixelSize(R.dimen.calendarApptTextPadMin);

                    if (relation < 1.0F){
                        // Short buttons get a negative top padding of (1 − relation) × 0.2 ×
                        // btnHeight, truncated: relation 0.5 with a 16 px button gives −1 px.
                        float toppad = (1.0F-relation)*0.2F*btnHeight;
                        topPad = ((int )toppad)*-1;
                    }

                    if (reminderOne > -1 || reminderTwo > -1) {
                        // With either dot present, the left padding becomes the scaled icon size
                        // plus list padding, so the text starts right of the icons.
                        requiredPad = (int)(context.getResources().getDimensionPixelSize(R.dimen.eventTypeIconSize) / scale
                                + context.getResources().getDimensionPixelSize(R.dimen.list_button_padding));
                    }

                    btn.setPadding(requiredPad, topPad, botPad, 0);

                    btn.setText(labelText);

                    // Added directly to the sub-column, which is only attached to dayLayout by the
                    // posted tasks after the last row.
                    targetColumn.addView(btn, paramsBtn);

                    // The int key autoboxes to an Integer equal to the key stored above, so this
                    // overwrites that column's end time.
                    lastHourInColumnMap.put(columnToUse, new Integer(apptProposalFinishTime));

                    if (reminderOne > -1) {
                        final RelativeLayout.LayoutParams paramsIcon = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        // The orange dot sits at the button's top, pulled up by 1.1 × scale × top
                        // offset when scale is above 1; its left margin and width are divided by
                        // scale at the end.
                        paramsIcon.topMargin = paramsBtn.topMargin;

                        if (scale > 1.0F) {
                            paramsIcon.topMargin -= (int)(1.1F*scale*context.getResources().getDimensionPixelSize(R.dimen.topoffset));
                        }
                        paramsIcon.leftMargin = paramsBtn.leftMargin  + context.getResources().getDimensionPixelSize(R.dimen.topoffset);

                        if (scale > 1.0F) {
                            paramsIcon.leftMargin += context.getResources().getDimensionPixelSize(R.dimen.topoffset);
                        }

                        int iconDimension = context.getResources().getDimensionPixelSize(R.dimen.eventTypeIconSize);
                        paramsIcon.leftMargin = (int) (paramsIcon.leftMargin/scale);
                        paramsIcon.width = (int) (iconDimension / scale);

                        ImageView imageView= new ImageView(context);

                        imageView.setImageResource(R.drawable.dot16orange);
                        targetColumn .addView(imageView, paramsIcon);

                    }

                    if (reminderTwo > -1) {
                        RelativeLayout.LayoutParams paramsIcon = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        // The green dot sits one scaled height margin lower than the button top,
                        // and its left edge starts from 1.4 times the button's left margin.
                        paramsIcon.topMargin = paramsBtn.topMargin + (int)(context.getResources().getDimensionPixelSize(R.dimen.baseApptHeightMargin)/scale);
                        if (scale > 1.0F) {
                            paramsIcon.topMargin -= (int)(1.1F*scale*context.getResources().getDimensionPixelSize(R.dimen.topoffset));
                        }
                        paramsIcon.leftMargin = (int) ( paramsBtn.leftMargin * 1.4  + context.getResources().getDimensionPixelSize(R.dimen.topoffset));

                        if (scale > 1.0F) {
                            paramsIcon.leftMargin += context.getResources().getDimensionPixelSize(R.dimen.topoffset);
                        }

                        int iconDimension = context.getResources().getDimensionPixelSize(R.dimen.baseRequestIconSize);
                        paramsIcon.leftMargin = (int) (paramsIcon.leftMargin/scale);
                        paramsIcon.width = (int) (iconDimension / scale);

                        ImageView imageView2= new ImageView(context);

                        imageView2.setImageResource(R.drawable.dot16green);
                        targetColumn.addView(imageView2, paramsIcon);

                    }

                    // After the last row, the cursor is closed and one task per sub-column is
                    // posted in key order 0 to n−1, so the columns appear left to right in
                    // placement order.
                    if (!cursorAll.moveToNext()) {
                        cursorAll.close();
                        for (int addColumnIndex = 0; addColumnIndex<dayColumns.size(); addColumnIndex++) {
                            // Copied into a final local because the anonymous Runnable can only
                            // capture effectively final variables.
                            final int FinalColumnIndex = addColumnIndex;
                            UIhandler .post(new Runnable() {
                                public void run() {
                                    // The map size is read when the task runs; the last column's
                                    // padding is set to zero.
                                    if (FinalColumnIndex == dayColumns.size() - 1) {
                                        ((RelativeLayout) dayColumns.get(FinalColumnIndex)).setPadding(0, 0, 0, 0);
                                    }
                                    dayLayout.addView(
                                            (RelativeLayout) dayColumns.get(FinalColumnIndex), paramsCol);
                                }
                            });
                        }

                        break apptCount;
                    }

                } while (true);
            }    // there are appts today
            // A day without rows never reached the close after the last row.
            if (cursorAll != null && !cursorAll.isClosed()) cursorAll.close();

            // Counted before the empty-day column is added, so a day without rows never counts it.
            int subColumnCount = dayColumns.size();
            // A day with no rows gets one sub-column with hour lines across its full width and
            // closed blocks. It is added in a posted task, so it lands after the posted clear of
            // dayLayout.
            if (dayColumns.size() == 0) {

                RelativeLayout subColumn = new RelativeLayout(context);
                final RelativeLayout.LayoutParams paramsSubCol = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, totalSlots*apptHeight);

                subColumn.setLayoutParams(paramsSubCol);

                dayColumns.put(0, subColumn);

                addHourLines(context, UIhandler,
                        sharedPref, subColumn,
                        ViewGroup.LayoutParams.MATCH_PARENT, baseStartHour, slotMin, ListRefresher.endHour(), MarginX);

                addSlotBlocks(context, UIhandler, subColumn, openDay,
                        openStartHour, openStartMinute, openEndHour, openEndMinute,
                        baseStartHour, slotMin, apptHeight, totalSlots,
                        contentWidth, MarginX, 0, dayColumns);

                 UIhandler .post(new Runnable() {
                    public void run() {
                        dayLayout.addView(((RelativeLayout) dayColumns.get(0)));
                    }
                });
            }

            // A transparent 1 px Button in sub-column 0 whose top margin equals the full column
            // height, so it sits just past the last slot. The height passed to the constructor is
            // replaced by 1 a few lines down.
            final Button spacer = new Button(context);
            spacer.setId(9999);
            spacer.setBackgroundColor(Color.TRANSPARENT);
            spacer.setMinWidth(0);
            spacer.setMinimumWidth(0);

            spacer.setText("");
            final RelativeLayout.LayoutParams paramsSpacer = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, apptHeight*totalSlots);
            paramsSpacer.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            paramsSpacer.topMargin = apptHeight*totalSlots;
            paramsSpacer.height = 1;

            boolean isInEmptyView = true;
            // Runs after all buttons and blocks are in place, so every block can be widened in one
            // pass.
            stretchChildWidths(context, UIhandler, 0,isInEmptyView, contentWidth, MarginX, 1, dayColumns);

            UIhandler .post(new Runnable() {
                        public void run() {
                            ((RelativeLayout) dayColumns.get(0)).addView(spacer, paramsSpacer);
                    }
                });

            UIhandler.post(new Runnable() {
                public void run() {
                    // Padding is 60 percent of the side padding, divided by scale: 20 px at scale
                    // 1 gives 12.
                    int containerPadding = (int) (context.getResources().getDimensionPixelSize(R.dimen.leftRightPad) * 0.60f / scale);

                    (context.findViewById(R.id.ml15LinearLayout1)).setPadding(containerPadding, containerPadding, containerPadding, containerPadding);
                    // The container gets the same height rule as the date buttons in
                    // populateWeekView, dateBtnHeight divided by scale × 0.75 when scale is above
                    // 1, so the two stay the same height.
                    if (scale > 1) {
                        (context.findViewById(R.id.ml15LinearLayout1)).getLayoutParams().height = (int) (context.getResources().getDimensionPixelSize(R.dimen.dateBtnHeight)/(scale*0.75f));
                    }
                    else {

                        (context.findViewById(R.id.ml15LinearLayout1)).getLayoutParams().height = context.getResources().getDimensionPixelSize(R.dimen.dateBtnHeight);

                    }
                }
            });
            if (dayApptCount == 0) {
                return 0;
            }
            else {
                // Day width covers each sub-column plus a margin on both sides: 2 columns of 100
                // px with 8 px margins give 2 × 100 + 3 × 8 = 224 px. populateWeekView reads this
                // width later to size the date button.
                dayLayout.setLayoutParams(new ViewGroup.LayoutParams(
                        ((subColumnCount  * contentWidth) + ((subColumnCount +1) * MarginX)), ViewGroup.LayoutParams.WRAP_CONTENT));
                return subColumnCount;
            }
        }
    }

    /**
     * Collects one EventItem per qualifying appointment of the given date, carrying the day's time
     * stamp, a short label, a sub-column index, the start slot, a colour index and a slot count.
     * Rows whose calendar-view column differs from the blocks value are read in start order. Only
     * appointments whose customer's first matching record has a non-zero card-number type are
     * added. The result is null when the date has no rows, and can be empty when rows exist but
     * none qualify. slotCount must cover every start slot plus its length, or slotUsage is indexed
     * past its end.
     */
    public static ArrayList buildWeekEvents(final Activity context, final DatabaseHelper appDBH, final SettingsStore appSettings,
                           final int slotCount, final int currentDayYear, final int currentDayMonth,
                           final int currentDayDay, int totalSlots)
    {
        ArrayList<EventItem> list = new ArrayList<>();
        Cursor cursorAll = null;

        ArrayList customerRecords = ColorResolver.getRecords(context, appDBH);

        HashMap dayColumns = new HashMap();

        // One usage record per grid slot: the columns that are taken there and how many
        // appointments touch it.
        CalendarViewsColumn[] slotUsage;
        slotUsage = new CalendarViewsColumn[slotCount];

        for(int index=0; index < slotCount; index++) {
            slotUsage[index] = new CalendarViewsColumn();
            slotUsage[index].apptCount = 0;
            slotUsage[index].columnCount = 0;
            slotUsage[index].offset = 0;
            slotUsage[index].usedColumns = new ArrayList<Integer>();
        }
        int slotMin = 30;
        try {
            slotMin = Integer.parseInt(appSettings.getSetting(context
                    .getString(R.string.minutesPerSlotList)));
        } catch(Exception e) {}

        int baseStartHour = ListRefresher.startHour();
        String table = context.getString(R.string.tableKeyAppointments);
        String[] columns = {
                BaseColumns._ID,
                context.getString(R.string.apptYearCol),
                context.getString(R.string.apptMonthCol),
                context.getString(R.string.apptDayCol),
                context.getString(R.string.apptHourCol),
                context.getString(R.string.apptMinuteCol),
                context.getString(R.string.durationHourCol),
                context.getString(R.string.durationMinuteCol),
                context.getString(R.string.apptGuidCol),
                context.getString(R.string.eventIDCol),
                context.getString(R.string.apptRequestCol),
                context.getString(R.string.apptCalendarViewCol),
                context.getString(R.string.apptNoteCol),
                context.getString(R.string.eventObjectTypeCol)
        };

        // This query uses <> on the calendar-view column, the opposite of buildDayAppointments,
        // which selects with =.
        String selection = context.getString(R.string.apptCalendarViewCol)+" <> ? AND " +
                context.getString(R.string.apptYearCol)   +" = ? AND " +
                context.getString(R.string.apptMonthCol)   +" = ? AND " +
                context.getString(R.string.apptDayCol)     +" = ?";

        String sortOrder = context.getString(R.string.apptHourCol)+" ASC, "+
                context.getString(R.string.apptMinuteCol) +" ASC, ("+
                context.getString(R.string.durationHourCol) +"*100+"+
                context.getString(R.string.durationMinuteCol) +") DESC";

        String[] selectionArgs = { ""+   context.getResources().getInteger(R.integer.calendarViewBlocks),
                ""+currentDayYear,
                ""+currentDayMonth,
                ""+currentDayDay };

        SQLiteDatabase db = appDBH.getReadableDatabase();

        cursorAll = db.query(table, columns, selection, selectionArgs, null, null, sortOrder,null);
        // can be null !

        int weekAppts = 0;
        if (cursorAll != null && cursorAll.moveToFirst() ) {

            apptCount:
            do {
                weekAppts++;

                int apptWkYear = cursorAll.getInt(cursorAll.getColumnIndex(context.getString(R.string.apptYearCol)));
                int apptWkMonth = cursorAll.getInt(cursorAll.getColumnIndex(context.getString(R.string.apptMonthCol)));
                int apptWkDay = cursorAll.getInt(cursorAll.getColumnIndex(context.getString(R.string.apptDayCol)));
                int apptWkstartHour = cursorAll.getInt(cursorAll.getColumnIndex(context.getString(R.string.apptHourCol)));
                int appWkstartMinute = cursorAll.getInt(cursorAll.getColumnIndex(context.getString(R.string.apptMinuteCol)));
                int WkappMins = DateFormatter.minutesBetween(apptWkstartHour, appWkstartMinute,
                        cursorAll.getInt(cursorAll.getColumnIndex(context.getString(R.string.durationHourCol))),
                        cursorAll.getInt(cursorAll.getColumnIndex(context.getString(R.string.durationMinuteCol))));

                ContentValues apptWkevent = EventLookup.findUser(context, cursorAll.getLong(cursorAll.getColumnIndex(context.getString(R.string.apptRequestCol))));
                // The customer id is unboxed from an Integer, so each looked-up event must carry
                // one.
                long apptWkCustomerID = apptWkevent.getAsInteger(context.getString(R.string.eventCustomerIDCol)).intValue();
                ContentValues apptWkCustomer;
                apptWkCustomer = CustomerLookup.find(context, apptWkCustomerID);
                int foundWkColor = apptWkCustomer.getAsInteger(context.getString(R.string.customerColorKey));

                // Any colour value outside the fourteen listed resource values becomes
                // color_index_6, so the result is always one of fifteen resource values.
                if (foundWkColor != context.getResources().getInteger(R.integer.color_index_7)
                        && foundWkColor != context.getResources().getInteger(R.integer.color_index_8)
                        && foundWkColor != context.getResources().getInteger(R.integer.color_index_9)
                        && foundWkColor != context.getResources().getInteger(R.integer.color_index_10)
                        && foundWkColor != context.getResources().getInteger(R.integer.color_index_11)
                        && foundWkColor != context.getResources().getInteger(R.integer.color_index_12)
                        && foundWkColor != context.getResources().getInteger(R.integer.color_index_13)
                        && foundWkColor != context.getResources().getInteger(R.integer.color_index_14)
                        && foundWkColor != context.getResources().getInteger(R.integer.color_index_15)
                        && foundWkColor != context.getResources().getInteger(R.integer.color_index_1)
                        && foundWkColor != context.getResources().getInteger(R.integer.color_index_2)
                        && foundWkColor != context.getResources().getInteger(R.integer.color_index_3)
                        && foundWkColor != context.getResources().getInteger(R.integer.color_index_4)
                        && foundWkColor != context.getResources().getInteger(R.integer.color_index_5)) {
                    foundWkColor = context.getResources().getInteger(R.integer.color_index_6);
                }
                // only the first record of the customer is checked
                String foundWkCustomerCardNumberCol = "";
                int listedWkType = -1;
                for(int recordWkIndex = 0; recordWkIndex<customerRecords.size(); recordWkIndex++) {
                    EventRecord event2Compare =  (EventRecord)customerRecords.get(recordWkIndex);
                    if (event2Compare.getId() == apptWkCustomerID)
                    {
                        if (0 != event2Compare.getValues().getAsInteger(context.getString(R.string.customerCardNumberTypeCol)))
                        {
                            listedWkType = 999;
                            // The default label joins the card month string and year string with
                            // no separator.
                            foundWkCustomerCardNumberCol = event2Compare.getValues().getAsString(context.getString(R.string.customerCardMonthCol)) +""+
                                    event2Compare.getValues().getAsString(context.getString(R.string.customerCardYearCol));
                        }
                        break;
                    }
                }
                // Used as the label when the view setting names neither of the two modes below.
                String labelWkCol = foundWkCustomerCardNumberCol;
                if (listedWkType != -1)
                {
                    String appView = appSettings.getSetting(context.getString(R.string.preferenceKeyAppView));

                    if (Integer.parseInt(appView) == context.getResources().getInteger(R.integer.showInEventFirst))
                    {
                        labelWkCol = cursorAll.getString(cursorAll.getColumnIndex(context.getString(R.string.apptNoteCol)));
                        if (labelWkCol.length() == 0) {
                            labelWkCol = "";
                            if (apptWkevent.getAsString(context.getString(R.string.customersFirstNameCol)).length() > 0) {
                                labelWkCol = labelWkCol +
                                        apptWkevent.getAsString(context.getString(R.string.customersFirstNameCol)) + " ";
                            }
                            labelWkCol = labelWkCol + apptWkevent.getAsString(context.getString(R.string.customersNameCol));
                        }
                    }
                    else
                    if (Integer.parseInt(appView) == context.getResources().getInteger(R.integer.showEventInAppFirst))
                    {
                        labelWkCol = "";
                        if (apptWkevent.getAsString(context.getString(R.string.customersFirstNameCol)).length() > 0) {
                            labelWkCol = labelWkCol +
                                    apptWkevent.getAsString(context.getString(R.string.customersFirstNameCol)) + " ";
                        }
                        labelWkCol = labelWkCol + apptWkevent.getAsString(context.getString(R.string.customersNameCol));
                    }

                    if (labelWkCol == null)
                    {
                        labelWkCol = "";
                    }
                    // Labels longer than 12 characters are cut to 10 characters plus "...", so a
                    // 15-character name becomes 13 characters.
                    if (labelWkCol.length() > 12) labelWkCol = labelWkCol.substring(0, 10) + "...";
                    // Slot count rounds up: 50 minutes in 30-minute slots gives (50 + 29) / 30 =
                    // 2, 61 minutes gives 3, and anything up to one slot gives 1.
                    int apptSlotCount = 1; if (WkappMins > slotMin) apptSlotCount = ((WkappMins + (slotMin -1))/slotMin);

                    int apptStartTotalMinutes = apptWkstartHour * 60 + appWkstartMinute;
                    int slotStartTotalMinutes = baseStartHour * 60;
                    int startSlotIndex = 0;
                    // Rounds the start up to the next slot boundary: a 9:15 start with grid start
                    // 8 gives slot 3, the 9:30 boundary. The loop leaves slotStartTotalMinutes at
                    // that boundary, and the next loop continues from there.
                    while (slotStartTotalMinutes < apptStartTotalMinutes) {
                        slotStartTotalMinutes += slotMin;
                        startSlotIndex ++;
                    }

                    int apptEndTotalMinutes = apptStartTotalMinutes + WkappMins;

                    // find a free sub-column at the first slot and occupy it in every slot of the appointment
                    int slotIndex; boolean freeColumnFound = false;int useColumnIndex=0;
                    int slotOffset = 0;

                    // Walks slot boundaries from the start slot until the end time. An appointment
                    // that ends on or before its rounded-up start, like 9:15–9:30, runs no step
                    // and keeps column 0.
                    for (; slotStartTotalMinutes < apptEndTotalMinutes; slotStartTotalMinutes += slotMin) {
                        slotIndex = startSlotIndex + slotOffset;

                        // The column is chosen at the first slot only: the lowest index not yet
                        // used there, or the slot's column count when all are used. Later slots
                        // take the same index.
                        if (slotOffset == 0) {
                            int columnIndex = 0;
                            while (columnIndex < slotUsage[slotIndex].columnCount) {
                                if (!(slotUsage[slotIndex].usedColumns.contains(columnIndex)))
                                {
                                    useColumnIndex = columnIndex;
                                    freeColumnFound = true;
                                    break;
                                }
                                columnIndex++;
                            }
                            if (!freeColumnFound) {
                                useColumnIndex = slotUsage[slotIndex].columnCount;
                            }
                        }

                        // With no free column the slot's count becomes the chosen index plus one;
                        // otherwise it grows by one for each occupied slot.
                        if (!freeColumnFound) {
                            slotUsage[slotIndex].columnCount = useColumnIndex + 1;
                        }
                        else
                        {
                            slotUsage[slotIndex].columnCount++;

                        }
                        // The int index is boxed to Integer, matching the contains check above.
                        slotUsage[slotIndex].usedColumns.add(useColumnIndex);
                        slotUsage[slotIndex].apptCount++;

                        slotOffset = slotOffset+1;
                    }

                    RelativeLayout subColumn2;

                    if (dayColumns.containsKey(useColumnIndex)){
                        subColumn2 = (((RelativeLayout)(dayColumns.get(useColumnIndex))));
                    }
                    else {
                        subColumn2 = new RelativeLayout(context);
                        subColumn2.setContentDescription("daySubCol" + useColumnIndex);

                        dayColumns.put(new Integer(useColumnIndex), subColumn2);
                    }

                    subColumn2 = (((RelativeLayout) (dayColumns.get(useColumnIndex))));


                    // The time stamp is the appointment date at 00:00:01; the millisecond field is
                    // not set, so it keeps the current clock's millisecond.
                    Calendar apptCal = Calendar.getInstance();
                    apptCal.set(Calendar.YEAR, apptWkYear);
                    apptCal.set(Calendar.MONTH, apptWkMonth);
                    apptCal.set(Calendar.DAY_OF_MONTH, apptWkDay);
                    apptCal.set(Calendar.HOUR_OF_DAY, 0);
                    apptCal.set(Calendar.MINUTE, 0);
                    apptCal.set(Calendar.SECOND, 1);
                    list.add(new EventItem(apptCal.getTimeInMillis(), labelWkCol, useColumnIndex, startSlotIndex, foundWkColor, apptSlotCount));
                }

                // Closing on the last row marks the cursor closed, so the later check skips it.
                if (!cursorAll.moveToNext()) {
                    cursorAll.close();
                    break apptCount;
                }

            } while (true);


        }    // there are appts today
        // A day without rows never reached the close after the last row.
        if (cursorAll != null && !cursorAll.isClosed()) cursorAll.close();

        if (dayColumns.size() == 0) {

            RelativeLayout emptyColumn = new RelativeLayout(context);
            dayColumns.put(0, emptyColumn);

        }

        // No rows at all gives null; rows that were all skipped give an empty list.
        if (weekAppts == 0) {
            return null;
        }
        return list;
    }
    /**
     * Rebuilds the multi-day view starting at the requested day, with the month 0-based as in
     * Calendar. When the day-count setting is outside 1–31 it does nothing. It clears both rows,
     * then for each day builds a DateButton and a DayLinearLayout, fills the day through
     * buildDayAppointments, posts both into their rows, sizes the date button to the column, wires
     * click, long-click and touch handlers, and adds a divider. Today's date changes the button's
     * text colour, and the anchor day gets no left margin.
     */
    public static void populateWeekView(final Activity context, final DatabaseHelper appDBH, final SettingsStore appSettings,
                                        final Handler UIhandler, int reqAnchorY, int reqAnchorM, int reqAnchorD, int totalSlots)
    {
        SharedPreferences sharedPref = context.getSharedPreferences(context.getPackageName(),  Context.MODE_PRIVATE);
        float scale = sharedPref.getFloat(context.getString(R.string.preferneceKeyScale), 1);

        final int weekDays = getIntSetting(context, appSettings);
        if ( weekDays >= 1 && weekDays <= 31){

            // load colours to draw
            HashMap dataBackgroundColors = ColorResolver.loadColors(context, appDBH);
            HashMap dataLabels = ColorResolver.getNameMap(context, appDBH);

            Calendar selectedDate = Calendar.getInstance();
            // Today's fields are taken before selectedDate is moved to the anchor, so they mark
            // today's button.
            final int todayYear = selectedDate.get(Calendar.YEAR);
            final int todayMonth = selectedDate.get(Calendar.MONTH);
            final int todayDay = selectedDate.get(Calendar.DAY_OF_MONTH);

            selectedDate.set(Calendar.YEAR, reqAnchorY);
            selectedDate.set(Calendar.MONTH, reqAnchorM);
            selectedDate.set(Calendar.DAY_OF_MONTH, reqAnchorD);
            // Start of the anchor day; stepping one day at a time below keeps this time of day.
            selectedDate.set(Calendar.HOUR_OF_DAY, 0);
            selectedDate.set(Calendar.MINUTE, 0);
            selectedDate.set(Calendar.SECOND, 1);

            long msAppointmentWeekBase1 = selectedDate.getTimeInMillis();

            boolean isToday = false; boolean isAnchored = false;

            selectedDate.add(Calendar.DAY_OF_MONTH, weekDays);

            long msAppointmentWeekBase2 = selectedDate.getTimeInMillis();

            // After adding and subtracting weekDays, selectedDate is back at the anchor day.
            selectedDate.add(Calendar.DAY_OF_MONTH, -weekDays);

            ArrayList holidayTable = ExceptionLoader.load(context, appDBH);

            final LinearLayout datesRow =  (LinearLayout)(context.findViewById(R.id.dates_row));
            final LinearLayout daysRow =  (LinearLayout)(context.findViewById(R.id.daysRow));

           // Posted before every add below, so the rows are empty when the new children arrive.
           UIhandler.post(new Runnable() {
        public void run() {
            daysRow.removeAllViews();
            datesRow.removeAllViews();
        }
    });
            addDividers(context, UIhandler,daysRow, datesRow);

            // Restarts the appointment button description counter for this build.
            appointmentCreated = 0;
            boolean currentDayOpen;

            for (int dayRowIndex = 0; dayRowIndex < weekDays; dayRowIndex++) {
                currentDayOpen = false;
                if (holidayTable != null && holidayTable.size() > 0) {
                    for (int holidayIndex = 0; holidayIndex < holidayTable.size(); holidayIndex++)
                    {
                        ContentValues weekdayRow = (ContentValues) holidayTable.get(holidayIndex);
                        // DAY_OF_WEEK uses Calendar's numbering, Sunday 1 to Saturday 7, so the
                        // table's weekday column must use the same values.
                        if (selectedDate.get(Calendar.DAY_OF_WEEK) == (weekdayRow.getAsInteger(context.getString(R.string.tvWeekCol)))) {
                            // Only the open flag is needed here; buildDayAppointments reads the
                            // opening hours for the same weekday again.
                            currentDayOpen = 1 == weekdayRow.getAsInteger(context.getString(R.string.tvIsHolKey));
                            break;
                        }
                    }
                }
                // %ta gives the abbreviated weekday name in the default locale; the second
                // argument is not used.
                String weekday_or_day = String.format(Locale.getDefault(), "%ta", selectedDate, selectedDate);

                // The label is the first letter upper-cased plus the second letter lower-cased, so
                // "Mon" becomes "Mo"; a one-letter name keeps just that letter.
                String weekdayLabel = weekday_or_day.substring(0, 1).toUpperCase();
                if (String.format(Locale.getDefault(), "%ta", selectedDate, selectedDate).length() > 1) {
                    weekdayLabel = weekdayLabel + (String.format(Locale.getDefault(), "%ta", selectedDate, selectedDate).substring(1,
                            2).toLowerCase());
                }
                isToday = false;
                {
                    if (selectedDate.get(Calendar.YEAR) == todayYear && selectedDate.get(Calendar.MONTH) == todayMonth &&
                            selectedDate.get(Calendar.DAY_OF_MONTH) == todayDay )
                    {
                        isToday = true;
                    }
                }
                isAnchored = false;
                {
                    if (selectedDate.get(Calendar.YEAR) == reqAnchorY && selectedDate.get(Calendar.MONTH) == reqAnchorM &&
                            selectedDate.get(Calendar.DAY_OF_MONTH) == reqAnchorD )
                    {
                        isAnchored = true;
                    }
                }
                final DateButton dateButton = new DateButton(context, selectedDate.get(Calendar.YEAR), selectedDate.get(Calendar.MONTH),
                        selectedDate.get(Calendar.DAY_OF_MONTH), selectedDate.get(Calendar.DAY_OF_WEEK), currentDayOpen, isToday);
                ViewStyler.applyTextAppearance(context, dateButton, R.style.CalendarTextAppearance);
                dateButton.setGravity(Gravity.CENTER);
                dateButton.setPadding(0, 0, 0, 0);
                // Button text is the two-letter weekday, three spaces, then the day of the month
                // without a leading zero and the abbreviated month name.
                weekday_or_day = weekdayLabel + "   " + (String.format(Locale.getDefault(), "%te %tb",
                        selectedDate, selectedDate));

                dateButton.setText(weekday_or_day);
                dateButton.setContentDescription("weekDayBtn" + dayRowIndex);
                {
                    dateButton.setTextColor((ViewStyler.resolveColor(context, R.attr.colorRoleDateLabel)));
                }
                // Sundays use the boundary background attribute; all other days use the plain date
                // button background.
                if (selectedDate.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                    dateButton.setBackgroundResource(ViewStyler.resolveResourceId(context, R.attr.boundaryDateButton));
                }
                else {
                    dateButton.setBackgroundResource(ViewStyler.resolveResourceId(context, R.attr.dateButton));
                }

                if (isToday) {
                    dateButton.setTextColor((ViewStyler.resolveColor(context, R.attr.captionColorSpecialDay)));
                }

                final LinearLayout.LayoutParams paramsButton  = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Above scale 1 the height is divided by scale × 0.75: 100 px at scale 2 gives 66
                // px.
                paramsButton.height = context.getResources().getDimensionPixelSize(R.dimen.dateBtnHeight);
                if (scale > 1) {
                    paramsButton.height = (int)( paramsButton.height / (scale *0.75f) );
                }

                // The anchor day drops its left margin and keeps only the right one.
                if  (isAnchored) {
                    paramsButton.setMargins(0, 0,
                                    context.getResources().getDimensionPixelSize(R.dimen.gridLineWidth), 0);
                }
                else {
                    paramsButton.setMargins(
                                    context.getResources().getDimensionPixelSize(R.dimen.gridLineWidth), 0,
                                    context.getResources().getDimensionPixelSize(R.dimen.gridLineWidth), 0);
                }

                final DayLinearLayout dayLayout = new DayLinearLayout(context, selectedDate.get(Calendar.YEAR),
                        selectedDate.get(Calendar.MONTH), selectedDate.get(Calendar.DAY_OF_MONTH), currentDayOpen);

                dayLayout.setContentDescription("dayCont"+dayRowIndex);
                dayLayout.setPadding(context.getResources().getDimensionPixelSize(R.dimen.gridLineWidth),0,
                        context.getResources().getDimensionPixelSize(R.dimen.gridLineWidth), 0);
                int currentDayYear = selectedDate.get(Calendar.YEAR);
                int currentDayMonth = selectedDate.get(Calendar.MONTH);
                int currentDayDay = selectedDate.get(Calendar.DAY_OF_MONTH);
                int currentDayWeekday = selectedDate.get(Calendar.DAY_OF_WEEK);
                // Its posted tasks are queued ahead of addDayTask, so the day is filled before it
                // is added to the days row.
                int subColumnCount = buildDayAppointments(context, appDBH, appSettings, UIhandler, dataBackgroundColors,
                        dataLabels, holidayTable, dayLayout, currentDayYear,
                        currentDayMonth, currentDayDay, currentDayWeekday, R.integer.calendarViewWeek, totalSlots);
                // At scale 1 the text grows by dividing by 0.85; at other scales it is divided by
                // scale × 0.75.
                if (scale == 1.0F) {
                    dateButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)((dateButton.getTextSize())/(scale*0.85)));
                }
                else {

                    dateButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)((dateButton.getTextSize())/(scale*0.75)));
                }


                Runnable addDayTask = new Runnable() {
                    public void run() {
                        datesRow.addView(dateButton, paramsButton);
                        daysRow.addView(dayLayout);
                    }
                };
                UIhandler.post(addDayTask);

                // Days without appointments get a fixed width of the date button width plus two
                // grid lines, divided by scale: 120 + 2 × 2 = 124 px at scale 1. The date button
                // is then that width minus its own margins.
                if (subColumnCount == 0 ) {
                    int dateButtonSize = context.getResources().getDimensionPixelSize(R.dimen.dateBtnWidth);
                    final LinearLayout.LayoutParams paramsCol = new LinearLayout.LayoutParams(dateButtonSize, ViewGroup.LayoutParams.MATCH_PARENT);
                    paramsCol.width = (int) ((paramsCol.width + (context.getResources().getDimensionPixelSize(R.dimen.gridLineWidth) * 2)) / scale);

                    UIhandler .post(new Runnable() {
                        public void run() {
                            dayLayout.setLayoutParams(paramsCol);
                            dateButton.setWidth(paramsCol.width - paramsButton.leftMargin - paramsButton.rightMargin);
                        }
                    });
                }
                else {
                    UIhandler .post(new Runnable() {

                        public void run() {
                            // Reads the width buildDayAppointments set on dayLayout when the task
                            // runs, minus the button's margins.
                            dateButton.setWidth(dayLayout.getLayoutParams().width - paramsButton.leftMargin - paramsButton.rightMargin);
                        }
                    });
                }

                // Resets every date button's text colour, then checks only the day columns that
                // are highlighted: the one with the tapped date stays highlighted and the rest are
                // cleared. The tapped button gets the selected colour, the activity gets the new
                // date, and ListRefresher.refreshView is called with the tapped date and the day
                // count.
                View.OnClickListener dateClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        for (int columnIndex=0; columnIndex < datesRow.getChildCount(); columnIndex++) {
                            if (datesRow.getChildAt(columnIndex) instanceof DateButton) {
                                if (  ((DateButton)datesRow.getChildAt(columnIndex)).highlighted  ) {
                                    ((Button) datesRow.getChildAt(columnIndex)).setTextColor(context.getResources().getColor(R.color.textLowKey));
                                }
                                else
                                {
                                    ((Button) datesRow.getChildAt(columnIndex)).setTextColor(context.getResources().getColor(R.color.textLowKey));
                                }
                            }
                        }

                        for (int dateCol=0; dateCol<daysRow.getChildCount(); dateCol++) {
                            if (daysRow.getChildAt(dateCol) instanceof DayLinearLayout) {
                                if (((DayLinearLayout) daysRow.getChildAt(dateCol)).isHighlighted()) {
                                    // there is a column selected
                                    if (((DayLinearLayout) daysRow.getChildAt(dateCol)).year == ((DateButton) view).year &&
                                            ((DayLinearLayout) daysRow.getChildAt(dateCol)).month == ((DateButton) view).month &&
                                            ((DayLinearLayout) daysRow.getChildAt(dateCol)).day == ((DateButton) view).day
                                            ) {
                                        ((DayLinearLayout) daysRow.getChildAt(dateCol)).highlight();
                                    } else {
                                        ((DayLinearLayout) daysRow.getChildAt(dateCol)).unhighlight();
                                    }
                                }
                            }
                        }

                        ((DateButton)view).setTextColor(context.getResources().getColor(R.color.textSelectedKey));
                        ((CsAppMl21Activity) context).setSelectedDate(((DateButton) view).year, ((DateButton) view).month, ((DateButton) view).day);
                        ((CsAppMl21Activity) context).updateDateButton();

                        ListRefresher.refreshView(context, appDBH, appSettings, UIhandler, ((DateButton)view).year, ((DateButton)view).month, ((DateButton)view).day, weekDays);

                    }
                };

                dateButton.setOnClickListener(dateClickListener);

                dateButton.setOnLongClickListener(new View.OnLongClickListener()
                {
                    @Override
                    public boolean onLongClick(View v)
                    {
                        ((CsAppMl21Activity) context).showDayMenu(((DateButton)v).year, ((DateButton)v).month, ((DateButton)v).day, v, context);
                        // Returning false leaves the long press unconsumed, so Android can still
                        // deliver the normal click when the finger lifts.
                        return false;
                    }
                });

                dayLayout.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        // On press the touch height is stored on the day and the matching time
                        // button is highlighted; on release all time buttons are reset.
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {

                            ((DayLinearLayout)view).touchY = event.getY();
                            selectDayAt(context, (DayLinearLayout)view, event.getY());

                        }
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            resetButtonStyles(context);
                        }
                        // Returning false lets the long-click listener below still see the
                        // gesture.
                        return false;
                    }
                });

                dayLayout.setOnLongClickListener(new View.OnLongClickListener()
                {
                    @Override
                    public boolean onLongClick(View v)
                    {
                        ((CsAppMl21Activity) context).showNewAppointmentMenu(v, context);
                        final LinearLayout timeRow =  (LinearLayout)(context.findViewById(R.id.timeRow));

                        Calendar selectedDate = Calendar.getInstance();

                        selectedDate.set(Calendar.YEAR, ((DayLinearLayout)v).year);
                        selectedDate.set(Calendar.YEAR, ((DayLinearLayout)v).month);
                        selectedDate.set(Calendar.YEAR, ((DayLinearLayout)v).day);
                        selectedDate.set(Calendar.HOUR_OF_DAY, 1 );
                        for (int tRowIndex=0; tRowIndex<timeRow.getChildCount(); tRowIndex++) {
                            boolean isButton = timeRow.getChildAt(tRowIndex) instanceof Button;
                        }
                        return false;
                    }
                });

                // Trailing divider after each day, keeping dividers and days alternating in both
                // rows.
                addDividers(context, UIhandler,daysRow, datesRow);

                // Advances to the next day; the day-of-week checks and labels above follow from
                // this date.
                selectedDate.add(Calendar.DAY_OF_MONTH, 1);
            }
            // Queued last, after every add of this build.
            UIhandler.post(new Runnable() {
                public void run() {
                    daysRow.setPadding(0, 0, 0, 0);
                }
            });
        }
    }
    /**
     * Running number for appointment button descriptions: reset in populateWeekView and increased
     * once for each button built.
     */
    static int appointmentCreated=0;
}
