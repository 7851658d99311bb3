/*
 * Finishes a track info lookup for one item of Audio206213. It closes the loading dialog, writes
 * the activity's trackInfo fields and opens dialog 2. Title and description come from the item,
 * while artist, album and year come from the result when there is one.
 */
package com.callador.kicaumania;

final class Audio206213TrackInfoReadyCallback
 implements TrackInfoCallback

{	



	Audio206213TrackInfoReadyCallback(Audio206213 activity, AudioItem trackItem)
	{
		outer = activity;
		item = trackItem;
	}

    /**
     * A null trackinfo leaves artist, album and year blank, and the shoutcast text is always
     * cleared. All fields are set before updateTrackInfoViews so the shown text uses them.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        outer.stopTrackInfoLoading();
        outer.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        // The reset runs after updateTrackInfoViews and just before dialog 2 opens, the reverse of
        // the order in Audio206213ShowTrackInfoRunnable.
        outer.resetTrackInfoViews();
        outer.showDialog(2);
    }

    final Audio206213 outer;
    final AudioItem item;
}
