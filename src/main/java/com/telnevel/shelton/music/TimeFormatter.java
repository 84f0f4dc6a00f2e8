/*
 * Converts milliseconds to minutes and seconds text, dropping the fraction of a second.
 */
package com.telnevel.shelton.music;

import java.util.Locale;

/** Formats milliseconds as m:ss, for example 75000 as "1:15". Negative values read "0:00". */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    public static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        // Minutes do not roll over into hours: 3725000 ms gives "62:05".
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
