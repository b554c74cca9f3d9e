/*
 * Turns the extras y, m, d and vd into a start and an end Calendar and passes them to
 * ReportWriter: directly for the grid report, and through the app's shared preferences for the
 * summary report. The screen closes only when the export's result starts with "/HTML/". The helper
 * opened in onCreate is shared by both buttons and closed in onDestroy.
 */
package gmin.app.reservations.hr.free.rpt;

import app.report.ReportWriter;
import app.settings.DatabaseHelper;
import app.settings.SettingsStore;
import app.settings.ViewStyler;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.activity.ComponentActivity;

import gmin.app.reservations.hr.free.R;

import java.util.Calendar;

/**
 * The reports of the days the main screen shows (extras y, m, d = the first shown day, vd = the
 * number of shown days): the grid report (at most 10 day columns) or the summary report. Each
 * opens in the report viewer.
 */
public class SelRsvItems4rptDlg extends ComponentActivity {

    /**
     * With vd 14, the grid gets 10 day columns, while the summary still covers all 14 days.
     */
    static final int MAX_GRID_DAYS = 10;

    DatabaseHelper dbHelper = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ViewStyler.setTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reports);
        dbHelper = new DatabaseHelper(getApplicationContext());

        findViewById(R.id.rptGrid).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A failed export stays on this screen, under its error dialog.
                if (ReportWriter.exportMonthlyReport(SelRsvItems4rptDlg.this, dbHelper, new SettingsStore(getApplicationContext()),
                        -1, rangeStart(), rangeEnd(Math.min(getIntent().getIntExtra("vd", 1), MAX_GRID_DAYS)), true).startsWith("/HTML/"))
                    finish();
            }
        });
        findViewById(R.id.rptSummary).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The summary report reads its range from these preferences.
                getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).edit()
                        .putLong(getString(R.string.prefs_prnt_lst_range_start), rangeStart().getTimeInMillis())
                        .putLong(getString(R.string.prefs_prnt_lst_range_end), rangeEnd(getIntent().getIntExtra("vd", 1)).getTimeInMillis())
                        .commit();
                // commit writes synchronously, so the range is stored before exportDailySummary
                // reads it; apply would write it in the background.
                if (ReportWriter.exportDailySummary(SelRsvItems4rptDlg.this, dbHelper, true).startsWith("/HTML/"))
                    finish();
            }
        });
    }

    /** 00:00 of the first shown day. */
    Calendar rangeStart() {
        Calendar start = Calendar.getInstance();
        // clear zeroes the hour, minute, second and millisecond, so the range starts at
        // 00:00:00.000 rather than at the current time of day.
        start.clear();
        start.set(getIntent().getIntExtra("y", -1), getIntent().getIntExtra("m", -1), getIntent().getIntExtra("d", -1));
        return start;
    }

    /** The last second of the days-th day from the first shown day. */
    Calendar rangeEnd(int days) {
        Calendar end = rangeStart();
        // Example: start 6 May 2030 and days 7 gives 13 May 00:00:00, minus one second gives 12
        // May 23:59:59, so the end is inclusive; days 1 ends at 23:59:59 of the first day.
        end.add(Calendar.DATE, days);
        end.add(Calendar.SECOND, -1);
        return end;
    }

    @Override
    protected void onDestroy() {
        if (dbHelper != null)
            dbHelper.close();
        super.onDestroy();
    }
}
