/*
 * Runs when track info for an item of Audio206219 is shown without fetched metadata. It ends the
 * loading state and writes the item's title and description into the activity's trackInfo fields.
 * It then opens dialog 2 with showingTrackInfo set.
 */
package com.callador.kicaumania;

/**
 * Opens the track info dialog with only the item's title and description. Here the loading display
 * is reset before the fields are filled.
 */
final class Audio206219ShowTrackInfoRunnable implements Runnable {
	/**
	 * The screen whose fields and dialogs run() changes, and the track whose text is shown.
	 */
	final Audio206219         outer;
	final AudioItem          item;

	Audio206219ShowTrackInfoRunnable(Audio206219 activity, final AudioItem item) {
		this.outer = activity;
		this.item = item;
	}

	@Override
         public final void run() {

		// Cancel loading info progress dialog
		this.outer.removeDialog(3);
		this.outer.stopTrackInfoLoading();

		// Reset loading info display
		this.outer.resetTrackInfoViews();

		this.outer.trackInfoTitle = this.item.title;
		// All fetched fields are blank on this path.
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;

		// Fill and display the track info dialog
		this.outer.updateTrackInfoViews();
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
