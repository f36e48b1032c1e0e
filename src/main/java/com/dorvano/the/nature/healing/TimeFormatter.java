package com.dorvano.the.nature.healing;

import java.util.Locale;

/**
 * Formats a playback position in milliseconds, the unit AudioService reports, as "m:ss" or
 * "h:mm:ss".
 */
public class TimeFormatter {
    /**
     * 3725000 ms gives "1:02:05" and 65000 ms gives "1:05". Sub-second remainders are dropped.
     */
    public static String format(int position) {
        int seconds = position / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        return hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60)
                : String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
