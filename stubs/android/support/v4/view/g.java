// Stand-in for the support library's obfuscated MenuItemCompat (android.support.v4.view.g):
// b starts and a stops the progress shown in place of a menu item.
package android.support.v4.view;

import android.view.MenuItem;

import com.calvetix.elisa.R;

public class g {
    private g() {
    }

    /**
     * Shows a spinning ProgressBar as the item's action view. A MenuItem gives no Context, so the
     * item inflates the layout itself with its menu's context (MenuItemCompat.setActionView(item,
     * layout), whose layout argument the caller lost).
     */
    public static MenuItem b(MenuItem item) {
        return item.setActionView(R.layout.refresh_progress);
    }

    /** Removes the progress, showing the item again. */
    public static MenuItem a(MenuItem item) {
        return item.setActionView(null);
    }
}
