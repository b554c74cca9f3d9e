/*
 * Builds a flat text list once in onCreate. One query lists the groups, and for each group a
 * second query fetches its members, whose lines are indented under the group line. A
 * DatabaseHelper opened and closed here does all the reads, and the result is shown through a
 * plain ArrayAdapter.
 */
package gmin.app.reservations.hr.free;

import app.settings.DatabaseHelper;
import app.settings.ViewStyler;

import android.database.Cursor;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import java.util.ArrayList;

/**
 * The customer groups of the group tables SettingsStore.initDatabase creates: each group of
 * automatic_group_table by name, followed by the clients that groups_table puts in it
 * (group_id = the group's _id, group_contact_id = the client's _id).
 */
public class ActGroupMenuItems extends ComponentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewStyler.setTheme(this);
        setContentView(R.layout.misc_list_screen);
        ((TextView) findViewById(R.id.misc_title)).setText(R.string.misc_groups);

        ArrayList<String> lines = new ArrayList<>();
        DatabaseHelper db = new DatabaseHelper(this);
        try {
            // Groups are sorted by name, ignoring case.
            Cursor groups = db.getReadableDatabase().query(getString(R.string.automatic_group_table),
                    new String[] {"_id", getString(R.string.automatic_group_name)}, null, null, null, null,
                    getString(R.string.automatic_group_name) + " COLLATE NOCASE");
            while (groups.moveToNext()) {
                lines.add(groups.getString(1));
                // The subquery picks the contact ids linked to the current group, and the group id
                // is bound as a string parameter.
                Cursor members = db.getReadableDatabase().rawQuery("SELECT " + getString(R.string.client_first_name) + ", "
                        + getString(R.string.client_last_name) + " FROM " + getString(R.string.clients_table_name)
                        + " WHERE _id IN (SELECT " + getString(R.string.group_contact_id) + " FROM " + getString(R.string.groups_table)
                        + " WHERE " + getString(R.string.group_id) + " = ?) ORDER BY " + getString(R.string.client_last_name) + " COLLATE NOCASE",
                        new String[] {"" + groups.getLong(0)});
                while (members.moveToNext()) {
                    // Four spaces set the member under its group. The name reads last name, then
                    // first name, trimmed, so a blank first name leaves no trailing space.
                    lines.add("    " + (members.getString(1) + " " + members.getString(0)).trim());
                }
                members.close();
            }
            groups.close();
        } catch (android.database.SQLException e) {
            // the group tables do not exist before initDatabase has run
        }
        // The database is closed on both paths, including after a SQLException.
        db.close();
        ListView list = findViewById(R.id.misc_list);
        // With no groups the list is empty, and misc_empty is shown instead.
        list.setEmptyView(findViewById(R.id.misc_empty));
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, lines));
    }
}
