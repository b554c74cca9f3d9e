/*
 * onCreate pre-fills the date and time inputs, fills the link spinner through loadAppointments and
 * then draws the list through showTasks. This order matters: each row looks up its appointment
 * text in linkNames, which loadAppointments fills. Adding a task checks the title and the due date
 * and time, inserts the row with the chosen link id and redraws the list. A check box writes its
 * task's done flag at once, and the export button passes the filter spinner's position to
 * ReportWriter.
 */
package gmin.app.reservations.hr.free.tdl;

import app.report.ReportWriter;
import app.settings.ColorResolver;
import app.settings.DatabaseHelper;
import app.settings.EventRecord;
import app.settings.TaskListProvider;
import app.settings.ViewStyler;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.activity.ComponentActivity;

import gmin.app.reservations.hr.free.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

/**
 * The to-do tasks: the list of the tasks (a check box marks one done), a form to add one (title,
 * due date and time, optionally linked to an appointment), and the export of the to-do report for
 * all tasks, the linked ones or the unlinked ones.
 */
public class ToDoTasksActivity extends ComponentActivity {

    DatabaseHelper dbHelper = null;

    /** Ids of the appointments offered in todoLink; index 0 is "no appointment" (-1). */
    final ArrayList<Long> linkIds = new ArrayList<>();
    /** Text of each appointment id offered, also shown beside the tasks linked to it. */
    final HashMap<Long, String> linkNames = new HashMap<>();

    /**
     * All three formats use Locale.US so digits and separators stay ASCII whatever the device
     * locale. The date and time formats pre-fill the inputs in exactly the form that dueFormat,
     * joined with one space, parses back.
     */
    final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.US);
    final SimpleDateFormat dueFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ViewStyler.setTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_todo);
        dbHelper = new DatabaseHelper(getApplicationContext());
        // Strict parsing rejects impossible input such as "2030-02-30 10:00" instead of rolling it
        // over to 2 March.
        dueFormat.setLenient(false);

        Calendar now = Calendar.getInstance();
        ((EditText) findViewById(R.id.todoDate)).setText(dateFormat.format(now.getTime()));
        ((EditText) findViewById(R.id.todoTime)).setText(timeFormat.format(now.getTime()));
        // Called once: it appends to linkIds and linkNames without clearing them.
        loadAppointments();

        findViewById(R.id.todoAdd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addTask();
            }
        });
        findViewById(R.id.todoExport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int filterMode = ((Spinner) findViewById(R.id.todoFilter)).getSelectedItemPosition();
                ReportWriter.exportTodoReport(filterMode, 0, 0, Long.MAX_VALUE, ToDoTasksActivity.this, dbHelper);
            }
        });
        showTasks();
    }

    @Override
    protected void onDestroy() {
        if (dbHelper != null)
            dbHelper.close();
        super.onDestroy();
    }

    /**
     * The header text of the to-do report: which tasks it lists.
     */
    public static String describeFilter(int filterMode, int bPeriod, int cPeriod, Activity activity) {
        // filterMode must be a valid index into the array, or this throws
        // ArrayIndexOutOfBoundsException.
        return activity.getResources().getStringArray(R.array.todo_filters)[filterMode];
    }

    /**
     * The start of the appointment in ms, or -1 when there is no such appointment.
     */
    public static long getReservationTime(Long reservationId, Activity activity, DatabaseHelper dbHelper) {
        // A null reservationId becomes the text "null", which matches no _id, so the result is -1.
        Cursor cursor = dbHelper.getReadableDatabase().query(activity.getString(R.string.reservations_table_name),
                new String[]{activity.getString(R.string.reservation_time_year), activity.getString(R.string.reservation_time_month),
                        activity.getString(R.string.reservation_time_day), activity.getString(R.string.reservation_time_hour),
                        activity.getString(R.string.reservation_time_minute)},
                BaseColumns._ID + " = ?", new String[]{"" + reservationId}, null, null, null);
        long time = -1;
        if (cursor.moveToFirst()) {
            Calendar c = Calendar.getInstance();
            // clear zeroes the seconds and milliseconds, so the result is the exact start minute
            // in local time.
            c.clear();
            c.set(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2), cursor.getInt(3), cursor.getInt(4));
            time = c.getTimeInMillis();
        }
        cursor.close();
        return time;
    }

    /** Offers the appointments from today on for a link, each as its date, time, customer and title. */
    void loadAppointments() {
        ArrayList<String> labels = new ArrayList<>();
        // Index 0 stands for "no appointment", so a spinner position is always the matching index
        // into linkIds.
        linkIds.add(-1L);
        labels.add(getString(R.string.todo_no_link));
        HashMap names = ColorResolver.getNameMap(this, dbHelper);
        // Only the hour and minute are zeroed, so the cut-off is the start of today. At 15:00, an
        // appointment today at 09:00 is still offered.
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        String year = getString(R.string.reservation_time_year), month = getString(R.string.reservation_time_month),
                day = getString(R.string.reservation_time_day), hour = getString(R.string.reservation_time_hour),
                minute = getString(R.string.reservation_time_minute);
        // Rows marked as permanently deleted are left out. Ordering by the five date columns puts
        // the spinner entries in time order.
        Cursor cursor = dbHelper.getReadableDatabase().query(getString(R.string.reservations_table_name),
                new String[]{BaseColumns._ID, year, month, day, hour, minute,
                        getString(R.string.reservation_customer_id), getString(R.string.reservation_title)},
                getString(R.string.reservation_removal_flag) + " <> ?",
                new String[]{"" + getResources().getInteger(R.integer.FLAG_DELETED_INT_PERMANENT)},
                null, null, year + "," + month + "," + day + "," + hour + "," + minute);
        while (cursor.moveToNext()) {
            Calendar c = Calendar.getInstance();
            c.set(cursor.getInt(1), cursor.getInt(2), cursor.getInt(3), cursor.getInt(4), cursor.getInt(5));
            // The date is spread over five columns, so past appointments are filtered here rather
            // than in the query.
            if (c.before(today))
                continue;
            // Example label: "2030-05-06 10:30  Ann Lee Cut"; the customer name comes from the id
            // in column 6.
            String label = dueFormat.format(c.getTime()) + "  " + names.get(cursor.getLong(6)) + " " + cursor.getString(7);
            linkIds.add(cursor.getLong(0));
            linkNames.put(cursor.getLong(0), label);
            labels.add(label);
        }
        cursor.close();
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ((Spinner) findViewById(R.id.todoLink)).setAdapter(adapter);
    }

    void addTask() {
        EditText title = findViewById(R.id.todoTitle);
        EditText date = findViewById(R.id.todoDate);
        // A blank title marks the field with an error and saves nothing.
        if (title.getText().toString().trim().isEmpty()) {
            title.setError(getString(R.string.todo_bad_input));
            return;
        }
        long due;
        try {
            // Example: date "2030-05-06" and time "10:30" parse to 10:30 local time on that day,
            // stored in ms.
            due = dueFormat.parse(date.getText().toString().trim() + " "
                    + ((EditText) findViewById(R.id.todoTime)).getText().toString().trim()).getTime();
        } catch (ParseException e) {
            date.setError(getString(R.string.todo_bad_input));
            return;
        }
        ContentValues values = new ContentValues();
        values.put(getString(R.string.tdl_title), title.getText().toString().trim());
        values.put(getString(R.string.tdl_due), due);
        // Position 0 stores -1, so the task is not linked to any appointment.
        values.put(getString(R.string.tdl_cust_record_id), linkIds.get(((Spinner) findViewById(R.id.todoLink)).getSelectedItemPosition()));
        values.put(getString(R.string.tdl_rule_id), -1);
        values.put(getString(R.string.tdl_done), 0);
        values.put(getString(R.string.tdl_notes), "");
        values.put(getString(R.string.tdl_comments), "");
        dbHelper.getWritableDatabase().insert(getString(R.string.tdl_table_name), null, values);
        // Only the title is cleared; the date, time and link stay set for the next task.
        title.setText("");
        showTasks();
    }

    /** One row a task: a check box (done) with its due time, title and linked appointment. */
    void showTasks() {
        LinearLayout list = findViewById(R.id.todoList);
        list.removeAllViews();
        for (final EventRecord task : TaskListProvider.getTasks(this, dbHelper)) {
            ContentValues values = task.getValues();
            // A link of -1 is never a key of linkNames, so unlinked tasks get no appointment
            // suffix.
            long link = values.getAsLong(getString(R.string.tdl_cust_record_id));
            CheckBox row = new CheckBox(this);
            row.setText(dueFormat.format(values.getAsLong(getString(R.string.tdl_due))) + "  "
                    + values.getAsString(getString(R.string.tdl_title))
                    + (linkNames.containsKey(link) ? "  (" + linkNames.get(link) + ")" : ""));
            // Set before the listener is attached, so showing the stored state does not write it
            // back.
            row.setChecked(values.getAsInteger(getString(R.string.tdl_done)) == 1);
            row.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    ContentValues done = new ContentValues();
                    done.put(getString(R.string.tdl_done), checked ? 1 : 0);
                    // Updates only the done column of this task's row; the list is not redrawn,
                    // because the check box already shows the new state.
                    dbHelper.getWritableDatabase().update(getString(R.string.tdl_table_name), done,
                            BaseColumns._ID + " = ?", new String[]{"" + task.getId()});
                }
            });
            list.addView(row);
        }
    }
}
