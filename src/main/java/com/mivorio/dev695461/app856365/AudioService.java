package com.mivorio.dev695461.app856365;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The player service the screens bind to. For now it holds only what the playlist managers call;
 * playback comes with its own issue.
 */
public class AudioService extends Service
{
    public enum PlayerState
    {
        Preparing, Playing, Paused, Stopped
    }

    /** Called by a playlist manager after a fresh LOAD. Nothing to do until there is playback. */
    public static void onPlaylistLoaded(Playlist playlist)
    {
    }

    /** Called by a playlist manager after EXPAND, with the seed it expanded. Nothing to do yet. */
    public static void onPlaylistExpanded(Playlist seed)
    {
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }
}
