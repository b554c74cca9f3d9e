package gmin.app.reservations.hr.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.settings.SettingsStore;

import gmin.app.reservations.hr.free.tdl.ToDoTasksActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The to-do tasks (main menu, to-do) and the to-do report. */
@RunWith(RobolectricTestRunner.class)
public class TodoJobsTest extends SearchBaseTest {
    ToDoTasksActivity todo;

    void add(String title, String time, int link) {
        ((TextView) todo.findViewById(R.id.todoTitle)).setText(title);
        ((TextView) todo.findViewById(R.id.todoTime)).setText(time);
        ((Spinner) todo.findViewById(R.id.todoLink)).setSelection(link);
        todo.findViewById(R.id.todoAdd).performClick();
    }

    String export(int filter) throws Exception {
        ((Spinner) todo.findViewById(R.id.todoFilter)).setSelection(filter);
        todo.findViewById(R.id.todoExport).performClick();
        String html = viewedReport();
        assertTrue(html.contains(todo.getResources().getStringArray(R.array.todo_filters)[filter]));
        return html;
    }

    @Test
    public void addsTasksMarksOneDoneAndExportsPerFilter() throws Exception {
        appt(day(2), 9, client("Ann", "Alder"), 1, "Colouring", "");
        todo = open(cs.mainMenuCallback, R.id.menu_todo);
        add("Call supplier", "08:00", 0);
        add("Order towels", "09:00", 0);
        add("Prepare dye", "10:00", 1); // linked to the appointment
        LinearLayout list = todo.findViewById(R.id.todoList);
        assertEquals(3, list.getChildCount());
        list.getChildAt(1).performClick(); // "Order towels" done

        String all = export(0), linked = export(1);
        SettingsStore.updateSetting(app, s(R.string.config_storage_path), ""); // written under external storage
        String unlinked = export(2);
        assertTrue(all, all.contains("Call supplier") && all.contains("Colouring") && !all.contains("Order towels"));
        assertTrue(linked, linked.contains("Colouring") && !linked.contains("Call supplier"));
        assertTrue(unlinked, unlinked.contains("Call supplier") && !unlinked.contains("Colouring"));
    }
}
