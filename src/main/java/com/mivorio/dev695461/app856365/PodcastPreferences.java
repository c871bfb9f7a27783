package com.mivorio.dev695461.app856365;

import android.content.Context;

/**
 * The player settings the screens read; streaming is the only player type.
 */
public final class PodcastPreferences
{
    private PodcastPreferences()
    {
    }

    public static PlayerType getPlayerType(Context context)
    {
        return PlayerType.STREAM;
    }
}
