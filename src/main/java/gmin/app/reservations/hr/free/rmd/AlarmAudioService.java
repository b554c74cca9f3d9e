/*
 * Keeps at most one alarm Ringtone in a static field and decides each start command from the
 * shared flag. With the flag set and nothing ringing, it starts the default alarm tone; with the
 * flag cleared, it stops any tone and the service. ring sets the flag and then starts the service.
 * start only starts the service, so it silences the tone only when the caller has cleared the flag
 * beforehand.
 */
package gmin.app.reservations.hr.free.rmd;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.IBinder;

import androidx.activity.ComponentActivity;

/**
 * Rings the alarm tone for a reminder that has fired. The SharedPreferences flag "alen" (file =
 * package name) says whether an alarm is on: AlarmReceiver sets it and starts the service, the
 * calendar clears it on every start and calls start(), which stops the tone.
 */
public class AlarmAudioService extends Service {
    static final String KEY_ALARM_ON = "alen";
    /**
     * Static so that a later start command, or a new instance after the service was destroyed,
     * finds the tone that is playing.
     */
    private static Ringtone ringtone;

    /** Called by the main screen after it cleared "alen": the ringing, if any, stops. */
    public static void start(ComponentActivity activity) {
        launch(activity);
    }

    static void ring(Context context) {
        // commit writes synchronously, so onStartCommand reads the flag as true.
        context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit().putBoolean(KEY_ALARM_ON, true).commit();
        launch(context);
    }

    private static void launch(Context context) {
        try {
            context.startService(new Intent(context, AlarmAudioService.class));
        } catch (IllegalStateException e) {
            // The app is in the background and may not start services; the notification still shows.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean on = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).getBoolean(KEY_ALARM_ON, false);
        // A second ring while a tone is playing starts nothing new.
        if (on && ringtone == null) {
            ringtone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
            if (ringtone != null) {
                // The stream whose volume the settings' volume entry sets (VolumePopup).
                ringtone.setStreamType(AudioManager.STREAM_MUSIC);
                ringtone.play();
            }
        } else if (!on) {
            if (ringtone != null) ringtone.stop();
            ringtone = null;
            stopSelf(startId);
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service, so
        // ringing does not resume by itself.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (ringtone != null) ringtone.stop();
        ringtone = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }
}
