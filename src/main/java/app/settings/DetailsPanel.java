/*
 * Fills a text view with the name of the resource an appointment is booked under, and can hide the
 * activity's details panel. update reads the appointment row, takes its servant id and looks that
 * resource up; if any step finds nothing, the text stays empty. It also keeps the activity and the
 * view so that hide can run later. release drops both references, after which hide does nothing.
 */
package app.settings;

import android.content.ContentValues;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

/**
 * The details panel of one appointment: its text view shows the appointment's resource (the
 * colour it is booked under). hide() closes the main screen's panel.
 */
public class DetailsPanel {
    private ComponentActivity activity;
    private TextView textView;

    public DetailsPanel(ComponentActivity activity, DatabaseHelper db, Handler handler, Object unused,
                        TextView textView, long appointmentId, boolean editable) {
        // Constructing a panel is the same as running a first update.
        update(activity, db, handler, unused, textView, appointmentId, editable);
    }

    public void update(ComponentActivity activity, DatabaseHelper db, Handler handler, Object unused,
                       TextView textView, long appointmentId, boolean editable) {
        this.activity = activity;
        this.textView = textView;
        String text = "";
        // This is null when the appointment row is missing, and then the text stays empty.
        ContentValues appointment = ItemRepository.loadAppointment(appointmentId, activity, db);
        if (appointment != null && appointment.getAsLong(activity.getString(R.string.appointment_servant_id)) != null) {
            ContentValues resource = CustomerLookup.find(activity,
                    appointment.getAsLong(activity.getString(R.string.appointment_servant_id)));
            if (resource != null) {
                // First and last names are joined exactly as they are stored.
                text = resource.getAsString(activity.getString(R.string.servant_first_name)) + resource.getAsString(activity.getString(R.string.servant_last_name));
            }
        }
        // A null view is allowed: the lookup still runs and the activity is still kept for hide.
        if (textView != null) {
            textView.setText(text);
        }
    }

    public void hide() {
        // The panel is looked up by id on each call, so a layout without it is left alone.
        if (activity != null && activity.findViewById(R.id.details_panel) != null) {
            activity.findViewById(R.id.details_panel).setVisibility(View.GONE);
        }
    }

    public void release() {
        activity = null;
        textView = null;
    }
}
