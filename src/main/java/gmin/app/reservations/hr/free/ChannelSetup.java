/*
 * Registers one high-importance notification channel under CHANNEL_ID, with its user-visible name
 * taken from a string resource, so reminder notifications can be posted with that id.
 */
package gmin.app.reservations.hr.free;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

/**
 * Creates the notification channel that appointment reminders are posted on (Android 8 and up).
 */
public abstract class ChannelSetup {
    public static final String CHANNEL_ID = "appointment_reminders";

    public static void createChannels(Activity activity) {
        // NotificationChannel exists only from API 26, so on older releases this method does
        // nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                activity.getString(R.string.reminder_channel_name), NotificationManager.IMPORTANCE_HIGH);
        // Creating a channel whose id already exists is allowed by the platform, so this may be
        // called on every start.
        activity.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }
}
