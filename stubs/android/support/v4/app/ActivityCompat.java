// Stand-in for the support library's android.support.v4.app.ActivityCompat: runtime permission
// requests. Below API 23 permissions are granted at install, so checkSelfPermission never reports
// one missing and nothing needs asking there.
package android.support.v4.app;

import android.app.Activity;
import android.os.Build;

public class ActivityCompat {
    // The result arrives in the activity's onRequestPermissionsResult.
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Below API 23 this sends no result; the library still calls onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(permissions, requestCode);
        }
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && activity.shouldShowRequestPermissionRationale(permission);
    }
}
