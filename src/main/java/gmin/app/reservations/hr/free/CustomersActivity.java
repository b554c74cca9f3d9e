/*
 * Lists every clients row, sorted by last name and then first name without regard to case. A
 * tapped row is either opened for editing or returned to the caller. onResume rebuilds the adapter
 * together with the parallel ids and servants lists each time the screen shows, so a client saved
 * in CreateUserActivity appears on return. Click handlers index those lists by list position,
 * which is why all three are refilled together. In pick mode, a result from CreateUserActivity
 * also ends this screen with that client.
 */
package gmin.app.reservations.hr.free;

import app.settings.DatabaseHelper;
import app.settings.ViewStyler;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import java.util.ArrayList;

/**
 * The customers (clients table). With the boolean extra "ppm" (pick mode) a tap returns RESULT_OK
 * with long "pid" = the client's _id and "servant_db_id" = its servant; otherwise a tap opens the
 * client in CreateUserActivity. The button creates a new client.
 */
public class CustomersActivity extends ComponentActivity {
    private DatabaseHelper db;
    private boolean pickMode;
    /**
     * ids and servants hold the _id and servant id of each shown row at that row's list position.
     */
    private final ArrayList<Long> ids = new ArrayList<>();
    private final ArrayList<Long> servants = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewStyler.setTheme(this);
        setContentView(R.layout.misc_list_screen);
        db = new DatabaseHelper(this);
        pickMode = getIntent().getBooleanExtra("ppm", false);
        ((TextView) findViewById(R.id.misc_title)).setText(R.string.misc_customers);

        Button create = findViewById(R.id.misc_action);
        create.setText(R.string.misc_new_customer);
        create.setVisibility(View.VISIBLE);
        create.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openClient(-1);
            }
        });

        ListView list = findViewById(R.id.misc_list);
        list.setEmptyView(findViewById(R.id.misc_empty));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
                if (pickMode) {
                    returnClient(ids.get(position), servants.get(position));
                } else {
                    openClient(ids.get(position));
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not only after onCreate, so changes made in CreateUserActivity
        // show once it finishes.
        ArrayList<String> lines = new ArrayList<>();
        ids.clear();
        servants.clear();
        String first = getString(R.string.client_first_name), last = getString(R.string.client_last_name);
        String mobile = getString(R.string.client_cell_number), servant = getString(R.string.client_servant_id);
        Cursor cursor = db.getReadableDatabase().query(getString(R.string.clients_table_name),
                new String[] {"_id", first, last, mobile, servant}, null, null, null, null,
                last + " COLLATE NOCASE, " + first + " COLLATE NOCASE");
        while (cursor.moveToNext()) {
            ids.add(cursor.getLong(0));
            servants.add(cursor.getLong(4));
            // A row reads last name, first name, three spaces, then the mobile number; trim
            // removes the gap when a name part is empty.
            lines.add((cursor.getString(2) + " " + cursor.getString(1)).trim() + "   " + cursor.getString(3));
        }
        cursor.close();
        ((ListView) findViewById(R.id.misc_list)).setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, lines));
    }

    private void openClient(long id) {
        Intent intent = new Intent(this, CreateUserActivity.class);
        intent.putExtra("user_db_id", id);
        // Opened for a result so onActivityResult can return a client created while picking; an id
        // of -1 asks for a new client.
        startActivityForResult(intent, getResources().getInteger(R.integer.request_code_disp_user));
    }

    private void returnClient(long id, long servantId) {
        Intent result = new Intent();
        result.putExtra("pid", id);
        result.putExtra("servant_db_id", servantId);
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A client created while picking is the one picked.
        if (pickMode && resultCode == RESULT_OK && data != null && data.getLongExtra("user_db_id", -1) != -1) {
            // Servant 1 is used when the editor's result carries no servant id.
            returnClient(data.getLongExtra("user_db_id", -1), data.getLongExtra("servant_db_id", 1));
        }
    }

    @Override
    protected void onDestroy() {
        // Closes the helper opened in onCreate.
        db.close();
        super.onDestroy();
    }
}
