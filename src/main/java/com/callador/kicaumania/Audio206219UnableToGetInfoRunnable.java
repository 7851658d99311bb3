/*
 * Handles a failed lookup for Audio206219. The trackInfo fields and showingTrackInfo are left
 * untouched, so the previous state stays.
 */
package com.callador.kicaumania;

import android.widget.Toast;

final class Audio206219UnableToGetInfoRunnable implements Runnable {
	final Audio206219 outer;

	Audio206219UnableToGetInfoRunnable(Audio206219 activity) {
		this.outer = activity;
	}

	@Override
         public final void run() {
		// No track info dialog opens on this path, only the toast.
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info,
		               Toast.LENGTH_LONG).show();
	}
}
