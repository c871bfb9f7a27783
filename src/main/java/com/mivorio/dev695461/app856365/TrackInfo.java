package com.mivorio.dev695461.app856365;

/**
 * The tags read from an audio file by AssetInfoTask or StreamInfoTask. A field is null when the
 * file has no such tag; result stays FAILED unless at least one of the four fields was read.
 */
public class TrackInfo
{
    public enum TagReadResult
    {
        SUCCESS,
        FAILED
    }

    public TagReadResult result = TagReadResult.FAILED;
    public String title;
    public String artist;
    public String album;
    public String year;
}
