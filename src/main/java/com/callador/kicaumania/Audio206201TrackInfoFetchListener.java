/*
 * Routes one MetadataFetchTask outcome to Audio206201 for the item it was built with. A Shoutcast
 * result goes to the activity's showTrackInfo with that item. A failure never shows anything and
 * can only record the URL in lastFailedUrl.
 */
package com.callador.kicaumania;

/**
 * Passes track dialog results from the metadata fetch back to the outer activity for this item.
 */
final class Audio206201TrackInfoFetchListener implements MetadataFetchTask.TrackDialogListener {

	final Audio206201 outer;
	final AudioItem item;
	
	Audio206201TrackInfoFetchListener(Audio206201 activity, AudioItem item) {
		outer = activity;
		this.item = item;
	}
	
	@Override
	public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo) {
		outer.showTrackInfo(item, shoutcastinfo);
	}

	@Override
	public final void onFailure(String url, int code) {
		// Only codes -3 and -1 store the stream URL in lastFailedUrl. Every other code is ignored.
		switch(code) {
		default:
			return;
		case -3:
		case -1:
			outer.lastFailedUrl = url;
			break;
		}
	}
	
}
