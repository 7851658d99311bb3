package com.callador.kicaumania;

import android.widget.Toast;

final class Audio206213$19
 implements Runnable

{	



	Audio206213$19(Audio206213 audio206213)
	{
		outer = audio206213;
	}

    /**
     * Shows no track dialog. It removes dialog 3 and shows a long toast.
     */
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        android.widget.Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio206213 outer;
}
