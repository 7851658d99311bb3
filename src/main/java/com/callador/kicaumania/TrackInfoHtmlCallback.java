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
	public final void onShoutcastInfo(final ShoutcastInfo itemResult) {
		outer.showTrackInfo(this.item, itemResult);
	}

	@Override
	public final void onFailure(final String errorArgument, final int id) {
		// Only these two ids record the argument; other errors are ignored.
		if ((id == -3) || (id == -1)) {
			outer.lastBadHtml = errorArgument;
		}
	}
}
