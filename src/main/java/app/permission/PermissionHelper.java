/*
 * Turns a directory and a file name into a file-scheme Uri for that path; no permission is checked
 * or granted here.
 */
package app.permission;

import android.app.Activity;
import android.net.Uri;

import java.io.File;

/**
 * Gives the URI of an exported file, for the report viewer.
 */
public class PermissionHelper {

    public Uri getFileUri(Activity activity, String dir, String fileName) {
        return Uri.fromFile(new File(dir, fileName));
    }
}
