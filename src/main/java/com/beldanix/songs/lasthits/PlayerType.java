package com.beldanix.songs.lasthits;

/**
 * The kind of player the audio screens use.
 */
public enum PlayerType {
    STREAM
}
