/*
 * Declares what callers may do with the audio cache without knowing how it is stored. They can
 * pick or merge cache files and look up items by source URL. They can change an item's flag, state
 * or progress, and start, delete or cancel its download. Every per-item method takes the same URL
 * string that AudioCacheMap uses as its key.
 */
package com.callador.kicaumania;

import android.app.PendingIntent;

/**
 * What the screens ask of the audio cache: the cache file in use, the items keyed by URL, and
 * downloads. AudioCacheService implements it.
 */
public interface AudioCacheApi {
    /**
     * Saves the current map and makes the named cache file the current one, loading it if needed.
     */
    void changeCacheFile(String fileName);

    /**
     * Merges the items of another cache file into the current map, then deletes that file.
     */
    void loadAndMerge(String fileName);

    CacheItem getCacheItem(String fromUrl);

    /**
     * True when the map holds an entry for the URL.
     */
    boolean isDownloaded(String fromUrl);

    /**
     * True when the URL's download is kept in the cache folder.
     */
    boolean isCached(String fromUrl);

    /**
     * The full path of a URL's cached file, or of a file name inside the cache folder.
     */
    String getCachedPath(String fromUrl);

    void setItemFlag(String fromUrl, boolean flag);

    void setItemStatus(String fromUrl, CacheItem.CacheState cacheState);

    void setItemProgress(String fromUrl, int progress);

    boolean download(String fromUrl);

    /**
     * Downloads the URL unless it is cached already (or overwrite is set). With autoplay, the
     * PendingIntent is sent once the file is there.
     */
    boolean downloadAudio(String fromUrl, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean deleteAudio(String fromUrl);

    void cancelDownload(String fromUrl);
}
