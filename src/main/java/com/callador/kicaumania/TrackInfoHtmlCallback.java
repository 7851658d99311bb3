package com.callador.kicaumania;

/**
 * Passes the result of an info lookup for a track back to the activity.
 */
final class TrackInfoHtmlCallback implements MetadataFetchTask.TrackDialogListener {
	final private Audio206208 outer;
	final private AudioItem item;

	TrackInfoHtmlCallback(Audio206208 outer,
						  AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onShoutcastInfo(final ShoutcastInfo info) {
		outer.showTrackInfo(this.item, info);
	}

	@Override
	public final void onFailure(final String streamUrl, final int code) {
		// Only these two codes record the URL; other errors are ignored.
		if ((code == -3) || (code == -1)) {
			outer.lastFailedUrl = streamUrl;
		}
	}
}
