/*
 * Connects a MetadataFetchTask to Audio206219 for one item. A Shoutcast result is forwarded with
 * the item to showTrackInfo.
 */
package com.callador.kicaumania;

/**
 * Passes fetched info for the item back to the screen.
 */
final class Audio206219TrackInfoFetchListener implements MetadataFetchTask.TrackDialogListener {
	final Audio206219               outer;
	final AudioItem          item;

	Audio206219TrackInfoFetchListener(Audio206219 activity, final AudioItem item) {
		this.outer = activity;
		this.item = item;
	}

	@Override
         public final void onShoutcastInfo(ShoutcastInfo info) {
		this.outer.showTrackInfo(this.item, info);
	}

	@Override
         public final void onFailure(String url, int error) {
		// Only these error codes keep the returned text
		if (error == -3 || error == -1) {
			// Any other error value leaves lastFailedUrl as it was.
			this.outer.lastFailedUrl = url;
		}
	}
}
