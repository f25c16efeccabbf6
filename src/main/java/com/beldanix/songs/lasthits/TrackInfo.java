package com.beldanix.songs.lasthits;

/**
 * The tags of one track; a tag the file lacks is null.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
