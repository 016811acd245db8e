package com.calvetix.elisa;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Player settings kept in plain shared preferences.
 */
public final class PodcastPreferences {
    private static final String PREFS_NAME = "com.calvetix.elisa.PodcastPreferences";
    private static final String KEY_PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences() {
    }

    /**
     * The stored player type, by enum name; STREAM when nothing is stored.
     */
    public static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // valueOf throws IllegalArgumentException when the stored string names no PlayerType, so
        // renaming a constant breaks existing prefs.
        return PlayerType.valueOf(prefs.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
