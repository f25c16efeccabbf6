package com.beldanix.songs.lasthits;

/**
 * The SHOUTcast status of a live stream. empty() is the one result that stands for "no status".
 */
public class TrackResult {
    private static final TrackResult EMPTY = new TrackResult();

    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String songTitle;

    public static TrackResult empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle != null ? songTitle : "";
    }
}
