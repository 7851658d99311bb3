/*
 * Completes a track info lookup for one item of Audio206201. It ends the loading state, writes
 * every track field, refreshes the views and opens dialog 2. Artist, album and year follow the
 * result, and the Shoutcast text is always cleared.
 */
package com.callador.kicaumania;

/**
 * Fills the outer track fields from the fetched info, then swaps dialog 3 for dialog 2.
 */
final class Audio206201TrackInfoReadyCallback implements TrackInfoCallback {

	final Audio206201 outer;
	final AudioItem item;
	
	Audio206201TrackInfoReadyCallback(Audio206201 activity, AudioItem item) {
		outer = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		outer.removeDialog(3);
		outer.stopTrackInfoLoading();
		outer.trackTitle = item.title;
		// Missing track info gives empty strings rather than null. Title and description always
		// come from the item.
		if(trackinfo != null) {
			outer.trackArtist = trackinfo.artist;
			outer.trackAlbum = trackinfo.album;
			outer.trackYear = trackinfo.year;
		} else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		}
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		// Here the reset comes after updateTrackInfoViews, whereas
		// Audio206201ShowTrackInfoRunnable resets before writing the fields.
		outer.resetTrackInfoViews();
		outer.showDialog(2);
	}
	
}
