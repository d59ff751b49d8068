/*
 * Maps a stored preference string to a PlayerType, falling back to STREAM.
 */
package com.peldarex.laguanak;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferences {
    private static final String PLAYER_TYPE_KEY = "player_type";

    // Reads the player type name from the default preferences, STREAM when none is stored
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE_KEY, PlayerType.STREAM.name());
        // valueOf needs the exact constant name, so any other stored string throws
        // IllegalArgumentException.
        return PlayerType.valueOf(name);
    }
}
