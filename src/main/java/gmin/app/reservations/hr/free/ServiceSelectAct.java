/*
 * Parses the incoming code with ItemRepository into pairs of id and code part. It then lists every
 * row of the table named by events_table_name, sorted by name with a check box, and ticks those
 * whose _id appears in the code. On OK, the checked rows are joined with commas in list order: ids
 * taken from the incoming code keep their own part, and newly ticked ones are written as the bare
 * id. Ids in the code that no longer exist in the table are dropped from the result.
 */
package gmin.app.reservations.hr.free;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;

import app.settings.DatabaseHelper;
import app.settings.DateFormatter;
import app.settings.ItemRepository;
import data.ItemEntry;

/**
 * Picks the services of an appointment from the services table. Started with svi, the current
 * service code ("id[:price],..."); its services start checked. OK returns svi, the code of the
 * checked services in list order, each keeping the price the given code set for it.
 */
public class ServiceSelectAct extends Activity {
    /**
     * The _id of each list row at its position, used to map checked positions back to ids.
     */
    private final ArrayList<Long> serviceIds = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_select);
        final HashMap<Long, String> given = new HashMap<>();
        // If the code repeats an id, only its last entry is kept, since put overwrites.
        for (ItemEntry entry : ItemRepository.getEntries(getIntent().getStringExtra("svi"))) {
            // A price of -1 means none was given: an entry with a price is kept as "id:price", and
            // entry 7 without one is kept as "7".
            given.put(entry.getId(), entry.getPrice() != -1 ? entry.getId() + ":" + entry.getPrice() : String.valueOf(entry.getId()));
        }
        ArrayList<String> labels = new ArrayList<>();
        DatabaseHelper db = new DatabaseHelper(getApplicationContext());
        Cursor cursor = db.getReadableDatabase().query(getString(R.string.events_table_name), new String[]{"_id", getString(R.string.event_name), getString(R.string.event_duration), getString(R.string.event_price)}, null, null, null, null, getString(R.string.event_name));
        while (cursor.moveToNext()) {
            serviceIds.add(cursor.getLong(0));
            // The label is the name, the duration formatted on one line, and then the raw price as
            // a double.
            labels.add(cursor.getString(1) + "  " + DateFormatter.formatDuration(this, cursor.getInt(2)).replace('\n', ' ') + " / " + cursor.getDouble(3));
        }
        cursor.close();
        db.close();
        final ListView list = (ListView) findViewById(R.id.lstServices);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, labels));
        for (int i = 0; i < serviceIds.size(); i++) {
            // Rows whose _id is in the incoming code start ticked.
            list.setItemChecked(i, given.containsKey(serviceIds.get(i)));
        }

        findViewById(R.id.btnServiceOk).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                StringBuilder code = new StringBuilder();
                for (int i = 0; i < serviceIds.size(); i++) {
                    if (!list.isItemChecked(i)) continue;
                    if (code.length() > 0) code.append(",");
                    // A service ticked now but absent from the incoming code gets no price part.
                    code.append(given.containsKey(serviceIds.get(i)) ? given.get(serviceIds.get(i)) : String.valueOf(serviceIds.get(i)));
                }
                // With nothing ticked, svi is an empty string, still returned with RESULT_OK.
                setResult(RESULT_OK, new Intent().putExtra("svi", code.toString()));
                finish();
            }
        });
        findViewById(R.id.btnServiceCancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }
}
