package gmin.app.reservations.hr.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.DatabaseUtils;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.settings.DateFormatter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;

/** The two searches of the main screen's search menu. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest extends SearchBaseTest {
    long ann, bob;
    final Calendar d1 = day(2), d2 = day(5);

    @Before
    public void twoClients() {
        ann = client("Ann", "Alder");
        bob = client("Bob", "Birch");
        appt(d1, 9, ann, 1, "Cut", "pay 5% now");
        appt(d2, 11, ann, 1, "Dye", "pay later");
        appt(day(800), 10, ann, 1, "Far", "beyond the date range");
        appt(d1, 10, bob, 1, "Trim", "pay 50 now");
    }

    SearchReservationActivity searchClient(String name) throws Exception {
        SearchReservationActivity sr = open(cs.m_cbSearch, R.id.search_by_client);
        assertEquals(2, ((AutoCompleteTextView) sr.findViewById(R.id.gsInput)).getAdapter().getCount());
        ((TextView) sr.findViewById(R.id.gsInput)).setText(name); // an exact name searches at once
        idle();
        return sr;
    }

    SearchReservationActivity searchText(String text) throws Exception {
        SearchReservationActivity sr = open(cs.m_cbSearch, R.id.search_from_to);
        ((TextView) sr.findViewById(R.id.gsInput)).setText(text);
        sr.findViewById(R.id.ivSearch).performClick();
        idle();
        return sr;
    }

    void assertShows(Calendar c) {
        assertEquals(Arrays.asList(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE)),
                Arrays.asList(cs.mSelectedYear, cs.mSelectedMonth, cs.mSelectedDay));
    }

    @Test
    public void searchByClientThenPickMovesTheGrid() throws Exception {
        SearchReservationActivity sr = searchClient("Alder Ann");
        LinearLayout rows = sr.findViewById(R.id.list_reservations);
        assertEquals(2, rows.getChildCount()); // not the one beyond the date range, not Bob's
        rows.getChildAt(1).performClick();
        returnResult(sr);
        assertShows(d2);
    }

    @Test
    public void textSearchTakesPercentLiterallyAndHighlightsIt() throws Exception {
        SearchReservationActivity sr = searchText("5%");
        LinearLayout rows = sr.findViewById(R.id.list_reservations);
        assertEquals(1, rows.getChildCount()); // "pay 50 now" does not match
        ViewGroup row = (ViewGroup) rows.getChildAt(0);
        Spanned notes = (Spanned) ((TextView) row.getChildAt(row.getChildCount() - 1)).getText();
        assertEquals("pay 5% now", notes.toString());
        assertEquals(4, notes.getSpanStart(notes.getSpans(0, notes.length(), BackgroundColorSpan.class)[0]));
    }

    @Test
    public void deletesTheCheckedRowAfterConfirming() throws Exception {
        SearchReservationActivity sr = searchClient("Alder Ann");
        LinearLayout rows = sr.findViewById(R.id.list_reservations);
        rows.getChildAt(0).performLongClick();
        assertEquals(View.VISIBLE, sr.findViewById(R.id.list_selected_items).getVisibility());
        sr.findViewById(R.id.ibClear).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.yes_button).performClick();
        idle();
        assertEquals(1, rows.getChildCount());
        assertEquals(3, DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), s(R.string.appointments_table_name)));
    }

    /** The range that follows the default one (a year back to a year on) starts the day after it ends. */
    static String nextRangeStart() {
        Calendar c = day(1);
        c.add(Calendar.YEAR, 1);
        return DateFormatter.formatLongDate(null, c) + "  -  ";
    }

    @Test
    public void filterPopupClosesTheSelectionAndExportsTheNextRangeToTheViewer() throws Exception {
        SearchReservationActivity sr = searchClient("Alder Ann");
        ((LinearLayout) sr.findViewById(R.id.list_reservations)).getChildAt(0).performLongClick();
        sr.findViewById(R.id.datesPanel).performClick();
        popup().findViewById(R.id.item_close_selection).performClick();
        idle();
        assertEquals(View.GONE, sr.findViewById(R.id.list_selected_items).getVisibility());
        sr.findViewById(R.id.datesPanel).performClick();
        popup().findViewById(R.id.filterNext).performClick();
        idle();
        assertTrue(((TextView) sr.findViewById(R.id.datesBar)).getText().toString().startsWith(nextRangeStart()));
        assertEquals(1, ((LinearLayout) sr.findViewById(R.id.list_reservations)).getChildCount()); // only "Far" lies in it
        sr.findViewById(R.id.datesPanel).performClick();
        popup().findViewById(R.id.item_export_filter).performClick();
        idle();
        String html = viewedReport();
        assertTrue(html, html.contains("Far") && !html.contains("Cut") && !html.contains("Trim"));
    }

    @Test
    public void textSearchBoxesChooseTheSearchedFields() throws Exception {
        SearchReservationActivity sr = searchText("pay");
        LinearLayout rows = sr.findViewById(R.id.list_reservations);
        assertEquals(3, rows.getChildCount());
        sr.findViewById(R.id.datesPanel).performClick();
        assertEquals("Search notes", ((TextView) popup().findViewById(R.id.nearest_menu)).getText().toString());
        ((android.widget.CheckBox) popup().findViewById(R.id.nearest_menu)).setChecked(false);
        idle();
        assertEquals(0, rows.getChildCount()); // "pay" stands in the notes only
        sr.findViewById(R.id.datesPanel).performClick();
        ((android.widget.CheckBox) popup().findViewById(R.id.filterMenuGps)).setChecked(false);
        idle();
        assertEquals(0, rows.getChildCount());
        assertNull(ShadowToast.getLatestToast()); // no field to search finds nothing, and is no error
        sr.findViewById(R.id.datesPanel).performClick();
        popup().findViewById(R.id.item_export_filter).performClick();
        idle();
        String html = viewedReport();
        assertTrue(html, !html.contains("Cut") && !html.contains("Trim")); // the export searches no field either
    }

    @Test
    public void customerSearchListsExportsClearsAndPicks() throws Exception {
        long zed = insert(R.string.servants_table_name, R.string.servant_first_name, "Zed", R.string.servant_last_name, "Zimmer");
        appt(day(1), 8, bob, zed, "One", "");
        appt(day(3), 8, ann, zed, "Two", "");
        appt(day(4), 8, ann, zed, "Three", "");
        appt(day(5), 8, bob + 1, zed, "Four", ""); // its client is gone
        SearchServiceReservationActivity ss = open(cs.m_cbSearch, R.id.search_by_resource);
        ss.findViewById(R.id.bMN).performClick();
        ShadowAlertDialog picker = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        picker.clickOnItem(Arrays.asList(picker.getItems()).indexOf("Zed Zimmer"));
        idle();
        LinearLayout rows = ss.findViewById(R.id.listSmall);
        assertEquals(3, rows.getChildCount()); // not the one whose client is gone

        ss.findViewById(R.id.bMF).performClick();
        popup().findViewById(R.id.item_export_filter).performClick();
        idle();
        String html = viewedReport();
        assertTrue(html, html.contains("One") && html.contains("Two") && html.contains("Three") && html.contains("Four") && !html.contains("Cut"));
        ss.findViewById(R.id.bMF).performClick();
        popup().findViewById(R.id.filterNext).performClick();
        idle();
        assertTrue(((TextView) ss.findViewById(R.id.textDate)).getText().toString().startsWith(nextRangeStart()));
        assertEquals(0, rows.getChildCount());
        ss.findViewById(R.id.bMF).performClick();
        popup().findViewById(R.id.filterPrevious).performClick();
        idle();

        rows.getChildAt(0).performLongClick();
        ss.findViewById(R.id.bMC).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.yes_button).performClick();
        idle();
        assertEquals(2, rows.getChildCount());
        rows.getChildAt(1).performClick();
        returnResult(ss);
        assertShows(day(4));
    }
}
