// Stand-in for the items list screen (<package_name>.ItemsListAct) that the editor opens; the real one can't be had (see the class comment).
package gmin.app.reservations.hr.free;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;

import app.settings.DatabaseHelper;

/**
 * Stand-in for the items list screen ("&lt;package_name&gt;.ItemsListAct") that
 * AddAppointmentActivity opens when reminder two has no items to work from
 * (app.alarm.ExactAlarmHelper.hasItems is false). The real screen can't be had. This one lists the
 * rows of the items table by description and adds a row with the typed text; the extras "po" and
 * "thi" (theme) are not used.
 */
public class ItemsListAct extends Activity {
    private DatabaseHelper db;
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        db = new DatabaseHelper(getApplicationContext());
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        final EditText input = new EditText(this);
        Button add = new Button(this);
        add.setText(R.string.items_add);
        ListView list = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        root.addView(input);
        root.addView(add);
        root.addView(list);
        setContentView(root);
        add.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (input.getText().toString().trim().isEmpty()) return;
                ContentValues item = new ContentValues();
                item.put(getString(R.string.due_description), input.getText().toString().trim());
                db.getWritableDatabase().insert(getString(R.string.items_table), null, item);
                input.setText("");
                load();
            }
        });
        load();
    }

    private void load() {
        adapter.clear();
        Cursor cursor = db.getReadableDatabase().query(getString(R.string.items_table), new String[]{getString(R.string.due_description)}, null, null, null, null, "_id");
        while (cursor.moveToNext()) adapter.add(cursor.getString(0));
        cursor.close();
    }

    @Override
    protected void onDestroy() {
        db.close();
        super.onDestroy();
    }
}
