package com.callador.kicaumania;

final class Audio206213$16
 implements MetadataFetchTask.TrackDialogListener

{	



	Audio206213$16(Audio206213 audio206213, AudioItem audioitem)
	{
		outer = audio206213;
		item = audioitem;
	}

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo)
    {
		outer.showTrackInfo(item, shoutcastinfo);
    }

    /**
     * Only failure codes -1 and -3 store the string, the requested stream URL, in lastBadHtml.
     * Every other code is ignored.
     */
    @Override
    public final void onFailure(String s, int i)
    {
    	// Only these failure codes keep the response.
    	switch(i)
    	{
	        case -1:  
	        case -3:  
	        	outer.lastBadHtml = s;
	            break;
    	}
    }

    final Audio206213 outer;
    final AudioItem item;
}
