/*
 * Turns milliseconds into minutes-and-seconds text for the playback time labels.
 */
package com.callador.kicaumania;

import java.util.Locale;

/**
 * Positions and durations as shown beside the seek bar.
 */
public class TimeFormatter {

    /** Milliseconds as "m:ss", e.g. 75000 gives "1:15". */
    public static String format(int millis) {
        // Division truncates, so 59999 gives "0:59", and minutes are not capped: 3600000 gives
        // "60:00".
        final int seconds = millis / 1000;

        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
