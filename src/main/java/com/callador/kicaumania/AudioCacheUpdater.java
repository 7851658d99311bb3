/*
 * Records a finished download in a cache file other than the current one and saves that file,
 * working on IntentService's worker thread. It prefers the map AudioCacheService has registered
 * for the file, so anyone holding that map sees the change. Otherwise it reads the file into a new
 * map and registers it. Any IOException, whether from reading, a bad entry or writing, turns the
 * reply into ERROR.
 */
package com.callador.kicaumania;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SET_DOWNLOADED: marks the download KEY (URL) at PATH cached and DOWNLOADED in the map of the
 * cache file AUDIO_CACHE_FILENAME, which is not the current one, and saves that file. The map is
 * taken from AudioCacheService's registry, or loaded and registered. Started as a foreground
 * service. Broadcasts SAVED or ERROR with the request's extras (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.callador.kicaumania.extra.AUDIO_CACHE_FILENAME");
        String fromUrl = intent.getStringExtra("com.callador.kicaumania.extra.KEY");
        String path = intent.getStringExtra("com.callador.kicaumania.extra.PATH");
        String result = "SAVED";
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
            // If reading fails with an IOException, putCacheMap is skipped, so a partly read map
            // is never registered.
            if (cacheMap == null) {
                cacheMap = new AudioCacheMap(null);
                try (InputStream in = openFileInput(fileName)) {
                    cacheMap.read(in);
                } catch (FileNotFoundException e) {
                    //  a new file
                }
                // A missing file leaves the new map empty, and the map is still registered and
                // then written, which creates the file.
                AudioCacheService.putCacheMap(fileName, cacheMap);
            }
            // Only the file name is kept, and getCachedPath joins it to the cache folder. Example:
            // PATH .../audio/1f2e_song.mp3 stores 1f2e_song.mp3.
            cacheMap.setFileName(fromUrl, new File(path).getName());
            cacheMap.setCached(fromUrl, true);
            // Status is set last, after the name and the cached flag, so a statusListener told of
            // DOWNLOADED finds both already in place.
            cacheMap.setStatus(fromUrl, CacheItem.CacheState.DOWNLOADED);
            // The write runs inside the outer try, so a failed save also replies ERROR even though
            // the map in memory has changed.
            try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
                cacheMap.write(out);
            }
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent resultIntent = new Intent("com.callador.kicaumania.AudioCacheUpdater.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
