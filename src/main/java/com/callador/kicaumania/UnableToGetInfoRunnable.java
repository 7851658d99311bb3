/*
 * Removes dialog 3 from the outer activity and shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.callador.kicaumania;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
	private final Audio206208 outer;

	UnableToGetInfoRunnable(Audio206208 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
