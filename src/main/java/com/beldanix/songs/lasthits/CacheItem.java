package com.beldanix.songs.lasthits;

/**
 * One entry of an AudioCacheMap: the downloaded file of a track, its state and saved position.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean downloaded;
    // Path of the downloaded file, "" when there is none
    public String filename = "";
    public CacheState state = CacheState.NONE;
    // Saved playback position
    public int position;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
