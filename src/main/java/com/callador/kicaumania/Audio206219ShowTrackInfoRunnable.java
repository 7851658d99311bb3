package com.callador.kicaumania;

/**
 * Opens the track info dialog with only val$item's title and description. Here the loading display
 * is reset before the fields are filled.
 */
final class Audio206219ShowTrackInfoRunnable implements Runnable {
	final Audio206219         this$0;
	final AudioItem          val$item;

	Audio206219ShowTrackInfoRunnable(Audio206219 audio206219, final AudioItem item) {
		this.this$0 = audio206219;
		this.val$item = item;
	}

	@Override
         public final void run() {

		// Cancel loading info progress dialog
		this.this$0.removeDialog(3);
		this.this$0.stopTrackInfoLoading();

		// Reset loading info display
		this.this$0.resetTrackInfoViews();

		this.this$0.trackInfoTitle = this.val$item.title;
		// All fetched fields are blank on this path.
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;

		// Fill and display the track info dialog
		this.this$0.updateTrackInfoViews();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
