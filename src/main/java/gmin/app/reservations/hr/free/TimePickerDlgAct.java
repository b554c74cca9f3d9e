/*
 * Builds two number wheels, hours 0 to 24 and minutes in steps of mg, and returns the picked time
 * together with the time it opened on. The starting hour is clamped into 0 to 24 and the minute is
 * rounded down to the step. On OK the minute index is multiplied back by the step, and hour 24
 * forces minute 0, so a time past 24:00 is never returned.
 */
package gmin.app.reservations.hr.free;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;

/**
 * Picks a time. Started with h, m (the time shown; now when missing), mg (the minute step, 1 when
 * missing), svi (the id of the field that asked) and tt (a title; empty shows none). Returns the
 * picked h, m, the given time as fh, fm, and svi unchanged. Hours run 0 to 24, so an end at 24:00
 * can be shown and kept.
 */
public class TimePickerDlgAct extends Activity {
    private int fromHour, fromMinute;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time_picker);
        Calendar now = Calendar.getInstance();
        fromHour = getIntent().getIntExtra("h", now.get(Calendar.HOUR_OF_DAY));
        fromMinute = getIntent().getIntExtra("m", now.get(Calendar.MINUTE));
        // A step of 0 or below is raised to 1, which keeps the divisions below defined.
        final int step = Math.max(1, getIntent().getIntExtra("mg", 1));
        String title = getIntent().getStringExtra("tt");
        if (title != null && title.length() > 0) {
            ((TextView) findViewById(R.id.txtTimePickerTitle)).setText(title);
            findViewById(R.id.txtTimePickerTitle).setVisibility(View.VISIBLE);
        }
        final NumberPicker hourPicker = (NumberPicker) findViewById(R.id.npTimeHour);
        hourPicker.setMinValue(0);
        hourPicker.setMaxValue(24);
        hourPicker.setValue(Math.max(0, Math.min(24, fromHour)));
        // The minute wheel shows the multiples of the step; a time off the grid shows the step below it.
        String[] minutes = new String[(59 / step) + 1];
        for (int i = 0; i < minutes.length; i++) {
            minutes[i] = String.format(Locale.getDefault(), "%02d", i * step);
        }
        final NumberPicker minutePicker = (NumberPicker) findViewById(R.id.npTimeMinute);
        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(minutes.length - 1);
        minutePicker.setDisplayedValues(minutes);
        // fromMinute 50 with step 15 gives index 3, shown as 45; the clamp covers minutes above 59
        // or below 0.
        minutePicker.setValue(Math.max(0, Math.min(minutes.length - 1, fromMinute / step)));

        findViewById(R.id.btnTimeOk).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent result = new Intent();
                int hour = hourPicker.getValue();
                result.putExtra("h", hour);
                // Hour 24 forces minute 0; otherwise the minute is the index times the step, so
                // index 3 at step 15 gives 45.
                result.putExtra("m", hour == 24 ? 0 : minutePicker.getValue() * step);
                result.putExtra("fh", fromHour);
                // fh and fm are the raw start values, before any clamping or rounding.
                result.putExtra("fm", fromMinute);
                result.putExtra("svi", getIntent().getIntExtra("svi", -1));
                setResult(RESULT_OK, result);
                finish();
            }
        });
        findViewById(R.id.btnTimeCancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }
}
