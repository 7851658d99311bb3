package com.callador.kicaumania;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Placeholder so the playlist model compiles before the playback service lands; the service
 * branch replaces this file.
 */
public class AudioService extends Service {

    public static enum PlaybackState {Preparing, Playing, Paused, Stopped}

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
