/*
 * Receives a looked-up TrackInfo and shows it in the outer activity's dialog 2 after closing
 * dialog 3, taking the title and description from the item and the artist, album and year from the
 * lookup.
 */
package com.callador.kicaumania;

/**
 * Shows the track info dialog once the track info has been looked up.
 */
final class TrackInfoCallbackHandler implements TrackInfoCallback {
	final private Audio206208 outer;
	final private AudioItem item;

	TrackInfoCallbackHandler(Audio206208 outer,
							 AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.stopTrackInfoLoading();
		outer.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year blank.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.resetTrackInfoViews();
		outer.showDialog(2);
	}
}
