// Stand-in for the support library's android.support.v4.app.ActivityCompat: the runtime
// permission calls, forwarded to the platform Activity (API 23+; below that the storage
// permission is granted at install, so the callers never get here).
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {
    private ActivityCompat() {
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
