package com.dorvano.the.nature.healing;

import android.content.Context;

/**
 * The listener's player preferences.
 */
public final class PodcastPreferences
{
    /**
     * Not instantiable; only static members.
     */
    private PodcastPreferences() {
    }

    /** The preferred player type: streaming, the only type there is. */
    public static PlayerType getPlayerType(Context context) {
        // The same value for every context.
        return PlayerType.STREAM;
    }
}
