/*
 * Reports the player type, always STREAM, ignoring the context.
 */
package com.callador.kicaumania;

import android.content.Context;

/**
 * Playback settings. Streaming through MediaPlayer is the only player there is.
 */
public class PodcastPreferences {

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
