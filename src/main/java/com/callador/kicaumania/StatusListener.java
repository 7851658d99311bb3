/*
 * Single callback that receives the item's source URL and the state just set.
 */
package com.callador.kicaumania;

/**
 * Told by AudioCacheMap each time an item's state is set.
 */
public interface StatusListener {
    void onStatusChanged(String fromUrl, CacheItem.CacheState state);
}
