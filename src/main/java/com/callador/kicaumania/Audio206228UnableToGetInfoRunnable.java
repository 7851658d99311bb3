/*
 * Handles a failed lookup for Audio206228. The trackInfo fields and showingTrackInfo stay as they
 * were.
 */
package com.callador.kicaumania;

import android.widget.Toast;

final class Audio206228UnableToGetInfoRunnable implements Runnable {
    final Audio206228 audio;

    Audio206228UnableToGetInfoRunnable(Audio206228 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
