package com.mivorio.dev695461.app856365;

import android.app.PendingIntent;

/**
 * What the screens ask of the audio cache (implemented by AudioCacheService). Keys are the
 * source URIs of the audio files.
 */
public interface CacheController
{
    interface StatusListener
    {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }

    void setProgress2(String key, int progress);

    void setStatus(String key, CacheItem.CacheState status);

    void setDownloaded(String key, boolean downloaded);

    CacheItem getCacheItem(String key);

    boolean isLoaded(String key);

    boolean isInCache(String key);

    String getCachePath(String key);

    boolean enqueueDownload(String fromUri);

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String fromUri);

    boolean deleteCached(String fromUri);
}
