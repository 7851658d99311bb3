/*
 * Holds one cache entry as public fields, plus a single shared default instance for URLs the map
 * lacks.
 */
package com.callador.kicaumania;

/**
 * One entry of the audio cache map: whether the URL's download is kept, the name of its file in
 * the cache folder, its download or play state and its saved play progress.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * Shared by every caller of empty(), so writing to it would change what all of them see.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public boolean cached;
    public String path = "";
    public CacheState state = CacheState.NONE;
    public int progress;

    /**
     * The one entry returned for a URL the map does not hold. Callers only read it.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
