/*
 * Shows a dialog listing all customers by name, sorted without regard to case, and passes the id
 * of the tapped customer to a callback. Ids and names are filled from the same sorted list, so the
 * tapped row's index picks the matching id.
 */
package app.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Message;
import android.os.Handler;
import android.view.View;

import androidx.activity.ComponentActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

/**
 * A chooser of customers, sorted by name. The picked customer's id goes to the callback as a Long in msg.obj.
 */
public abstract class PickerLauncher {

    public static void launch(ComponentActivity activity, View anchor, DatabaseHelper db, final Handler.Callback callback) {
        final ArrayList<Long> ids = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        ArrayList<Map.Entry<Long, String>> customers = new ArrayList<>(CustomerLookup.loadCustomers(activity).entrySet());
        Collections.sort(customers, new Comparator<Map.Entry<Long, String>>() {
            @Override
            public int compare(Map.Entry<Long, String> a, Map.Entry<Long, String> b) {
                // String.valueOf turns a null name into "null", so the comparison never fails on
                // it.
                return String.valueOf(a.getValue()).compareToIgnoreCase(String.valueOf(b.getValue()));
            }
        });
        for (Map.Entry<Long, String> customer : customers) {
            ids.add(customer.getKey());
            names.add(customer.getValue());
        }
        // The dialog lists the names in sorted order, and nothing re-sorts them after this point.
        new AlertDialog.Builder(activity)
                .setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A plain Message is built and handed straight to the callback during the
                        // click, not sent through a Handler queue.
                        Message msg = new Message();
                        // which is the tapped row's index, and the same position in ids holds that
                        // customer's id.
                        msg.obj = ids.get(which);
                        callback.handleMessage(msg);
                    }
                })
                .show();
    }
}
