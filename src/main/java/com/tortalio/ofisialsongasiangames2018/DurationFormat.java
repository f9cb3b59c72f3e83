package com.tortalio.ofisialsongasiangames2018;

import java.util.Locale;

/**
 * Formats a time in milliseconds for the player's time texts: m:ss, or h:mm:ss from an hour.
 */
public final class DurationFormat {

    private DurationFormat() {
    }

    public static String format(int position) {
        int totalSeconds = Math.max(0, position) / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
