package app.settings;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.SmsManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Sends one SMS straight to a customer: the salutation, the name and the reason from the settings.
 * Without the SEND_SMS permission it asks for it with request 3893, which the activity's
 * onRequestPermissionsResult answers by calling send again.
 */
public abstract class ContactSender {
    public static final int REQUEST_SEND_SMS = 3893;

    public static boolean isEnabled(Context context) {
        return PhoneActions.canSms(context);
    }

    public static void send(Activity activity, String phone, String name) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.SEND_SMS}, REQUEST_SEND_SMS);
            return;
        }
        String salutation = SettingsStore.getSettingValue(activity, activity.getString(R.string.config_appointments_sms_client_salutation));
        String reason = SettingsStore.getSettingValue(activity, activity.getString(R.string.config_appointments_sms_reason));
        String text = ((salutation == null ? "" : salutation) + " " + name).trim()
                + (reason == null || reason.trim().isEmpty() ? "" : ",\n" + reason.trim());

        SmsManager.getDefault().sendTextMessage(phone, null, text, null, null);
        Toast.makeText(activity, phone + ": " + text, Toast.LENGTH_SHORT).show();
    }
}
