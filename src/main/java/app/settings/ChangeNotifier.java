/*
 * Keeps the widget in step with the data: notifyChanged rebuilds it on each app change, and
 * register adds one receiver that does the same for clock and date changes.
 */
package app.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import gmin.app.reservations.hr.free.wdg.WidgetService;

/**
 * Tells the home-screen widget that the appointment book changed. register (from the main
 * screen's onStart) also keeps it on the right day when the date, time or time zone changes.
 */
public class ChangeNotifier {

    private static Context sRegisteredOn;

    /** Registers the day-change receiver once on the application context. */
    public static synchronized void register(Context context) {
        Context app = context.getApplicationContext();
        // The static field remembers the application context the receiver was registered on, and
        // the method is synchronized, so repeated onStart calls add no second receiver.
        if (sRegisteredOn == app) {
            return;
        }
        IntentFilter filter = new IntentFilter(Intent.ACTION_DATE_CHANGED);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        // Registered on the application context, the receiver lasts as long as the process rather
        // than one activity.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                WidgetService.update(c.getApplicationContext());
            }
        }, filter);
        sRegisteredOn = app;
    }

    /** when and kind describe the change; the widget is rebuilt whatever they are. */
    public void notifyChanged(Context context, long when, int kind) {
        WidgetService.update(context.getApplicationContext());
    }
}
