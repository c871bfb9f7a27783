package com.mivorio.dev695461.app856365;

/**
 * The values of a Shoutcast server's status page (/7.html): online is the stream status (1 when
 * a source is connected). empty() is the one value for "no status read"; callers compare it by
 * identity.
 */
public class ShoutcastInfo
{
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo("");

    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private final String songTitle;

    ShoutcastInfo(String songTitle)
    {
        this.songTitle = songTitle;
    }

    public static ShoutcastInfo empty()
    {
        return EMPTY;
    }

    /** The now-playing text; "" when the server gives none. */
    public String getSongTitle()
    {
        return songTitle;
    }
}
