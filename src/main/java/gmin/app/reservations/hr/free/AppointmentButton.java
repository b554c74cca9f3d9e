package gmin.app.reservations.hr.free;

import android.app.Activity;
import android.content.Context;
import android.widget.Button;

/**
 * An appointment on the main screen: a row of the parked list, or a block in the week grid.
 * The row id is the appointment's resource (the key of its colour).
 */
public class AppointmentButton extends Button {
    private final long appointmentId;
    private final long rowId;
    private int hour;
    private int duration;

    /** A parked-list row. */
    public AppointmentButton(Context context, int appointmentId, long resourceId) {
        super(context);
        this.appointmentId = appointmentId;
        this.rowId = resourceId;
    }

    /** A block of the week grid, starting at startHour:startMinute and lasting minutes. */
    public AppointmentButton(Activity context, long id, int startHour, int startMinute, int minutes, long guid, float scale) {
        super(context);
        this.appointmentId = id;
        this.rowId = guid;
        this.hour = startHour;
        this.duration = minutes;
    }

    public long getAppointmentId() { return appointmentId; }
    public long getRowId() { return rowId; }
    public int getHour() { return hour; }
    public int getDuration() { return duration; }
    public void setDuration(int minutes) { this.duration = minutes; }
}
