package com.mivorio.dev695461.app856365;

/**
 * One entry of an AudioCacheMap. fileName is the key the entry is filed under (its source URI),
 * which callers give to CacheController.getCachePath to reach the cached file.
 */
public class CacheItem
{
    public enum CacheState
    {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean downloaded;
    public String fileName = "";
    public CacheState state = CacheState.NONE;

    /**
     * Where the file is downloaded to; "" until the map sets it.
     */
    String path = "";
    int progress;

    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
