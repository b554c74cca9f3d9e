/*
 * Starts the system dialer or messaging app for a number, keeps the last dialled number for later
 * lookup, and reports whether the device has telephony. call and sendSms only hand an intent to
 * another app, so nothing is dialled or sent without the user acting. canCall, canSms and
 * isAvailable all answer the same telephony-feature check.
 */
package app.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.telephony.TelephonyManager;

/**
 * Phone calls and SMS through the device's own dialer and messaging apps, and the checks that the
 * device has them.
 */
public abstract class PhoneActions {
    /** The number last dialled from the calendar; the editor looks its client up by it. */
    private static String cachedNumber = "";

    public static String getCachedNumber() {
        // This is "" until call runs, and sendSms never changes it.
        return cachedNumber;
    }

    /** Opens the dialer with the number. */
    public static void call(Activity activity, String phone) {
        // Stored trimmed, in the same form that goes into the URI.
        cachedNumber = phone.trim();
        // ACTION_DIAL puts the number in the dialer without placing the call; Uri.encode keeps
        // characters such as # from being read as URI syntax.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(phone.trim())));
        activity.startActivity(intent);
    }

    /** Opens the messaging app with the number and the text. */
    public static void sendSms(Activity activity, String phone, String text) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(phone.trim())));
        // "sms_body" is the extra that messaging apps read as the prefilled text.
        intent.putExtra("sms_body", text);
        // startActivity throws ActivityNotFoundException when no app handles the intent.
        activity.startActivity(intent);
    }

    public static boolean canCall(Context context) {
        return isSupported(context);
    }

    public static boolean canSms(Context context) {
        return isSupported(context);
    }

    public static boolean isAvailable(Context context) {
        return isSupported(context);
    }

    /** The device has telephony. */
    public static boolean isSupported(Context context) {
        // Only devices that declare FEATURE_TELEPHONY return true here.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    /** The device has a phone radio (the check older devices answer). */
    public static boolean isSupportedLegacy(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager and PHONE_TYPE_NONE both mean there is no phone radio.
        return tm != null && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
}
