/*
 * Shows track info built only from the item, on one of two screens; the constructor used decides
 * which one run() updates. It closes dialog 3, stops any info loading, takes the title and
 * description from the item, blanks artist, album, year and shoutcast, refreshes the views and
 * opens dialog 2.
 */
package com.callador.kicaumania;

/**
 * Shows the track info dialog without any looked-up track info.
 */
final class ShowTrackInfoRunnable implements Runnable {
	private final Audio206208 outer;
	private final AudioItem item;

	ShowTrackInfoRunnable(Audio206208 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	/**
	 * Built for Audio206224; outer is then null and run() takes that screen's path.
	 */
	Audio206224 owner;

	/**
	 * With this constructor outer is null, so run() must return on the owner path before it
	 * reaches the code that uses outer.
	 */
	ShowTrackInfoRunnable(Audio206224 owner, AudioItem item) {
		this.outer = null;
		this.item = item;
		this.owner = owner;
	}

	@Override
	public final void run() {
		if (owner != null) {
			this.owner.removeDialog(3);
			this.owner.stopTrackInfoLoading();
			this.owner.resetTrackInfoViews();
			this.owner.trackInfoTitle = this.item.title;
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
			this.owner.trackInfoShoutcast = "";
			this.owner.trackInfoDescription = this.item.description;
			this.owner.updateTrackInfoViews();
			this.owner.showingTrackInfo = true;
			this.owner.showDialog(2);
			return;
		}
		outer.removeDialog(3);
		outer.stopTrackInfoLoading();
		outer.resetTrackInfoViews();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
