/*
 * Appends one row to the appointment log table per call, without reading or checking existing
 * rows.
 */
package app.alarm;

import android.content.ContentValues;
import android.content.Context;

import app.settings.DatabaseHelper;
import gmin.app.reservations.hr.free.R;

/**
 * The appointment log: one row per change, with the appointment id, the code (1 = placed or
 * changed, 2 = about to be removed or changed) and the time.
 */
public class AppointmentLogger {

    public static void log(long appointmentId, int code, Context ctx, DatabaseHelper db) {
        ContentValues values = new ContentValues();
        values.put(ctx.getString(R.string.log_appointment_id), appointmentId);
        values.put(ctx.getString(R.string.log_code), code);
        // Wall-clock milliseconds since the epoch, so entries order by the time they were written.
        values.put(ctx.getString(R.string.log_time), System.currentTimeMillis());
        db.getWritableDatabase().insert(ctx.getString(R.string.log_table), null, values);
    }
}
