package com.beldanix.songs.lasthits;

/**
 * Receives the tags of a track on the main thread, or null when the file cannot be read.
 */
public interface TrackInfoCallback {
    void onTrackInfoLoaded(TrackInfo info);
}
