package com.mivorio.dev695461.app856365;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that file and broadcasts SAVED or ERROR with
 * FILENAME. AudioCacheService starts it with startForegroundService, so it goes to the
 * foreground on every start.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        this("AudioCacheSaver");
    }

    AudioCacheSaver(String name)
    {
        super(name);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The channel is the one AudioCacheService creates.
        Notification notification = new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
        startForeground(R.id.audio_cache_save_notification, notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.mivorio.dev695461.app856365.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        if (map != null)
        {
            try
            {
                map.save(this, filename);
                result = "SAVED";
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        reply("com.mivorio.dev695461.app856365.AudioCacheSaver.broadcast." + result, intent);
    }

    /**
     * Broadcasts the action with the request's extras.
     */
    void reply(String action, Intent request)
    {
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
