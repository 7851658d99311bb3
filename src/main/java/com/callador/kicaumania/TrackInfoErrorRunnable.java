/*
 * Closes dialog 3 on its owner, then shows a long toast using the unable_to_get_track_info string.
 */
package com.callador.kicaumania;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio206224 owner;

    TrackInfoErrorRunnable(Audio206224 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner,
                       R.string.unable_to_get_track_info,
                       Toast.LENGTH_LONG).show();
    }
}
