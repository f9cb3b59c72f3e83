package com.tortalio.ofisialsongasiangames2018;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The audio settings kept in the app's default preferences file.
 */
public final class PodcastPreferences {

    private static final String PREFERENCES = "com.tortalio.ofisialsongasiangames2018_preferences";
    private static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /**
     * The player type chosen in the settings; STREAM when none was chosen.
     */
    public static PlayerType getPlayerType(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        try {
            return PlayerType.valueOf(preferences.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
        } catch (IllegalArgumentException e) {
            return PlayerType.STREAM;
        }
    }
}
