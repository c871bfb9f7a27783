package com.mivorio.dev695461.app856365;

import java.util.Locale;

/**
 * Play times as the player bar shows them.
 */
public final class TimeFormat
{
    private TimeFormat()
    {
    }

    /**
     * "m:ss" for a time in milliseconds; the minutes go on past 59 ("75:03").
     */
    public static String format(int millis)
    {
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
