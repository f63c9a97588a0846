/*
 * Static holder with no instances; getPlayerType ignores its Context and always returns STREAM, so
 * every screen gets the same answer.
 */
package com.rensalia.straykidsmypace;

import android.content.Context;

/**
 * Player preferences of the screens.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * Remote tracks are streamed, never downloaded first, so STREAM is the only player type.
     */
    public static StreamType getPlayerType(Context context) {
        return StreamType.STREAM;
    }
}
