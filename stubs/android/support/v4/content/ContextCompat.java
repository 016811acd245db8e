// Stand-in for the support library's android.support.v4.content.ContextCompat: the permission
// check, on the platform call that exists at every API level.
package android.support.v4.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {
    private ContextCompat() {
    }

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
