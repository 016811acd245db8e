package com.calvetix.elisa;

import java.util.Locale;

/**
 * Formats playback times for the time labels.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Milliseconds as "m:ss". Minutes are not padded and do not roll over into hours, so 61
     * minutes 5 seconds is "61:05".
     */
    public static String format(int ms) {
        // Integer division truncates, so 1999 ms shows as 0:01.
        int seconds = ms / 1000;
        // Locale.US keeps ASCII digits whatever the device locale.
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
