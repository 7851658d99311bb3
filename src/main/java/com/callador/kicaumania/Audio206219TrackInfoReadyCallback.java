package com.callador.kicaumania;

/**
 * Opens the track info dialog for val$item. Info is filled from trackinfo when present.
 */
final class Audio206219TrackInfoReadyCallback implements TrackInfoCallback {
	final Audio206219          this$0;
	final AudioItem          val$item;

	Audio206219TrackInfoReadyCallback(Audio206219 audio206219, final AudioItem item) {
		this.this$0 = audio206219;
		this.val$item = item;
	}

	@Override
         public final void onTrackInfo(TrackInfo trackinfo) {

		// Cancel loading info progress dialog
		this.this$0.removeDialog(3);
		this.this$0.stopTrackInfoLoading();

		// Title and description always come from val$item, never from trackinfo.
		this.this$0.trackInfoTitle = this.val$item.title;
		if (trackinfo != null) {
			this.this$0.trackInfoArtist = trackinfo.artist;
			this.this$0.trackInfoAlbum = trackinfo.album;
			this.this$0.trackInfoYear = trackinfo.year;
		}
		else {
			// A null result still opens the dialog, with artist, album and year blank.
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;

		// Fill and display the track info dialog
		this.this$0.updateTrackInfoViews();
		this.this$0.showingTrackInfo = true;
		this.this$0.resetTrackInfoViews();
		this.this$0.showDialog(2);
	}
}
