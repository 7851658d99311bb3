/*
 * Ends a failed lookup for Audio206213. No trackInfo field or showingTrackInfo is changed, so the
 * state from before the lookup stays.
 */
package com.callador.kicaumania;

import android.widget.Toast;

final class Audio206213UnableToGetInfoRunnable
 implements Runnable

{	



	Audio206213UnableToGetInfoRunnable(Audio206213 activity)
	{
		outer = activity;
	}

    /**
     * Shows no track dialog. It removes dialog 3 and shows a long toast.
     */
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio206213 outer;
}
