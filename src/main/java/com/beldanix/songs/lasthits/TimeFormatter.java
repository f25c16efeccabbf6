/*
 * Turns a millisecond count into a clock-style duration, dropping any leftover milliseconds.
 */
package com.beldanix.songs.lasthits;

import java.util.Locale;

public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * "m:ss" below an hour and "h:mm:ss" from an hour on: 65000 gives "1:05", 3723000 "1:02:03".
     */
    public static String format(int millis) {
        int totalSeconds = millis / 1000;
        int hours = totalSeconds / 3600;
        // Taken modulo 60, so 3723 seconds give 2 minutes, with the hour shown separately.
        int minutes = totalSeconds / 60 % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
