/*
 * Formats a count of seconds for display, adding an hours field from 3600 on.
 */
package com.PrilaTo.TheBestOf.TaylorSwift;

import java.util.Locale;

/** Formats a time in seconds as m:ss, or h:mm:ss from one hour on. */
final class TimeFormatter {
    private TimeFormatter() {
    }

    static String format(int seconds) {
        // Negative input shows as 0:00.
        int s = Math.max(seconds, 0);
        if (s >= 3600)
            return String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
        // Locale.US keeps the digits ASCII whatever the device locale is.
        return String.format(Locale.US, "%d:%02d", s / 60, s % 60);
    }
}
