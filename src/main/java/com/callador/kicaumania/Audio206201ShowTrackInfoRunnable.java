/*
 * Fills the outer activity's track fields from the item alone and swaps the loading dialog 3 for
 * the track dialog 2, with showingTrackInfo set true before dialog 2 opens.
 */
package com.callador.kicaumania;

/**
 * Same dialog swap as the track info callback but with no fetched metadata, so every field except
 * title and description is empty.
 */
final class Audio206201ShowTrackInfoRunnable implements Runnable {

	final Audio206201 outer;
	final AudioItem item;
	
	Audio206201ShowTrackInfoRunnable(Audio206201 activity, AudioItem item) {
		outer = activity;
		this.item = item;
	}
	
	public final void run() {
		outer.removeDialog(3);
		outer.stopTrackInfoLoading();
		outer.resetTrackInfoViews();
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
	
}
