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

	@Override
	public final void run() {
		// Same sequence as TrackInfoCallbackHandler, but every looked-up field is blank.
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
		// Set before showDialog so the dialog sees the flag.
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
