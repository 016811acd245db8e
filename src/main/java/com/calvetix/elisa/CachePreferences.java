package com.calvetix.elisa;

/**
 * Cache settings. The app has no settings screen for them, so they are fixed: the cache is on,
 * downloaded files are kept and downloads left queued are started again.
 */
public final class CachePreferences {

    /**
     * Static settings only; no instances.
     */
    private CachePreferences() {
    }

    public static boolean isCacheEnabled() {
        // Always true, so the cache cannot be turned off.
        return true;
    }

    /** True keeps downloaded files; false makes the screens mark every cached track incomplete. */
    public static boolean shouldKeepCache() {
        return true;
    }

    /** True lets the screens restart downloads that are still queued. */
    public static boolean shouldAutoDownload() {
        return true;
    }
}
