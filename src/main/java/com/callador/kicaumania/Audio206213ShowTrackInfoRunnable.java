/*
 * Shows the track dialog of Audio206213 for one item when no metadata was fetched. Only the item's
 * title and description are written, and the other trackInfo fields are cleared.
 */
package com.callador.kicaumania;

final class Audio206213ShowTrackInfoRunnable
 implements Runnable

{	



	Audio206213ShowTrackInfoRunnable(Audio206213 activity, AudioItem trackItem)
	{
		
		outer = activity;
		item = trackItem;
	}

    /**
     * Shows the track dialog with only title and description. Here resetTrackInfoViews runs
     * before the fields are set.
     */
    @Override
    public final void run()
    {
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

    /**
     * The activity whose dialogs and trackInfo fields run() changes, and the item that supplies
     * the title and description.
     */
    final Audio206213 outer;
    final AudioItem item;
}
