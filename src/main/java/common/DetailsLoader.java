/*
 * Reads an appointment's values synchronously and only hands the result over through the handler.
 */
package common;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import androidx.activity.ComponentActivity;

import app.settings.DatabaseHelper;
import app.settings.ItemRepository;

/**
 * Reads the stored row of an appointment (the scratch row 0 for a new one) and hands it to the
 * callback (msg.obj = its ContentValues, msg.arg1 = the view's id) on the given handler, where
 * the editor refreshes its details panel.
 */
public class DetailsLoader {
    public void load(ComponentActivity activity, View view, DatabaseHelper db, Handler handler, final Handler.Callback callback, long appointmentId) {
        final Message msg = new Message();
        msg.arg1 = view.getId();
        // The database read runs on the caller's thread before anything is posted, so a slow read
        // blocks the caller, not the handler.
        msg.obj = ItemRepository.loadAppointment(appointmentId, activity, db);
        handler.post(new Runnable() {
            public void run() {
                // The callback runs later on the handler's thread with the message built above.
                callback.handleMessage(msg);
            }
        });
    }
}
