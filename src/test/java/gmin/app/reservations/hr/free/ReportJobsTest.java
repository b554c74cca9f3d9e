/*
 * Builds appointments on days 0, 1, 3, 12 and 20 counted from the first shown day, switches the
 * main screen to fourteen shown days, and runs both report kinds from the report dialog, checking
 * the HTML each one renders. The grid report holds at most ten day columns, so the day-12
 * appointment is left out, while the summary lists every shown day, including a row whose client
 * id has no client. Both leave out day 20, which lies past the fourteen shown days.
 */
package gmin.app.reservations.hr.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Message;

import app.settings.DateFormatter;
import app.settings.SettingsStore;

import gmin.app.reservations.hr.free.rpt.SelRsvItems4rptDlg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

/** The grid and summary reports of the shown days (main menu, reports). */
@RunWith(RobolectricTestRunner.class)
public class ReportJobsTest extends SearchBaseTest {

    boolean lists(String html, String... titles) {
        for (String t : titles) if (!html.contains(t)) return false;
        return true;
    }

    @Test
    public void bothReportsListTheShownDaysWithTotals() throws Exception {
        Calendar first = Calendar.getInstance();
        // The first shown day comes from the screen's selected date, so offsets match the columns.
        first.set(cs.mSelectedYear, cs.mSelectedMonth, cs.mSelectedDay);
        long ann = client("Ann", "Alder");
        // Each pair is {day offset, start hour}; the title names the offset, e.g. "Appt3".
        for (int[] d : new int[][] {{0, 9}, {1, 13}, {3, 16}, {12, 10}, {20, 10}}) {
            Calendar c = (Calendar) first.clone();
            c.add(Calendar.DATE, d[0]);
            appt(c, d[1], ann, 1, "Appt" + d[0], "");
            if (d[0] == 12) appt(c, 12, ann + 1, 1, "Orphan", ""); // its client is gone
        }
        // An empty storage path sends the report files to external storage.
        SettingsStore.updateSetting(app, s(R.string.config_storage_path), ""); // written under external storage
        Message fourteenDays = new Message();
        fourteenDays.arg1 = R.id.menu_days_shown; // the main menu's shown-days entry: 7 -> 14
        cs.mainMenuCallback.handleMessage(fourteenDays);
        SelRsvItems4rptDlg dialog = open(cs.mainMenuCallback, R.id.menu_report);
        dialog.findViewById(R.id.rptGrid).performClick();
        String grid = viewedReport();
        // at most 10 day columns: the appointment on the 13th shown day is left out
        assertTrue(grid, lists(grid, "Appt0", "Appt1", "Appt3", s(R.string.events_total_colon)) && !grid.contains("Appt12"));
        // split with limit -1 keeps trailing pieces, so the count of pieces minus one is the
        // number of gc3 blocks: one each for days 0, 1 and 3.
        assertEquals(3, grid.split("class=\"gc3\"", -1).length - 1); // one block a day column shows
        // the 13:00 block of the second day lies at the ruler's 13:00, though the ruler starts at 9:00, before opening
        String mark = grid.replaceAll("(?s).*top: (\\d+)px; left: \\d+px;\">" + DateFormatter.formatTime(app, 13, 0) + "<.*", "$1");
        assertTrue(grid, grid.contains("top: " + (Integer.parseInt(mark) - 2) + "px; left: 221px; width"));

        dialog = open(cs.mainMenuCallback, R.id.menu_report);
        dialog.findViewById(R.id.rptSummary).performClick();
        String summary = viewedReport();
        assertTrue(summary, lists(summary, "Orphan", "Appt0", "Appt1", "Appt3", "Appt12", s(R.string.events_total_colon)) && !summary.contains("Appt20"));
    }
}
