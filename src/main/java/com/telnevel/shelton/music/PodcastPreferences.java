/*
 * Static reader for the player_type setting.
 */
package com.telnevel.shelton.music;

import android.content.Context;
import android.preference.PreferenceManager;

/** Player settings kept in the default shared preferences. */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        // An absent setting gives STREAM; a stored name that is not a PlayerType makes valueOf
        // throw IllegalArgumentException.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
