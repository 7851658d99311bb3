package com.callador.kicaumania;

import android.widget.Toast;

final class Audio206219UnableToGetInfoRunnable implements Runnable {
	final Audio206219 this$0;

	Audio206219UnableToGetInfoRunnable(Audio206219 audio206219) {
		this.this$0 = audio206219;
	}

	@Override
         public final void run() {
		// No track info dialog opens on this path, only the toast.
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info,
		               Toast.LENGTH_LONG).show();
	}
}
