/*
 * Reads the stored player type name from private preferences; valueOf throws
 * IllegalArgumentException when that name matches no PlayerType constant.
 */
package com.PrilaTo.TheBestOf.TaylorSwift;

import android.content.Context;

/** The player type chosen for the app, STREAM unless the preferences say otherwise. */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences("PodcastPreferences", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
