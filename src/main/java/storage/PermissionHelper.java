/*
 * hasAccess decides whether an export may write, and requestAccess opens the system permission
 * prompt. The answer reaches the activity's permission-result callback tagged with REQUEST_CODE.
 */
package storage;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.activity.ComponentActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Storage access for the report exports (request code 17032). From Android 10 on, the app's own
 * folders need no permission; before, writing needs WRITE_EXTERNAL_STORAGE.
 */
public class PermissionHelper {

    public static final int REQUEST_CODE = 17032;

    public boolean hasAccess(Context context) {
        // On Android 10 and later the check stops at the version test, and the permission is never
        // looked up.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                || ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestAccess(ComponentActivity activity) {
        // The prompt is asynchronous: this returns at once, and hasAccess reflects the grant only
        // after the user has answered.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE);
    }

    /**
     * Nothing is kept from the result: hasAccess reads the grant itself.
     */
    public void handleResult(ComponentActivity activity, Intent data) {
    }
}
