/*
 * Loads a saved cache file on IntentService's worker thread, one request at a time. A map already
 * registered under the name is reused, so entries it holds win over those in the file. Otherwise a
 * new map is filled and registered only when reading succeeds.
 */
package com.callador.kicaumania;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file named by FILENAME into the map registered under that name in
 * AudioCacheService, or into a new map that it registers. Broadcasts LOADED, FILE_NOT_FOUND or
 * ERROR with the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.callador.kicaumania.extra.FILENAME");
        String result = "LOADED";
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
        if (cacheMap == null) {
            cacheMap = new AudioCacheMap(null);
        }
        try (InputStream in = openFileInput(fileName)) {
            cacheMap.read(in);
            AudioCacheService.putCacheMap(fileName, cacheMap);
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        // Example: a missing file gives action ...AudioCacheLoader.broadcast.FILE_NOT_FOUND, and a
        // new map is not registered.
        Intent resultIntent = new Intent("com.callador.kicaumania.AudioCacheLoader.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied, so receivers match the reply by FILENAME and get
        // MERGE_AND_DELETE back.
        resultIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
