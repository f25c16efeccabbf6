package com.beldanix.songs.lasthits;

/**
 * Implemented by AudioCacheService. Holds the listener an AudioCacheMap tells of state changes.
 */
public interface AudioCacheApi {

    interface StatusListener {
        void onStatusChanged(String filename, CacheItem.CacheState state);
    }
}
