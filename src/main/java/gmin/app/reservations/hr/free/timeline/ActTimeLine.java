/*
 * Shows the client named by extra "pi" as the title, then lists that client's appointments still
 * in the slot state, ordered by their date and time columns. Each row becomes one text line:
 * weekday, date, start and end time, plus the description on a second line when it is not empty.
 * The database is opened and closed within onCreate, and the adapter only gets the finished
 * strings.
 */
package gmin.app.reservations.hr.free.timeline;

import app.settings.DatabaseHelper;
import app.settings.DateFormatter;
import app.settings.ItemDetailsReader;
import app.settings.ViewStyler;

import android.database.Cursor;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import gmin.app.reservations.hr.free.R;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * One customer's appointments in the grid, in time order. Extra "pi" (Long) = the client's _id.
 */
public class ActTimeLine extends ComponentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewStyler.setTheme(this);
        setContentView(R.layout.misc_list_screen);
        // A missing extra gives -1, and the query then matches no client rows with that id.
        long clientId = getIntent().getLongExtra("pi", -1);

        DatabaseHelper db = new DatabaseHelper(this);
        TextView title = findViewById(R.id.misc_title);
        title.setText(ItemDetailsReader.readField(this, db, clientId, 2));

        ArrayList<String> lines = new ArrayList<>();
        String y = getString(R.string.appointment_year), m = getString(R.string.appointment_month_of_year), d = getString(R.string.appointment_day_of_month);
        String h = getString(R.string.appointment_hour_of_day), min = getString(R.string.appointment_minute);
        // Rows with _id 0 or below are left out, and so are parked appointments, which are not in
        // the slot state.
        Cursor cursor = db.getReadableDatabase().query(getString(R.string.appointments_table_name),
                new String[] {y, m, d, h, min, getString(R.string.appointment_end_hour), getString(R.string.appointment_end_minute),
                        getString(R.string.appointment_description)},
                getString(R.string.appointment_user_id) + " = ? AND " + getString(R.string.appointment_state) + " = ? AND _id > 0",
                new String[] {"" + clientId, "" + getResources().getInteger(R.integer.appointment_state_slot)}, null, null,
                y + ", " + m + ", " + d + ", " + h + ", " + min);
        while (cursor.moveToNext()) {
            Calendar day = Calendar.getInstance();
            // The stored month is 0-based, as Calendar counts it. This Calendar feeds only the
            // weekday and the date; the times are formatted straight from the columns.
            day.set(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2), cursor.getInt(3), cursor.getInt(4));
            String text = cursor.getString(7);
            lines.add(DateFormatter.formatWeekday(this, day) + " " + DateFormatter.formatDate(this, day) + "  "
                    + DateFormatter.formatTime(this, cursor.getInt(3), cursor.getInt(4)) + " - "
                    + DateFormatter.formatTime(this, cursor.getInt(5), cursor.getInt(6))
                    + (text == null || text.isEmpty() ? "" : "\n" + text));
        }
        cursor.close();
        // Safe to close here, because the lines are plain strings and hold no cursor.
        db.close();
        ListView list = findViewById(R.id.misc_list);
        // With no matching appointments, the empty view is shown instead of the list.
        list.setEmptyView(findViewById(R.id.misc_empty));
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, lines));
    }
}
