/*
 * Keeps a registry of per-file audio cache maps, records which remote audio URLs are stored as
 * local files, and coordinates the helper services that load, save, download and update those
 * maps. Requests arrive as start-command actions or as direct calls through the binder. The
 * service starts AudioCacheLoader, AudioCacheSaver, FileDownloader or AudioCacheUpdater and learns
 * their results through local broadcasts caught by four inner receivers, which update the current
 * map and rebroadcast AudioCache events. The file-name fields keep a load or save of the same file
 * from starting twice, while pendingDownloads and activeDownloadCount decide when the service
 * saves and leaves the foreground. The receivers are registered in onCreate, so a result broadcast
 * sent before then goes unheard.
 */
package com.callador.kicaumania;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi over the single map in cacheMap: each query method delegates to that
 * map and falls back to an empty, false or "" answer once onDestroy has cleared it.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Static registry from cache file name to map, filled lazily by putCacheMap and read through
     * getCacheMap; as a ConcurrentHashMap it can be read and written from different threads
     * without extra locking.
     */
    private static Map<String, AudioCacheMap> audioCacheMaps;
    /**
     * The map that all item queries and updates go to; switchCache and a merge load replace it,
     * and onDestroy sets it to null.
     */
    AudioCacheMap cacheMap;
    private String currentFileName = "";      //  file name loaded in cacheMap
    /**
     * lastUpdateTime is stamped on every item status change, load or merge, and lastSaveTime when
     * the saver reports SAVED for the file being saved; isCacheChanged compares the two, so an
     * update at 1000 ms with the last save at 900 ms means a save is due.
     */
    private long lastSaveTime, lastUpdateTime;
    /**
     * Raised each time downloadAudio starts a download and enters the foreground, and lowered
     * when a counted download ends. It is clamped at 0, and reaching 0 triggers a save and leaves the foreground.
     */
    private int activeDownloadCount;
    /**
     * pendingFileName names a file to load once the running save ends, and loadCache clears it
     * when it starts that load; loadingFileName and savingFileName hold the file whose load or
     * save is in flight, or "" when there is none, so a second request for the same file is
     * ignored.
     */
    private String pendingFileName = "", loadingFileName, savingFileName;
    /**
     * URLs sent to FileDownloader whose download has not yet finished, been cancelled or failed;
     * it is null rather than empty when nothing is pending, so every removal resets it to null
     * after the last entry goes.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so the foreground notification from downloadAudio and the PROGRESS
     * updates share one builder and one look.
     */
    private NotificationCompat.Builder notificationBuilder;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    LocalBroadcastManager localBroadcastManager;
    /**
     * When set, it receives each item state change after the STATUS_CHANGE broadcast has gone out.
     */
    private StatusListener statusListener;
    /**
     * Reports the outcome of deletions done through AudioCacheMap: success becomes a DELETED
     * broadcast with the path, and failure an ERROR broadcast carrying a localized message that
     * names the path.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String fromUrl, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(fromUrl, path);
            } else {
                String errMsg = getString(R.string.unable_to_delete_file, path);
                broadcastErrorMessage(fromUrl, errMsg);
            }
        }
    };
    /**
     * Attached to whichever map is current. Each item state change stamps lastUpdateTime, which is
     * what later makes saveIfChanged write the file, and is then rebroadcast with the state name
     * and the URL.
     */
    private StatusListener cacheListener = new StatusListener() {
        @Override
        public void onStatusChanged(String fromUrl, CacheItem.CacheState state) {
            lastUpdateTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.callador.kicaumania.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.callador.kicaumania.extra.STATUS", state.name());
            intent.putExtra("com.callador.kicaumania.extra.FILE", fromUrl);
            localBroadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(fromUrl, state);
            }
        }
    };

    /**
     * Gives the service a map before onCreate runs, so onCreate replaces it only when it is null
     * or the shared EMPTY map.
     */
    public AudioCacheService() {
        cacheMap = new AudioCacheMap(mapListener);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this service, through which clients call the
        // AudioCacheApi methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // NetworkUtils and AudioCacheMap get this context before any download or map work;
        // downloadAudio and deleteAudio depend on NetworkUtils.isAvailable.
        NetworkUtils.init(this);
        AudioCacheMap.init(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26 onward. The id "audio_cache" must match the
        // one getNotificationBuilder uses; the channel has low importance, no badge, lights or
        // vibration, and is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence channelName = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            int lockscreenVisibility = Notification.VISIBILITY_SECRET;
            NotificationChannel channel = new NotificationChannel("audio_cache", channelName, importance);
            channel.setLockscreenVisibility(lockscreenVisibility);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        // The listener is attached before the receivers are registered, so status changes applied
        // by any later broadcast stamp lastUpdateTime.
        cacheMap.statusListener = cacheListener;

        //  receivers are registered only once
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.callador.kicaumania.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.callador.kicaumania.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.callador.kicaumania.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.callador.kicaumania.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.callador.kicaumania.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.callador.kicaumania.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.callador.kicaumania.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.callador.kicaumania.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Starting from "" means no save is treated as in progress, so the first
                // startSaver call goes ahead for any file name.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.callador.kicaumania.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.callador.kicaumania.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.callador.kicaumania.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.callador.kicaumania.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.callador.kicaumania.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.callador.kicaumania.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.callador.kicaumania.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * The receivers are unregistered first, so results from helpers still running afterwards are
     * not handled. The pending change is then saved while cacheMap and currentFileName are still
     * set, and only after that are the listeners detached and the map dropped.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // This must run before cacheMap is nulled, because startSaver registers that very map
        // under currentFileName for the saver. savingFileName was reset just above, so a save
        // still running for the same file does not block this one.
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * START and SET_ITEM do nothing beyond keeping the service started. START_NOT_STICKY means the
     * system does not recreate the service with a null intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.callador.kicaumania.AudioCache.action.START")) {
            //  nothing to do
        } else if (action.equals("com.callador.kicaumania.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.callador.kicaumania.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFileName, so a SAVE_CACHE without
            // the extra while "a" is current saves "a". When both are empty, saveCache receives an
            // empty name and does nothing.
            if (((fileName == null) || (fileName.length() == 0)) && ((currentFileName != null) && (currentFileName.length() > 0))) {
                fileName = currentFileName;
            }
            // With ONLY_IF_CHANGED set, the save is skipped unless a status change, load or merge
            // has happened since the last confirmed save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.callador.kicaumania.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isCacheChanged()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.callador.kicaumania.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.callador.kicaumania.extra.FILENAME");
            if (((fileName == null) || (fileName.length() == 0)) && ((currentFileName != null) && (currentFileName.length() > 0))) {
                fileName = currentFileName;
            }
            // Same fallback as for saving; loadCache then ignores an empty name or a file that is
            // already loading.
            loadCache(fileName);
        } else if (action.equals("com.callador.kicaumania.AudioCache.action.SET_ITEM")) {
            //  nothing to do
        } else if (action.equals("com.callador.kicaumania.AudioCache.action.DOWNLOAD")) {
            String fromUrl = intent.getStringExtra("com.callador.kicaumania.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.callador.kicaumania.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.callador.kicaumania.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.callador.kicaumania.extra.AUTOPLAY_INTENT");
            downloadAudio(fromUrl, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.callador.kicaumania.AudioCache.action.DELETE")) {
            String fromUrl = intent.getStringExtra("com.callador.kicaumania.extra.FROM_URI");
            deleteAudio(fromUrl);
        }

        return START_NOT_STICKY;
    }

    /**
     * Registers a map under a file name, or unregisters the name when the map is null; null or
     * empty names are ignored. The registry hands maps to AudioCacheSaver and is where switchCache
     * and merge loads look them up.
     */
    public static void putCacheMap(String fileName, AudioCacheMap toCacheMap) {
        if ((fileName != null) && (fileName.length() > 0)) {
            if (audioCacheMaps == null) {
                audioCacheMaps = new ConcurrentHashMap<>();
            }
            if (audioCacheMaps != null) {
                if (toCacheMap != null) {
                    audioCacheMaps.put(fileName, toCacheMap);
                } else {
                    audioCacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Saves only when isCacheChanged, and always the current map under currentFileName; with no
     * current file name, startSaver does nothing.
     */
    private void saveIfChanged() {
        if (isCacheChanged()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * loadAndMerge reads this flag and skips the file once it is set, and no code in this class
     * clears it. Null or empty names are ignored.
     */
    private static void markFileNotFound(Context context, String fileName) {
        if ((fileName != null) && (fileName.length() > 0)) {
            String preferenceName = "AudioCacheService";
            SharedPreferences preferences = context.getSharedPreferences(preferenceName, MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    String notFoundKey = "notfound_" + fileName;
                    editor.putBoolean(notFoundKey, true);  //  only interested in the key
                    // apply writes to disk in the background; the in-memory preferences see the
                    // new value at once, so a loadAndMerge call right afterwards already skips the
                    // file.
                    editor.apply();
                }
            }
        }
    }

    private void saveCache(String fileName) {
        startSaver(fileName, cacheMap);
    }

    //  starts AudioCacheSaver for the map unless the same file is already being saved
    private void startSaver(String fileName, AudioCacheMap toCacheMap) {
        if ((fileName != null) && (fileName.length() > 0) && (toCacheMap != null)) {
            // Only one save is tracked at a time. savingFileName is set here and cleared by
            // AudioCacheSaverReceiver on SAVED, CANCELLED or ERROR for that name. A request for a
            // different file while one is running replaces savingFileName, so the receiver then
            // ignores the first save's result.
            if (!fileName.equals(savingFileName)) {     //  saving is in progress for the same file?
                Intent intent = new Intent(this, AudioCacheSaver.class);
                // The intent carries only the file name, so the map is placed in the registry
                // under that name before the saver starts.
                putCacheMap(fileName, toCacheMap);
                intent.putExtra("com.callador.kicaumania.extra.FILENAME", fileName);
                savingFileName = fileName;
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Starts AudioCacheLoader for a file unless that same file is already loading; the result
     * comes back as an AudioCacheLoader broadcast. Null or empty names are ignored.
     */
    final void loadCache(String fileName) {
        if ((fileName != null) && (fileName.length() > 0) && !fileName.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.callador.kicaumania.extra.FILENAME", fileName);

            // loadingFileName is set before the start, so a repeated request made before the
            // result arrives is dropped.
            loadingFileName = fileName;
            startService(intent);

            // Clearing the deferred name keeps AudioCacheSaverReceiver from starting the same load
            // again when a save ends.
            if (fileName.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    //  saves the current map under the current file name, then switches to the map of the new file
    public final void changeCacheFile(String fileName) {
        // keepData becomes true only when there is no current file name: the unnamed map's items
        // are then merged into the new file's map rather than saved under a name.
        boolean keepData = false;

        if (fileName.length() > 0) {
            if (cacheMap != null) {
                // Switching to the file that is already current does nothing and does not save.
                if (fileName.equals(currentFileName)) {
                    return;
                } else {
                    if ((currentFileName != null) && (currentFileName.length() > 0)) {
                        putCacheMap(currentFileName, cacheMap);
                        saveCache(currentFileName);
                    } else {
                        keepData = true;
                    }
                }
            }

            //  switch to the map of the new file, loading it if needed
            switchCache(fileName, keepData);
        }
    }

    /**
     * When a map is already registered for the name, it becomes current with this service's
     * listeners attached. Otherwise a new empty map is registered and a load is started to fill
     * it. In both cases currentFileName changes at once, before any load result arrives.
     */
    private void switchCache(String fileName, boolean keepData) {
        AudioCacheMap audioCacheMap = getCacheMap(fileName);

        if (audioCacheMap == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = cacheListener;
            putCacheMap(fileName, cacheMap);

            loadCache(fileName);  //  will now load new contents into the same object
        } else {
            audioCacheMap.deleteListener = mapListener;
            audioCacheMap.statusListener = cacheListener;

            // The identity check matters when the loader receiver calls this for the current file:
            // the registered map is then the same object as cacheMap, so the merge is skipped
            // instead of merging a map into itself.
            if (keepData && (cacheMap != null) && (audioCacheMap != cacheMap)) {
                audioCacheMap.merge(cacheMap);
            }
            cacheMap = audioCacheMap;
        }

        currentFileName = fileName;
    }

    //  changed since the last save
    private boolean isCacheChanged() {
        // Strictly greater: an update and a save stamped in the same millisecond count as saved.
        return (lastUpdateTime > lastSaveTime);
    }

    public static AudioCacheMap getCacheMap(String fileName) {    //  AudioCacheMap registered for the file name
        AudioCacheMap audioCacheMap = null;

        if ((fileName != null) && (fileName.length() > 0) && (audioCacheMaps != null)) {
            audioCacheMap = audioCacheMaps.get(fileName);
        }

        return audioCacheMap;
    }

    public final void setItemProgress(String fromUrl, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUrl, progress);
        }
    }

    public final void setItemFlag(String fromUrl, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setCached(fromUrl, flag);
        }
    }

    public final void setItemStatus(String fromUrl, CacheItem.CacheState cacheState) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUrl, cacheState);
        }
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no current map.
     */
    public final CacheItem getCacheItem(String fromUrl) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUrl);
        }

        return CacheItem.empty();
    }

    public final boolean isDownloaded(String fromUrl) {
        if (cacheMap != null) {
            return cacheMap.isDownloaded(fromUrl);
        } else {
            return false;
        }
    }

    public final boolean isCached(String fromUrl) {
        if (cacheMap != null) {
            return cacheMap.isCached(fromUrl);
        } else {
            return false;
        }
    }

    /**
     * Returns "" when there is no current map.
     */
    public final String getCachedPath(String fromUrl) {
        if (cacheMap != null) {
            return cacheMap.getCachedPath(fromUrl);
        } else return "";
    }

    /**
     * Plain download: no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean download(String fromUrl) {
        return downloadAudio(fromUrl, false, false, null);
    }

    /**
     * Asks the loader to read another cache file and merge it into the current map; the loader
     * receiver then deletes that file and marks it in preferences. A file already marked, and the
     * current file itself, are skipped, so the same file is not merged twice. Unlike loadCache, it
     * does not set loadingFileName.
     */
    public final void loadAndMerge(String fileName) {
        if (fileName.length() > 0) {
            boolean invalid = false;

            if (fileName.length() > 0) {
                String preferenceName = "AudioCacheService";
                SharedPreferences preferences = getSharedPreferences(preferenceName, MODE_PRIVATE);
                if (preferences != null) {
                    String notFoundKey = "notfound_" + fileName;
                    invalid = preferences.getBoolean(notFoundKey, false);
                }
            }

            if (!invalid && !fileName.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.callador.kicaumania.extra.FILENAME", fileName);
                // The loader receiver reads this flag back from the result broadcast to choose its
                // merge branches for LOADED, FILE_NOT_FOUND and ERROR.
                intent.putExtra("com.callador.kicaumania.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * A null URL, or having no pending set, gives false.
     */
    final boolean isPendingDownload(String fromUrl) {
        if ((pendingDownloads != null) && (fromUrl != null)) {
            return pendingDownloads.contains(fromUrl);
        } else return false;
    }

    /**
     * The set is created lazily because null stands for "nothing pending"; ArraySet stays compact
     * when it holds only a few entries.
     */
    private void addPendingDownload(String fromUrl) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(fromUrl);
    }

    /**
     * Created once on channel "audio_cache" with the application context; it is ongoing and alerts
     * only once, so the frequent PROGRESS updates stay silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
            notificationBuilder = builder;
        }
        return notificationBuilder;
    }

    //  file name part of a path with '/' or '\' separators
    private static String getFileNameFromPath(String path) {
        if (path == null) {
            return "";
        }
        // For "/a/b/c.mp3" the last '/' is at index 4, so substring(5) gives "c.mp3". A backslash
        // is looked for only when there is no '/', and a path with neither is returned unchanged.
        int lastIndexOf = path.lastIndexOf('/');
        if (lastIndexOf < 0) {
            lastIndexOf = path.lastIndexOf('\\');
        }
        if (lastIndexOf >= 0) {
            lastIndexOf++;
            path = path.substring(lastIndexOf);
        }
        return path;
    }

    /**
     * Returns true when the URL is already pending, when it is cached with its file still on disk
     * (it sets READY and broadcasts ALREADY_IN_CACHE), or when a download was started. Returns
     * false when there is no map, the URL is empty or the network is unavailable. With overwrite
     * set, the cache check is skipped, and a cached entry whose file is gone falls through to a
     * fresh download.
     */
    public final boolean downloadAudio(String fromUrl, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPendingDownload(fromUrl)) {
            return true;
        }

        // Empty content text clears the file name left over from earlier PROGRESS updates on the
        // shared builder.
        NotificationCompat.Builder builder = getNotificationBuilder();
        builder.setContentText("");
        Notification notification = builder.build();

        if ((cacheMap != null) && (fromUrl != null) && (fromUrl.length() > 0)) {
            if (!overwrite && cacheMap.isCached(fromUrl)) {
                String downloadedFileName = cacheMap.getCachedPath(fromUrl);
                File downloadedFile = new File(downloadedFileName);
                if (downloadedFile.exists()) {
                    cacheMap.setStatus(fromUrl, CacheItem.CacheState.READY);

                    Intent completeIntent = new Intent();
                    completeIntent.setAction("com.callador.kicaumania.AudioCache.broadcast.ALREADY_IN_CACHE");
                    completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    completeIntent.putExtra("com.callador.kicaumania.extra.FROM_URI", fromUrl);
                    completeIntent.putExtra("com.callador.kicaumania.extra.TO_PATH", downloadedFileName);

                    localBroadcastManager.sendBroadcast(completeIntent);

                    return true;
                }
            }
            //  not in cache, should download it
            if (NetworkUtils.isAvailable()) {
                cacheMap.setStatus(fromUrl, CacheItem.CacheState.QUEUED);

                // The result of mkdirs is not checked; it is also false when the folder already
                // exists.
                File cacheFolder = new File(cacheMap.getFolder());
                cacheFolder.mkdirs();
                // The map picks the file name and stores it on the item before getCachedPath is
                // called, so TO_PATH is the same full path the map reports later.
                String toFile = cacheMap.createFileName(fromUrl);
                cacheMap.setFileName(fromUrl, toFile);
                Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                intent.putExtra("com.callador.kicaumania.extra.FROM_URI", fromUrl);
                String localFileName = cacheMap.getCachedPath(fromUrl);
                intent.putExtra("com.callador.kicaumania.extra.TO_PATH", localFileName);
                intent.putExtra("com.callador.kicaumania.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.callador.kicaumania.extra.AUTOPLAY", autoplay);
                // The current file name goes along so the result receiver can tell whether the
                // download still belongs to the current map; if the user has switched files by
                // then, the result is routed to AudioCacheUpdater.
                intent.putExtra("com.callador.kicaumania.extra.AUDIO_CACHE_FILENAME", currentFileName);
                long downloadStarted = System.currentTimeMillis();
                intent.putExtra("com.callador.kicaumania.extra.TIMESTAMP", downloadStarted);
                if (autoplayIntent != null) {
                    intent.putExtra("com.callador.kicaumania.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.callador.kicaumania.extra.OVERWRITE", false);
                ArrayList<String> nonAcceptable = new ArrayList<>();
                nonAcceptable.add("text/html");
                intent.putStringArrayListExtra("com.callador.kicaumania.extra.UNACCEPTABLE_MIME_TYPES", nonAcceptable);

                activeDownloadCount += 1;
                int notificationId = R.id.audio_download_notification;
                // Only a download that starts is counted and enters the foreground, with the
                // shared notification that PROGRESS broadcasts later update under the same id.
                startForeground(notificationId, notification);
                startService(intent);
                // Once added, repeat calls for this URL return true at the top without starting a
                // second download.
                addPendingDownload(fromUrl);
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true whenever the URL is cached in the current map, even when nothing is deleted;
     * returns false with no map, an empty URL, no network, or an uncached item. An existing file
     * is deleted on a FileDeleteTask and reported by broadcast. A missing file only marks the item
     * uncached and READY, without a broadcast, and an empty path changes nothing.
     */
    public final boolean deleteAudio(final String fromUrl) {
        if ((cacheMap != null) && (fromUrl != null) && (fromUrl.length() > 0)
                && NetworkUtils.isAvailable() && cacheMap.isCached(fromUrl)) {
            final String path = cacheMap.getCachedPath(fromUrl);

            if ((path != null) && (path.length() > 0)) {
                File downloadedFile = new File(path);
                if (downloadedFile.exists()) {
                    FileDeleteTask
                            deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean deleted) {
                            // The callback reads the cacheMap field when it runs, after the delete
                            // has finished, rather than the map that was current at the call.
                            if (deleted) {
                                cacheMap.setCached(fromUrl, false);
                                cacheMap.setStatus(fromUrl, CacheItem.CacheState.READY);

                                broadcastDeleted(fromUrl, path);
                            } else {
                                String errMsg = getString(R.string.unable_to_delete_file, path);
                                broadcastErrorMessage(fromUrl, errMsg);
                            }
                        }
                    });
                    deleteTask.execute(path);
                    return true;
                }
                cacheMap.setCached(fromUrl, false);
                cacheMap.setStatus(fromUrl, CacheItem.CacheState.READY);
            }
            return true;
        }
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. FileDownloaderReceiver updates the status
     * and counters when the downloader reports CANCELLED.
     */
    public final void cancelDownload(String fromUrl) {
        if ((cacheMap != null) && (fromUrl != null) && (fromUrl.length() > 0)) {
            CacheItem.CacheState state = cacheMap.getStatus(fromUrl);
            if ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING)) {
                String action = "com.callador.kicaumania.FileDownloader.action.CANCEL";
                Intent intent = new Intent(action, null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.callador.kicaumania.extra.FROM_URI", fromUrl);
                intent.putExtra("com.callador.kicaumania.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.callador.kicaumania.extra.AUDIO_CACHE_FILENAME", currentFileName);

                startService(intent);
            }
        }
    }

    /**
     * Every rebroadcast goes through LocalBroadcastManager with CATEGORY_DEFAULT, so only
     * receivers in this process whose filters include that category get it.
     */
    final void broadcastDownloaded(String fromUrl, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.callador.kicaumania.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.callador.kicaumania.extra.FROM_URI", fromUrl);
        intent.putExtra("com.callador.kicaumania.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUrl, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.callador.kicaumania.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.callador.kicaumania.extra.FROM_URI", fromUrl);
        intent.putExtra("com.callador.kicaumania.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.callador.kicaumania.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.callador.kicaumania.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.callador.kicaumania.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.callador.kicaumania.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty FILE and no message, for failures that carry no text.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.callador.kicaumania.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.callador.kicaumania.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fileName, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.callador.kicaumania.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.callador.kicaumania.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.callador.kicaumania.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Reacts only to results for the file in savingFileName and ignores the others. Each of the
     * three outcomes clears savingFileName so a new save can start, then starts any deferred load
     * from pendingFileName. Only SAVED stamps lastSaveTime, so after a cancel or an error
     * isCacheChanged still reports the changes.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.callador.kicaumania.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.callador.kicaumania.extra.FILENAME");
                if ((fileName != null) && fileName.equals(savingFileName)) {
                    // The time of receipt is used: with a save started at 1100 ms, a change
                    // stamped at 1200 ms and SAVED arriving at 1500 ms, lastSaveTime becomes 1500
                    // and the 1200 change counts as saved.
                    lastSaveTime = System.currentTimeMillis();

                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.callador.kicaumania.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.callador.kicaumania.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";

                    if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
                        // It is cleared here as well, because loadCache skips the request and
                        // leaves the name set when that file is already loading.
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.callador.kicaumania.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.callador.kicaumania.extra.FILENAME");
                if ((fileName != null) && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";

                    if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.callador.kicaumania.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.callador.kicaumania.extra.FILENAME");
                if ((fileName != null) && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";

                    if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * A plain LOADED is applied only to the current file. A merge LOADED applies only to another
     * file, which is merged in, deleted and marked. Failures of plain loads are rebroadcast as
     * errors, while failures of merges are silent.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.callador.kicaumania.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.callador.kicaumania.extra.FILENAME");
                if ((fileName != null) && (fileName.length() > 0))  {
                    boolean merge = intent.getBooleanExtra("com.callador.kicaumania.extra.MERGE_AND_DELETE", false);

                    if (merge) {
                        boolean fileRemoved = false;

                        // A merge of the current file itself is ignored, and no LOADED is
                        // broadcast for it.
                        if ((fileName.length() > 0) && !fileName.equals(currentFileName)) {
                            // The loaded map is looked up in the registry under the merged file's
                            // name; when none is registered, nothing is merged and no LOADED goes
                            // out.
                            AudioCacheMap loadedCache = getCacheMap(fileName);
                            if (loadedCache != null) {
                                loadedCache.deleteListener = mapListener;
                                loadedCache.statusListener = cacheListener;
                                if ((loadedCache != cacheMap) && (cacheMap != null)) {
                                    // The loaded map takes in the current items through
                                    // AudioCacheMap.merge, then becomes current and is registered
                                    // under currentFileName, replacing the earlier current map in
                                    // the registry.
                                    loadedCache.merge(cacheMap);
                                }

                                cacheMap = loadedCache;   //  keep the updated one

                                putCacheMap(currentFileName, cacheMap);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the file is deleted in the background and the
                                // result is ignored.
                                File cacheFile = getFileStreamPath(fileName);
                                final String path = cacheFile.getAbsolutePath();
                                boolean exists = cacheFile.exists();
                                if (exists) {
                                    FileDeleteTask
                                            deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean deleted) {
                                        }
                                    });
                                    deleteTask.execute(path);
                                }

                                // The file is marked and unregistered, so loadAndMerge skips it
                                // from now on and getCacheMap no longer returns its map.
                                markFileNotFound(AudioCacheService.this, fileName);
                                if ((fileName.length() > 0) && (audioCacheMaps != null)) {
                                    audioCacheMaps.remove(fileName);
                                }
                                fileRemoved = true;
                            }
                        }

                        if (fileRemoved) {
                            // The stamp makes the next saveIfChanged write the merged map under
                            // the current file name.
                            lastUpdateTime = System.currentTimeMillis();

                            broadcastLoaded(fileName);
                        }
                    } else {
                        if (fileName.equals(currentFileName)) {
                            // With keepData, the registered loaded map becomes current, and items
                            // gathered in cacheMap while loading are merged into it when the two
                            // are different objects.
                            switchCache(fileName, true);   //  keep current data

                            if (fileName.equals(pendingFileName)) {
                                pendingFileName = "";
                            }

                            lastUpdateTime = System.currentTimeMillis();

                            broadcastLoaded(fileName);
                            // Clearing loadingFileName last lets a later loadCache for the same
                            // file start again.
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.callador.kicaumania.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.callador.kicaumania.extra.FILENAME");
                if ((fileName != null) && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.callador.kicaumania.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.callador.kicaumania.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.callador.kicaumania.extra.MERGE_AND_DELETE", false);
                // For a merge, a missing file is only marked in preferences so later loadAndMerge
                // calls skip it; no error is broadcast.
                if (merge) {
                    markFileNotFound(AudioCacheService.this, fileName);
                } else {
                    if ((fileName != null) && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.callador.kicaumania.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.callador.kicaumania.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.callador.kicaumania.extra.MERGE_AND_DELETE", false);
                // Merge errors are silent, and the file is not marked, so a later loadAndMerge
                // tries it again.
                if (!merge) {
                    if ((fileName != null) && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * An event applies to the current map when its download was started under currentFileName or
     * the map already reports the URL as downloaded. Each finished, cancelled or failed download
     * that is counted lowers activeDownloadCount, and reaching 0 saves if anything changed and
     * leaves the foreground. A finished download whose cache file is no longer current is also
     * handed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.callador.kicaumania.extra.AUDIO_CACHE_FILENAME");
            // AUDIO_CACHE_FILENAME is the file that was current when the download started; a
            // mismatch means the user has switched files since.
            boolean isCurrentFileName = ((fileName != null) && fileName.equals(currentFileName));

            if ("com.callador.kicaumania.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUrl = intent.getStringExtra("com.callador.kicaumania.extra.FROM_URI");
                if ((fromUrl != null) && (fromUrl.length() > 0)) {
                    if (isCurrentFileName || cacheMap.isDownloaded(fromUrl)) {
                        String toPath = intent.getStringExtra("com.callador.kicaumania.extra.TO_PATH");

                        cacheMap.setStatus(fromUrl, CacheItem.CacheState.DOWNLOADING);
                        // The URL is also added to the pending set, so a downloadAudio call for it
                        // returns true instead of starting another download.
                        addPendingDownload(fromUrl);

                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.callador.kicaumania.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.callador.kicaumania.extra.FROM_URI", fromUrl);
                        downloadingIntent.putExtra("com.callador.kicaumania.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.callador.kicaumania.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.callador.kicaumania.extra.FROM_URI");
                if ((fromUrl != null) && (fromUrl.length() > 0)) {
                    if (isCurrentFileName || cacheMap.isDownloaded(fromUrl)) {
                        String toPath = intent.getStringExtra("com.callador.kicaumania.extra.TO_PATH");

                        // Setting the state to DOWNLOADED fires cacheListener, which stamps
                        // lastUpdateTime so the next save includes this item.
                        cacheMap.setCached(fromUrl, true);
                        cacheMap.setStatus(fromUrl, CacheItem.CacheState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.callador.kicaumania.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.callador.kicaumania.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // countIn is computed before the URL leaves pendingDownloads, because
                        // isPendingDownload is false afterwards. For example, with a download
                        // started under "x", "y" now current and the URL still pending, it is
                        // counted, and the count going from 1 to 0 triggers the save and
                        // stopForeground.
                        boolean countIn = (isCurrentFileName || (isPendingDownload(fromUrl)));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUrl);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUrl, toPath);
                        if (countIn) {
                            activeDownloadCount -= 1;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                // stopForeground(true) also removes the download notification.
                                stopForeground(true);
                            }
                        }
                    }
                    if (!isCurrentFileName) {   //  the download belongs to another cache file
                        String toPath = intent.getStringExtra("com.callador.kicaumania.extra.TO_PATH");
                        boolean fail = false;

                        // All three values must be non-empty; otherwise the other cache file is
                        // not updated.
                        if ((fileName == null) || fileName.isEmpty()) {
                            fail = true;
                        }
                        if ((fromUrl == null) || fromUrl.isEmpty()) {
                            fail = true;
                        }
                        if ((toPath == null) || toPath.isEmpty()) {
                            fail = true;
                        }

                        if (!fail) {
                            // AudioCacheUpdater records the download in the other cache file. The
                            // downloader's extras, including AUTOPLAY and its PendingIntent, are
                            // copied so AudioCacheUpdaterReceiver can send the autoplay intent on
                            // SAVED.
                            Intent updaterIntent = new Intent("com.callador.kicaumania.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            // The updater's result broadcasts use KEY and PATH, which
                            // AudioCacheUpdaterReceiver reads back.
                            updaterIntent.putExtra("com.callador.kicaumania.extra.AUDIO_CACHE_FILENAME", fileName);
                            updaterIntent.putExtra("com.callador.kicaumania.extra.KEY", fromUrl);
                            updaterIntent.putExtra("com.callador.kicaumania.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.callador.kicaumania.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUrl = intent.getStringExtra("com.callador.kicaumania.extra.FROM_URI");
                if ((fromUrl != null) && (fromUrl.length() > 0)) {
                    if (isCurrentFileName || cacheMap.isDownloaded(fromUrl)) {
                        // The byte counts are cast to int for setProgress, so counts above
                        // Integer.MAX_VALUE wrap. A total of 0, the default when the extra is
                        // absent, makes setProgress(0, 0, false) remove the progress bar.
                        long progressBytes = intent.getLongExtra("com.callador.kicaumania.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.callador.kicaumania.extra.TOTAL_BYTES", 0);

                        String path = intent.getStringExtra("com.callador.kicaumania.extra.TO_PATH");
                        String details = (path != null) ? getFileNameFromPath(path) : "";

                        NotificationCompat.Builder builder = getNotificationBuilder();
                        builder.setContentText(details)
                                .setProgress((int) totalBytes, (int) progressBytes, false);
                        Notification notification = builder.build();

                        int notificationId = R.id.audio_download_notification;
                        // The same id as the startForeground call in downloadAudio, so each update
                        // replaces the foreground notification.
                        notificationManager.notify(notificationId, notification);
                    }
                }
            } else if ("com.callador.kicaumania.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.callador.kicaumania.extra.FROM_URI");
                if ((fromUrl != null) && (fromUrl.length() > 0)) {
                    if (isCurrentFileName || cacheMap.isDownloaded(fromUrl)) {
                        cacheMap.setStatus(fromUrl, CacheItem.CacheState.CANCELLED);

                        // Unlike DOWNLOADED, which removes the URL from the pending set whenever
                        // the event applies, CANCELLED removes it only when it is counted.
                        boolean countIn = (isCurrentFileName || isPendingDownload(fromUrl));
                        if (countIn) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUrl);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloadCount -= 1;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.callador.kicaumania.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUrl = intent.getStringExtra("com.callador.kicaumania.extra.FROM_URI");
                if ((fromUrl != null) && (fromUrl.length() > 0)) {
                    if (isCurrentFileName || cacheMap.isDownloaded(fromUrl)) {
                        cacheMap.setStatus(fromUrl, CacheItem.CacheState.ERROR);
                        // With a message, ERROR carries the message and the URL; without one,
                        // broadcastError sends an empty FILE and no message.
                        String errMsg = intent.getStringExtra("com.callador.kicaumania.extra.ERROR_MESSAGE");
                        if ((errMsg != null) && (errMsg.length() > 0)) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.callador.kicaumania.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.callador.kicaumania.extra.ERROR_MESSAGE", errMsg);
                            errorIntent.putExtra("com.callador.kicaumania.extra.FILE", fromUrl);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }

                        boolean countIn = (isCurrentFileName || (isPendingDownload(fromUrl)));
                        if (countIn) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUrl);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloadCount -= 1;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that finished after a file switch. Only a
     * URL still pending lowers activeDownloadCount, mirroring the counting in
     * FileDownloaderReceiver. SAVED always rebroadcasts DOWNLOADED and sends the autoplay intent
     * if asked; CANCELLED and ERROR broadcast nothing.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.callador.kicaumania.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.callador.kicaumania.extra.KEY");
                if ((fromUrl != null) && (fromUrl.length() > 0)) {
                    String path = intent.getStringExtra("com.callador.kicaumania.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.callador.kicaumania.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.callador.kicaumania.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // When the current map did not know the URL, FileDownloaderReceiver left it
                    // pending and did not count it down, so the count goes down here instead.
                    if (isPendingDownload(fromUrl)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUrl);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUrl, path);

                        activeDownloadCount -= 1;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUrl, path);
                    }
                }
            } else if ("com.callador.kicaumania.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.callador.kicaumania.extra.KEY");
                if ((fromUrl != null) && (fromUrl.length() > 0)) {
                    // Only a URL still pending is counted down; otherwise a cancelled update
                    // changes nothing.
                    if (isPendingDownload(fromUrl)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUrl);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloadCount -= 1;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.callador.kicaumania.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUrl = intent.getStringExtra("com.callador.kicaumania.extra.KEY");
                if ((fromUrl != null) && (fromUrl.length() > 0)) {
                    // As with CANCELLED, an error counts down a still-pending URL and sends no
                    // error broadcast.
                    if (isPendingDownload(fromUrl)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUrl);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloadCount -= 1;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
