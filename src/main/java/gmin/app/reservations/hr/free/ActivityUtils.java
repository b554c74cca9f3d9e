/*
 * Drives selection mode entirely through views. Each result row gets a long-click listener, and
 * the check box column ids[1] holds one row per result in the same order, so index i in one
 * container matches index i in the other. Every public method is a thin wrapper that passes one of
 * two five-id arrays to the private initSelection, showSelection or deleteChecked. initSelection
 * must run before rows are added, because only rows added afterwards get the long-click listener.
 */
package gmin.app.reservations.hr.free;

import app.alarm.AlarmScheduler;
import app.alarm.AppointmentLogger;
import app.settings.ChangeNotifier;
import app.settings.DatabaseHelper;
import app.settings.ItemRepository;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.activity.ComponentActivity;

import java.util.Calendar;

/**
 * Helpers of the two search screens: the selection column (a long click on a result row shows it
 * and checks that row), deleting the checked appointments, the default date range and the text of
 * the result cells. SearchReservationActivity and SearchServiceReservationActivity call the same
 * helper under different names, with the ids of their own layouts.
 */
public abstract class ActivityUtils {

    /** Result rows, check box column, clear button, header row, select-all check box. */
    private static final int[] SEARCH_IDS = {R.id.list_reservations, R.id.list_selected_items,
            R.id.ibClear, R.id.sort_buttons_layout, R.id.checkbox};
    /**
     * Same five roles, in the same order as SEARCH_IDS, for the other screen's layout.
     */
    private static final int[] CUSTOMER_IDS = {R.id.listSmall, R.id.list,
            R.id.bMC, R.id.tableTop, R.id.fixedCheck};

    /** Background of the matched text: a translucent yellow that keeps any text colour readable. */
    private static final int HIGHLIGHT_COLOR = 0x80FFD600;

    public static void initSelection(ComponentActivity act) {
        initSelection(act, SEARCH_IDS);
    }

    public static void initListState(ComponentActivity act) {
        initSelection(act, CUSTOMER_IDS);
    }

    /**
     * Hides the column, the clear button and the header, and unchecks select-all.
     */
    public static void exitSelectionMode(ComponentActivity act) {
        showSelection(act, SEARCH_IDS, false);
    }

    public static void hideSelection(ComponentActivity act) {
        showSelection(act, CUSTOMER_IDS, false);
    }

    /**
     * Counts the checked rows; unless countOnly, deletes their appointments too. Returns the count.
     */
    public static int clearSelectedItems(ComponentActivity act, DatabaseHelper db, boolean countOnly) {
        return deleteChecked(act, db, countOnly, SEARCH_IDS);
    }

    public static int countRows(ComponentActivity act, DatabaseHelper db, boolean countOnly) {
        return deleteChecked(act, db, countOnly, CUSTOMER_IDS);
    }

    /**
     * The default search range: from 00:00 one year ago (from) to 23:59 one year ahead (to).
     */
    public static long getDefaultDate(Context ctx, boolean from) {
        // Only year, hour, minute and second are changed, so the current milliseconds are kept;
        // for example, a call at 15:42:10.300 with from gives 00:00:00.300 on the same day one
        // year earlier.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.YEAR, from ? -1 : 1);
        c.set(Calendar.HOUR_OF_DAY, from ? 0 : 23);
        c.set(Calendar.MINUTE, from ? 0 : 59);
        c.set(Calendar.SECOND, 0);
        return c.getTimeInMillis();
    }

    /**
     * The text cut to maxLength characters (an ellipsis marks the cut). With highlight, every
     * occurrence of match in it, ignoring case, gets a highlighted background.
     */
    public static CharSequence highlightMatch(ComponentActivity act, String text, String match, int maxLength, boolean highlight) {
        if (text == null)
            text = "";
        // The cut keeps maxLength characters plus the ellipsis. For example, "Haircut and colour"
        // with maxLength 7 becomes "Haircut…", 8 characters, and the search and spans then run on
        // this shortened text.
        if (text.length() > maxLength)
            text = text.substring(0, maxLength) + "\u2026";
        SpannableString result = new SpannableString(text);
        // A null or empty match, or highlight false, returns the cut text without spans.
        if (highlight && match != null && !match.isEmpty()) {
            for (int i = 0; i + match.length() <= text.length(); i++) {
                if (text.regionMatches(true, i, match, 0, match.length())) {
                    result.setSpan(new BackgroundColorSpan(HIGHLIGHT_COLOR), i, i + match.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // Jumps past the match so spans never overlap; in "aaaa" the match "aa" marks
                    // 0–2 and 2–4, not 1–3.
                    i += match.length() - 1;
                }
            }
        }
        return result;
    }

    private static void initSelection(final ComponentActivity act, final int[] ids) {
        final ViewGroup rows = act.findViewById(ids[0]);
        // Rows already in the container when this runs get no long-click listener.
        rows.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View row) {
                row.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        showSelection(act, ids, true);
                        // The long-clicked row's index in ids[0] picks the check box row at the
                        // same index in ids[1].
                        ItemCheckBox checkBox = checkBoxAt(act, ids, rows.indexOfChild(v));
                        if (checkBox != null)
                            checkBox.setChecked(true);
                        // Returning true consumes the long click, so no normal click follows it.
                        return true;
                    }
                });
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
        ((CompoundButton) act.findViewById(ids[4])).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                // Select-all copies its new state to every row check box.
                int n = ((ViewGroup) act.findViewById(ids[1])).getChildCount();
                for (int i = 0; i < n; i++) {
                    ItemCheckBox checkBox = checkBoxAt(act, ids, i);
                    if (checkBox != null)
                        checkBox.setChecked(checked);
                }
            }
        });
    }

    private static void showSelection(ComponentActivity act, int[] ids, boolean show) {
        int visibility = show ? View.VISIBLE : View.GONE;
        act.findViewById(ids[1]).setVisibility(visibility);
        act.findViewById(ids[2]).setVisibility(visibility);
        act.findViewById(ids[3]).setVisibility(visibility);
        if (!show)
            ((CompoundButton) act.findViewById(ids[4])).setChecked(false);
    }

    /** The check box of row i of the check box column, or null. */
    private static ItemCheckBox checkBoxAt(ComponentActivity act, int[] ids, int i) {
        ViewGroup boxes = act.findViewById(ids[1]);
        // Returns the first ItemCheckBox among the direct children of row i; boxes nested deeper
        // are not found.
        if (i < 0 || i >= boxes.getChildCount() || !(boxes.getChildAt(i) instanceof ViewGroup))
            return null;
        ViewGroup row = (ViewGroup) boxes.getChildAt(i);
        for (int k = 0; k < row.getChildCount(); k++)
            if (row.getChildAt(k) instanceof ItemCheckBox)
                return (ItemCheckBox) row.getChildAt(k);
        return null;
    }

    private static int deleteChecked(ComponentActivity act, DatabaseHelper db, boolean countOnly, int[] ids) {
        int count = 0;
        int n = ((ViewGroup) act.findViewById(ids[1])).getChildCount();
        for (int i = 0; i < n; i++) {
            ItemCheckBox checkBox = checkBoxAt(act, ids, i);
            if (checkBox == null || !checkBox.isChecked())
                continue;
            count++;
            // With countOnly, nothing is logged, deleted, rescheduled or notified.
            if (!countOnly) {
                // As the main screen deletes one appointment: log it while the row exists, delete.
                AppointmentLogger.log(checkBox.itemId, 2, act, db);
                ItemRepository.deleteItem(checkBox.itemId, act, db);
            }
        }
        // Alarms are rescheduled and the change is notified once, after the loop, and only when at
        // least one appointment was deleted.
        if (!countOnly && count > 0) {
            new AlarmScheduler().schedule(act.getApplicationContext(), db);
            new ChangeNotifier().notifyChanged(act, System.currentTimeMillis(), 2);
        }
        return count;
    }
}
