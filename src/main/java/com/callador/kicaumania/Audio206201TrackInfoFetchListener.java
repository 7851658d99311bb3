package com.callador.kicaumania;

/**
 * Passes track dialog results from the metadata fetch back to the outer activity for this item.
 */
final class Audio206201TrackInfoFetchListener implements MetadataFetchTask.TrackDialogListener {

	final Audio206201 outer;
	final AudioItem item;
	
	Audio206201TrackInfoFetchListener(Audio206201 audio206201, AudioItem item) {
		outer = audio206201;
		this.item = item;
	}
	
	@Override
	public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo) {
		outer.showTrackInfo(item, shoutcastinfo);
	}

	@Override
	public final void onFailure(String s, int i) {
		// Only codes -3 and -1 store the response text in lastHtml. Every other code is ignored.
		switch(i) {
		default:
			return;
		case -3:
		case -1:
			outer.lastHtml = s;
			break;
		}
	}
	
}
