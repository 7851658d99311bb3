/*
 * Persists one cache map on IntentService's worker thread, one request after another, and reports
 * the outcome by local broadcast. The map must already be registered in AudioCacheService under
 * the file name. With none registered, nothing is written and ERROR is sent. AudioCacheUpdater
 * uses the same static startForeground, so both post under one notification id.
 */
package com.callador.kicaumania;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered in AudioCacheService under FILENAME to the app file of that name.
 * Started as a foreground service. Broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on every start, before super queues the request, so the service is in the
        // foreground before onHandleIntent runs.
        startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Enters the foreground, as a service started with startForegroundService must, under a
     * quiet notification on AudioCacheService's channel.
     */
    static void startForeground(Service service) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true);
        // A second call under the same id updates the one notification, and setOnlyAlertOnce keeps
        // it from alerting again.
        service.startForeground(R.id.audio_cache_notification, builder.build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.callador.kicaumania.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
        String result = "ERROR";
        if (cacheMap != null) {
            // MODE_PRIVATE replaces any existing file of that name with the new JSON.
            try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
                cacheMap.write(out);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent resultIntent = new Intent("com.callador.kicaumania.AudioCacheSaver.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Only FILENAME is sent back, whereas the loader and the updater copy all request extras.
        resultIntent.putExtra("com.callador.kicaumania.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
