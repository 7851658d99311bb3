/*
 * Holds one CacheItem per source URL with the file name, cached flag, state and progress. This map
 * is the object the loader, saver and updater services share. Every access to items happens under
 * this map's monitor. Setters create an entry on first use through put, while getters return
 * CacheItem.empty() for unknown URLs without adding one.
 */
package com.callador.kicaumania;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one cache file, keyed by URL. Downloaded files live in one cache folder and an
 * item keeps only its file name. AudioCacheSaver and AudioCacheLoader write and read the map as
 * JSON, one object per URL.
 */
public class AudioCacheMap {
    /**
     * Told the result when the map deletes an entry's file itself.
     */
    public interface DeleteListener {
        void onDeleteResult(String fromUrl, String path, boolean deleted);
    }

    /**
     * Stands for "no map"; it is compared by reference.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);
    /**
     * Shared by all maps and empty until init runs, so paths built before init do not point into
     * the cache directory.
     */
    private static String folder = "";

    /**
     * Keeps URLs in the order they were first added.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    /**
     * Told by setStatus after each state change; when null, nobody is told.
     */
    StatusListener statusListener;
    DeleteListener deleteListener;

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    //  sets the cache folder, "audio" in the app's cache directory
    static void init(Context context) {
        folder = new File(context.getCacheDir(), "audio").getPath();
    }

    //  the URL's item, added when missing; the caller holds the lock
    private CacheItem put(String fromUrl) {
        CacheItem item = items.get(fromUrl);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUrl, item);
        }
        return item;
    }

    /**
     * Adds the other map's items; where both hold a URL, the other map's item wins.
     */
    public void merge(AudioCacheMap other) {
        // Merging with null or with itself does nothing.
        if ((other != null) && (other != this)) {
            Map<String, CacheItem> otherItems;
            // The copy is taken under other's lock, and that lock is released before this map's
            // lock is taken, so both locks are never held at once. The copy holds the same
            // CacheItem objects, so after a merge both maps share them, and a setter on one
            // changes the item the other sees.
            synchronized (other) {
                otherItems = new LinkedHashMap<>(other.items);
            }
            synchronized (this) {
                items.putAll(otherItems);
            }
        }
    }

    public synchronized void setProgress(String fromUrl, int progress) {
        put(fromUrl).progress = progress;
    }

    public synchronized void setCached(String fromUrl, boolean cached) {
        put(fromUrl).cached = cached;
    }

    public synchronized void setFileName(String fromUrl, String fileName) {
        put(fromUrl).path = fileName;
    }

    /**
     * Sets the state and then tells statusListener, outside the lock.
     */
    public void setStatus(String fromUrl, CacheItem.CacheState state) {
        synchronized (this) {
            put(fromUrl).state = state;
        }
        // Read once into a local so the null check and the call use the same listener.
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(fromUrl, state);
        }
    }

    public synchronized CacheItem.CacheState getStatus(String fromUrl) {
        return getItem(fromUrl).state;
    }

    public synchronized CacheItem getItem(String fromUrl) {
        CacheItem item = items.get(fromUrl);
        // A missing URL yields CacheItem.empty() and is not added, so reads never grow the map.
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized boolean isDownloaded(String fromUrl) {
        // True for any entry, whatever its state, since every setter creates the entry.
        return items.containsKey(fromUrl);
    }

    public synchronized boolean isCached(String fromUrl) {
        return getItem(fromUrl).cached;
    }

    /**
     * The path in the cache folder of the URL's file. A key the map does not hold is taken as a
     * file name. "" when there is no name.
     */
    public synchronized String getCachedPath(String fromUrlOrName) {
        CacheItem item = items.get(fromUrlOrName);
        // Example: a held URL whose path is ab12_song.mp3 gives the folder plus /ab12_song.mp3. An
        // unknown key x.mp3 gives the folder plus /x.mp3. A held item with a null or empty path
        // gives "".
        String fileName = (item != null) ? item.path : fromUrlOrName;
        return ((fileName != null) && (fileName.length() > 0)) ? new File(folder, fileName).getPath() : "";
    }

    public String getFolder() {
        return folder;
    }

    /**
     * The URL's last path segment in safe characters, after a hash of the whole URL so that two
     * URLs ending alike get different files.
     */
    public String createFileName(String fromUrl) {
        // Example: a URL ending in My Song (1).mp3 is cleaned to My_Song__1_.mp3 and prefixed by
        // the URL hash in hex. toHexString writes a negative hash as eight digits with no minus
        // sign. A URL with no path gives the hash and an underscore only.
        String lastSegment = Uri.parse(fromUrl).getLastPathSegment();
        String name = (lastSegment != null) ? lastSegment.replaceAll("[^A-Za-z0-9._-]", "_") : "";
        return Integer.toHexString(fromUrl.hashCode()) + "_" + name;
    }

    /**
     * Writes one JSON object keyed by URL. Each value holds cached, path, state by enum name and
     * progress, encoded as UTF-8. A JSONException is rethrown as IOException, so callers handle
     * one exception type.
     */
    synchronized void write(OutputStream out) throws IOException {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                JSONObject itemJson = new JSONObject();
                itemJson.put("cached", item.cached);
                itemJson.put("path", item.path);
                itemJson.put("state", item.state.name());
                itemJson.put("progress", item.progress);
                json.put(entry.getKey(), itemJson);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        out.write(json.toString().getBytes("UTF-8"));
    }

    /**
     * Adds the items read from the stream. Items the map holds already are newer and are kept.
     */
    void read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The whole stream is read into memory before the lock is taken, so slow input never holds
        // up other users of the map.
        byte[] buffer = new byte[8192];
        for (int count; (count = in.read(buffer)) >= 0; ) {
            bytes.write(buffer, 0, count);
        }
        try {
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            synchronized (this) {
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String fromUrl = keys.next();
                    JSONObject itemJson = json.getJSONObject(fromUrl);
                    if (!items.containsKey(fromUrl)) {
                        CacheItem item = new CacheItem();
                        item.cached = itemJson.optBoolean("cached");
                        item.path = itemJson.optString("path");
                        // A missing state reads as NONE. An unknown name makes valueOf throw,
                        // which surfaces as IOException, and the entries read before it stay in
                        // the map.
                        item.state = CacheItem.CacheState.valueOf(itemJson.optString("state", "NONE"));
                        item.progress = itemJson.optInt("progress");
                        items.put(fromUrl, item);
                    }
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
