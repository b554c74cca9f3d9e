/*
 * Requests the notification permission when the device runs API 33 or later and the permission is
 * not yet granted, then reduces the answer to a single code. requestIfNeeded tells the caller
 * whether to wait for the result callback. handleResult then reads only the grant results,
 * returning 0 when all were granted.
 */
package app.settings;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import androidx.activity.ComponentActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Runtime permissions. Kind 6 is the notification permission (API 33 and above), asked with
 * request code 3894; AddAppointmentActivity answers a refusal of 3894 with the notification
 * settings.
 */
public abstract class PermissionHandler {
    public static final int KIND_NOTIFICATIONS = 6;
    public static final int REQUEST_NOTIFICATIONS = 3894;

    /**
     * Asks for the permission of the given kind when it is not granted yet. Returns true when a
     * request was made, so the caller waits for onRequestPermissionsResult.
     */
    public static boolean requestIfNeeded(ComponentActivity activity, Handler handler, int kind) {
        // Any kind other than notifications needs no request, and neither do older devices, where
        // POST_NOTIFICATIONS does not exist.
        if (kind != KIND_NOTIFICATIONS || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return false;
        // The permission is already granted, so no dialog is shown and the caller can go on at
        // once.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) return false;
        // The answer arrives later in the activity's onRequestPermissionsResult, with this request
        // code.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_NOTIFICATIONS);
        return true;
    }

    /**
     * Returns 0 when every asked permission was granted, 1 when one was refused or the request
     * was cancelled (no results).
     */
    public static int handleResult(ComponentActivity activity, Handler handler, int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array, as with a cancelled request, counts as a refusal.
        if (grantResults == null || grantResults.length == 0) return 1;
        for (int result : grantResults) {
            // One refusal among several asked permissions is enough to return 1.
            if (result != PackageManager.PERMISSION_GRANTED) return 1;
        }
        return 0;
    }
}
