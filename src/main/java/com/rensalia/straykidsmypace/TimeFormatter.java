/*
 * Turns a millisecond count into a clock string, showing the hours field only from one hour on.
 */
package com.rensalia.straykidsmypace;

import java.util.Locale;

/**
 * Formats a play time as m:ss, or h:mm:ss from one hour on.
 */
public final class TimeFormatter {

    /** A negative time gives "0:00". */
    public static String format(int millis) {
        // Example: 3725000 ms gives 3725 s, so 1 hour, 2 minutes and 5 seconds, printed "1:02:05";
        // 59999 ms gives "0:59".
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds %= 60;

        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
