package com.calvetix.elisa;

import android.content.Context;

/**
 * The station (the app itself) named in the "listening to ..." share text.
 */
final class AppInfo {

    private AppInfo() {
    }

    /** The string resource id of the application's label. */
    static int getStationId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getStationName(Context context, int id) {
        return context.getString(id);
    }
}
