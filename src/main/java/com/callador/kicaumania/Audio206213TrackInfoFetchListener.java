/*
 * Relays one item's metadata fetch outcome to Audio206213. A Shoutcast result goes to
 * showTrackInfo together with the item. A failure can only store a URL in the activity's
 * lastFailedUrl.
 */
package com.callador.kicaumania;

final class Audio206213TrackInfoFetchListener
 implements MetadataFetchTask.TrackDialogListener

{	



	Audio206213TrackInfoFetchListener(Audio206213 activity, AudioItem trackItem)
	{
		outer = activity;
		item = trackItem;
	}

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo)
    {
		outer.showTrackInfo(item, shoutcastinfo);
    }

    /**
     * Only failure codes -1 and -3 store the string, the requested stream URL, in lastFailedUrl.
     * Every other code is ignored.
     */
    @Override
    public final void onFailure(String streamUrl, int code)
    {
    	// Only these failure codes keep the response.
    	switch(code)
    	{
	        case -1:  
	        case -3:  
	        	outer.lastFailedUrl = streamUrl;
	            break;
    	}
    }

    /**
     * Both are fixed at construction, so every callback reports for the same activity and item.
     */
    final Audio206213 outer;
    final AudioItem item;
}
