/*
 * Formats durations for display.
 */
package com.jalvetec.imgselector.tools;

import java.util.Locale;

public class DateUtils {
    /**
     * A duration in milliseconds as minutes and seconds, e.g. 65 000 as "01:05".
     */
    public static String timeParse(long duration) {
        // Rounds to whole seconds, so 65 500 ms gives "01:06". Minutes don't wrap into hours, so 3
        // 700 000 ms gives "61:40".
        long seconds = Math.round(duration / 1000.0);
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
