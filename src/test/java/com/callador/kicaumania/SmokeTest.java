package com.callador.kicaumania;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void runs() {
        Context c = RuntimeEnvironment.getApplication();
        assertEquals("Kicau Mania", c.getString(R.string.app_name));
        LocalBroadcastManager.getInstance(c);
        new RecyclerView(c);
    }
}
