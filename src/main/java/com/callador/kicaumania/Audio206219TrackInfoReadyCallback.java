/*
 * Handles the finished lookup for one item of Audio206219. It ends the loading state, fills the
 * activity's trackInfo fields and opens dialog 2 with showingTrackInfo set. Every field is written
 * on each call, so nothing from an earlier track stays behind.
 */
package com.callador.kicaumania;

/**
 * Opens the track info dialog for the item. Info is filled from trackinfo when present.
 */
final class Audio206219TrackInfoReadyCallback implements TrackInfoCallback {
	final Audio206219          outer;
	final AudioItem          item;

	Audio206219TrackInfoReadyCallback(Audio206219 activity, final AudioItem item) {
		this.outer = activity;
		this.item = item;
	}

	@Override
         public final void onTrackInfo(TrackInfo trackinfo) {

		// Cancel loading info progress dialog
		this.outer.removeDialog(3);
		this.outer.stopTrackInfoLoading();

		// Title and description always come from the item, never from trackinfo.
		this.outer.trackInfoTitle = this.item.title;
		if (trackinfo != null) {
			this.outer.trackInfoArtist = trackinfo.artist;
			this.outer.trackInfoAlbum = trackinfo.album;
			this.outer.trackInfoYear = trackinfo.year;
		}
		else {
			// A null result still opens the dialog, with artist, album and year blank.
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		// The Shoutcast text is cleared whether or not trackinfo arrived.
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;

		// Fill and display the track info dialog
		this.outer.updateTrackInfoViews();
		this.outer.showingTrackInfo = true;
		// The reset follows updateTrackInfoViews here, whereas Audio206219ShowTrackInfoRunnable
		// resets before writing the fields.
		this.outer.resetTrackInfoViews();
		this.outer.showDialog(2);
	}
}
