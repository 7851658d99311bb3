/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, using the
 * Audio206196 instance as its Context.
 */
package com.callador.kicaumania;

import android.widget.Toast;

final class Audio206196UnableToGetInfoRunnable implements Runnable {
    final Audio206196 outer;

    Audio206196UnableToGetInfoRunnable(Audio206196 audio) {
        this.outer = audio;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
}
