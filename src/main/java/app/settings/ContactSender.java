/*
 * Builds and sends a plain SMS through SmsManager after a runtime permission check, then shows a
 * toast with the number and the text.
 */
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
 * Sends one SMS straight to a customer: the name, then the text and the signature from the settings.
 * Without the SEND_SMS permission it asks for it with request 3893, which the activity's
 * onRequestPermissionsResult answers by calling send again.
 */
public abstract class ContactSender {
    public static final int REQUEST_SEND_SMS = 3893;

    public static boolean isEnabled(Context context) {
        return PhoneActions.canSms(context);
    }

    public static void send(Activity activity, String phone, String name) {
        // Without the grant nothing is sent in this call; the request result goes back to the
        // activity, which has to call send again.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.SEND_SMS}, REQUEST_SEND_SMS);
            return;
        }
        // A name of " X " with reason R and signature S gives "X,\nR\nS"; a blank or missing
        // setting adds no line.
        String text = name.trim() + ",";
        for (int setting : new int[] {R.string.config_appointments_sms_reason, R.string.setting_signature}) {
            String part = SettingsStore.getSettingValue(activity, activity.getString(setting));
            if (part != null && !part.trim().isEmpty()) text += "\n" + part.trim();
        }
        SmsManager sms = SmsManager.getDefault();
        // 70 characters fit one SMS in any alphabet; longer texts are split where needed.
        if (text.length() > 70) {
            // divideMessage splits the text into parts that fit one SMS each, and the null intents
            // mean no sent or delivery report comes back.
            sms.sendMultipartTextMessage(phone, null, sms.divideMessage(text), null, null);
        } else {
            sms.sendTextMessage(phone, null, text, null, null);
        }
        // The toast appears on every send, after the message has been handed to SmsManager.
        Toast.makeText(activity, phone + ": " + text, Toast.LENGTH_SHORT).show();
    }
}
