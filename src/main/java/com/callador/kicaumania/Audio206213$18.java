package com.callador.kicaumania;

final class Audio206213$18
 implements Runnable

{	



	Audio206213$18(Audio206213 audio206213, AudioItem audioitem)
	{
		
		outer = audio206213;
		item = audioitem;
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

    final Audio206213 outer;
    final AudioItem item;
}
