/*
 * Reads the stored player type from the default shared preferences under KEY_PLAYER_TYPE, with
 * STREAM as the answer when nothing is stored yet.
 */
package com.jalsalix.ardila.offline.galerindro.inc;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's stored audio preferences.
 */
final class PodcastPreferences {
    static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        String value = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException unless the stored string is exactly the name of
        // a PlayerType constant.
        return PlayerType.valueOf(value);
    }
}
