package com.beldanix.songs.lasthits;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Player settings kept in the default shared preferences.
 */
public class PodcastPreferences {
    public static final String PLAYER_TYPE = "player_type";

    // The stored value must be the name of a PlayerType constant. With nothing stored it is STREAM.
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
