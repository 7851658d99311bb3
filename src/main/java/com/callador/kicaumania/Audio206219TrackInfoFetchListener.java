package com.callador.kicaumania;

/**
 * Passes fetched info for val$item back to this$0.
 */
final class Audio206219TrackInfoFetchListener implements MetadataFetchTask.TrackDialogListener {
	final Audio206219               this$0;
	final AudioItem          val$item;

	Audio206219TrackInfoFetchListener(Audio206219 audio206219, final AudioItem item) {
		this.this$0 = audio206219;
		this.val$item = item;
	}

	@Override
         public final void onShoutcastInfo(ShoutcastInfo info) {
		this.this$0.showTrackInfo(this.val$item, info);
	}

	@Override
         public final void onFailure(String url, int error) {
		// Only these error codes keep the returned text
		if (error == -3 || error == -1) {
			this.this$0.lastFailedUrl = url;
		}
	}
}
