package com.mivorio.dev695461.app856365;

import android.content.Intent;

import java.io.IOException;

/**
 * Records a download made for another cache file: marks KEY downloaded at PATH in the map of
 * AUDIO_CACHE_FILENAME (the registered one, else the one in the file, else a new one) and saves
 * that file. Broadcasts SAVED or ERROR with the request's extras (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT). Started with startForegroundService like the saver.
 */
public class AudioCacheUpdater extends AudioCacheSaver
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.mivorio.dev695461.app856365.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev695461.app856365.extra.KEY");
        String result = "SAVED";
        try
        {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null)
            {
                map = getFileStreamPath(filename).exists()
                        ? AudioCacheMap.load(this, filename) : new AudioCacheMap(null);
            }
            map.setPath(key, intent.getStringExtra("com.mivorio.dev695461.app856365.extra.PATH"));
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.save(this, filename);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            result = "ERROR";
        }
        reply("com.mivorio.dev695461.app856365.AudioCacheUpdater.broadcast." + result, intent);
    }
}
