/*
 * Shows a date picker limited to 1971 through 2100 and returns the chosen date together with the
 * date it opened on. The starting date comes from the extras or from today; OK returns both dates,
 * while Cancel returns RESULT_CANCELED with no data.
 */
package gmin.app.reservations.hr.free;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Picks a date. Started with y, m, d (month 0-based; today when missing) and svi, the id of the
 * view or menu entry that asked. Returns the picked y, m, d, the given date as fy, fm, fd, and
 * svi unchanged.
 */
public class DatePickerAct extends Activity {
    private int fromYear, fromMonth, fromDay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_date_picker);
        Calendar today = Calendar.getInstance();
        // Each missing extra falls back on its own, so a caller giving only y keeps today's month
        // and day.
        fromYear = getIntent().getIntExtra("y", today.get(Calendar.YEAR));
        fromMonth = getIntent().getIntExtra("m", today.get(Calendar.MONTH));
        fromDay = getIntent().getIntExtra("d", today.get(Calendar.DAY_OF_MONTH));
        final DatePicker picker = (DatePicker) findViewById(R.id.datePicker);
        // The screens that ask accept the years 1971 to 2100 only.
        picker.setMinDate(new GregorianCalendar(1971, Calendar.JANUARY, 1).getTimeInMillis());
        picker.setMaxDate(new GregorianCalendar(2100, Calendar.DECEMBER, 31).getTimeInMillis());
        // The month is 0-based, as in Calendar: 0 is January.
        picker.updateDate(fromYear, fromMonth, fromDay);

        findViewById(R.id.btnDateOk).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent result = new Intent();
                result.putExtra("y", picker.getYear());
                result.putExtra("m", picker.getMonth());
                result.putExtra("d", picker.getDayOfMonth());
                // fy, fm and fd repeat the start date, whatever the user picked.
                result.putExtra("fy", fromYear);
                result.putExtra("fm", fromMonth);
                result.putExtra("fd", fromDay);
                // The value is -1 when the caller gave no svi.
                result.putExtra("svi", getIntent().getIntExtra("svi", -1));
                setResult(RESULT_OK, result);
                finish();
            }
        });
        findViewById(R.id.btnDateCancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // No Intent is set, so the caller gets null data with RESULT_CANCELED.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }
}
