/*
 * Shows a form of six text fields and a servant spinner for one clients row. The form is filled
 * from the stored row when the given id resolves to one, and otherwise from the typed last name.
 * onCreate reads the extras, loadServants fills servantIds and the spinner in _id order, and save
 * reads the chosen servant back by spinner position. Save trims every field, refuses a row whose
 * first and last names are both empty, then inserts or updates and hands back the row id and the
 * servant id. The DatabaseHelper opened in onCreate is closed in onDestroy.
 */
package gmin.app.reservations.hr.free;

import app.settings.DatabaseHelper;
import app.settings.ItemDetailsReader;
import app.settings.ViewStyler;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.activity.ComponentActivity;

import java.util.ArrayList;

/**
 * Creates or edits one client. Receives long "user_db_id" (-1 = new), the typed name under the key
 * that is the value of R.string.client_last_name, and optionally long "servant_id". Save writes
 * the clients table and returns RESULT_OK with "user_db_id" and "servant_db_id".
 */
public class CreateUserActivity extends ComponentActivity {
    /**
     * FIELDS and COLUMNS are parallel: index i pairs an edit text with the column name held in the
     * matching string resource, so both arrays must keep the same length and order.
     */
    private static final int[] FIELDS = {R.id.cu_first_name, R.id.cu_last_name, R.id.cu_mobile, R.id.cu_email, R.id.cu_address, R.id.cu_notes};
    private static final int[] COLUMNS = {R.string.client_first_name, R.string.client_last_name, R.string.client_cell_number,
            R.string.client_email, R.string.client_address, R.string.client_notes};

    private DatabaseHelper db;
    private long userId;
    private final ArrayList<Long> servantIds = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewStyler.setTheme(this);
        setContentView(R.layout.activity_create_user);
        db = new DatabaseHelper(this);
        userId = getIntent().getLongExtra("user_db_id", -1);

        // A null result, as for id -1, makes the screen act as a new-client form below.
        ContentValues client = userId == -1 ? null : ItemDetailsReader.readItem(userId, this, db);
        // Servant 1 is the default when the caller gives none; a stored client replaces it with
        // its own servant.
        long servantId = getIntent().getLongExtra("servant_id", 1);
        if (client == null) {
            // Reset so that save inserts a new row rather than updating one that could not be
            // read.
            userId = -1;
            String typed = getIntent().getStringExtra(getString(R.string.client_last_name));
            ((EditText) findViewById(R.id.cu_last_name)).setText(typed == null ? "" : typed.trim());
        } else {
            for (int i = 0; i < FIELDS.length; i++) {
                String value = client.getAsString(getString(COLUMNS[i]));
                ((EditText) findViewById(FIELDS[i])).setText(value == null ? "" : value);
            }
            servantId = client.getAsLong(getString(R.string.client_servant_id));
        }
        loadServants(servantId);

        findViewById(R.id.cu_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    /**
     * Builds servantIds and the spinner labels in the same order, so a spinner position maps
     * directly to a servant _id.
     */
    private void loadServants(long selectedId) {
        ArrayList<String> names = new ArrayList<>();
        int selected = 0;
        Cursor cursor = db.getReadableDatabase().query(getString(R.string.servants_table_name),
                new String[] {"_id", getString(R.string.servant_first_name), getString(R.string.servant_last_name)}, null, null, null, null, "_id");
        while (cursor.moveToNext()) {
            // selected is a list position, not an _id: the index this id is about to get. For ids
            // 1, 3, 7 and selectedId 7 it becomes 2; with no match it stays 0.
            if (cursor.getLong(0) == selectedId) selected = servantIds.size();
            servantIds.add(cursor.getLong(0));
            // trim drops the space left when one name part is empty.
            names.add((cursor.getString(1) + " " + cursor.getString(2)).trim());
        }
        cursor.close();
        Spinner spinner = findViewById(R.id.cu_servant);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(selected);
    }

    void save() {
        ContentValues values = new ContentValues();
        for (int i = 0; i < FIELDS.length; i++) {
            values.put(getString(COLUMNS[i]), ((EditText) findViewById(FIELDS[i])).getText().toString().trim());
        }
        // The concatenation is empty only when both trimmed names are empty; an empty first name
        // with last name "B" gives "B" and passes.
        if ((values.getAsString(getString(R.string.client_first_name)) + values.getAsString(getString(R.string.client_last_name))).isEmpty()) {
            Toast.makeText(this, R.string.misc_name_missing, Toast.LENGTH_SHORT).show();
            return;
        }
        int position = ((Spinner) findViewById(R.id.cu_servant)).getSelectedItemPosition();
        // An empty spinner reports position -1, so the servant falls back to 1.
        long servantId = position >= 0 && position < servantIds.size() ? servantIds.get(position) : 1;
        values.put(getString(R.string.client_servant_id), servantId);

        if (userId == -1) {
            // insertOrThrow returns the new _id, which goes back to the caller; it throws on
            // failure instead of returning -1.
            userId = db.getWritableDatabase().insertOrThrow(getString(R.string.clients_table_name), null, values);
        } else {
            db.getWritableDatabase().update(getString(R.string.clients_table_name), values, "_id = ?", new String[] {"" + userId});
        }
        Intent result = new Intent();
        result.putExtra("user_db_id", userId);
        result.putExtra("servant_db_id", servantId);
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Closes the helper opened in onCreate.
        db.close();
        super.onDestroy();
    }
}
