/*
 * Turns a millisecond count into a clock-style duration string.
 */
package com.peldarex.laguanak;

import java.util.Locale;

public class TimeFormatter {
    // Formats milliseconds as m:ss, or h:mm:ss from one hour on; negative values give 0:00
    public static String format(int ms) {
        if (ms < 0) {
            return "0:00";
        }

        // Integer division drops leftover milliseconds: 3725000 gives 3725 s, which is 1 h, 2 min
        // and 5 s, so "1:02:05"; 45999 gives "0:45".
        int seconds = ms / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        seconds = seconds % 60;

        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
