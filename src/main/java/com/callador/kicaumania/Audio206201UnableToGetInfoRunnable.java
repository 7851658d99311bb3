/*
 * Handles a failed track info lookup for Audio206201. The track fields and showingTrackInfo stay
 * as they were, so dialog 2 is never opened on this path.
 */
package com.callador.kicaumania;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports in a long toast that the track info could not be fetched.
 */
final class Audio206201UnableToGetInfoRunnable implements Runnable {

	final Audio206201 outer;
	
	Audio206201UnableToGetInfoRunnable(Audio206201 activity) {
		outer = activity;
	}
	
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
	
}
