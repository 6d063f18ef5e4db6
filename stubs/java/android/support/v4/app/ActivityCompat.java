/*
 * Stand-in for the support library's android.support.v4.app.ActivityCompat: runtime permission
 * requests, handed to the framework Activity (API 23+, which is what the app runs on).
 */
package android.support.v4.app;

import android.app.Activity;
import android.support.v4.content.ContextCompat;

public class ActivityCompat extends ContextCompat {

    protected ActivityCompat() {
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Calls the API 23 method with no SDK_INT check; the support library answers itself on
        // older releases.
        activity.requestPermissions(permissions, requestCode);
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
