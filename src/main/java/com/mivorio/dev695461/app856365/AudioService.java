package com.mivorio.dev695461.app856365;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the items of a playlist with a MediaPlayer. The screens bind it (START), hand it their playlist and
 * start it with PLAY, PAUSE, STOP, NEXT and PREVIOUS; it reports through local broadcasts (CATEGORY_DEFAULT).
 * A finished track moves on by the playlist's repeat and shuffle modes.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    public enum PlayerState
    {
        Preparing, Playing, Paused, Stopped
    }

    private static final String PREFIX = "com.mivorio.dev695461.app856365.";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /** The playlist a playlist manager loaded last, read when a fetched playlist's PLAYLIST_LOADED arrives. */
    private static volatile Playlist loadedPlaylist;

    /** Where (ms) the next PLAY starts its track; every hand-off writes 0. */
    public int startPosition;

    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private boolean streaming;
    private int playerType;

    /** Set while a fetched playlist is awaited: its track then plays unless a screen hands over a list first. */
    private boolean autoPlay;
    private BroadcastReceiver playlistReceiver;

    /** Called by a playlist manager after a fresh LOAD, before its PLAYLIST_LOADED broadcast. */
    public static void onPlaylistLoaded(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    /** Called by a playlist manager after EXPAND, with the seed it expanded. Nothing to do: screens hand over lists. */
    public static void onPlaylistExpanded(Playlist seed)
    {
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action))
        {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
            {
                fetchPlaylist(intent, playlistId, index);
            }
            else
            {
                play(index);
            }
        }
        else if (getPauseAction().equals(action))
        {
            if (state == PlayerState.Playing)
            {
                player.pause();
                setState(PlayerState.Paused);
            }
        }
        else if (getStopAction().equals(action))
        {
            stop();
        }
        else if (getNextAction().equals(action) || getPreviousAction().equals(action))
        {
            if (playlist != null && move(getNextAction().equals(action)))
            {
                playCurrent();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        releasePlayer();
        unregisterPlaylistReceiver();
        super.onDestroy();
    }

    /**
     * Plays the playlist's track at index (-1: the current track, or the first). A paused track at that
     * index resumes instead.
     */
    private void play(int index)
    {
        if (playlist == null || playlist.size() == 0)
        {
            return;
        }
        if (index == -1)
        {
            index = playlist.getCurrentIndex();
        }
        if (!playlist.isValidIndex(index))
        {
            index = 0;
        }
        playlist.setCurrentIndex(index);
        if (state == PlayerState.Paused && AudioItem.areSame(playlist.getItem(index), currentItem))
        {
            player.start();
            setState(PlayerState.Playing);
        }
        else
        {
            playCurrent();
        }
    }

    /**
     * Prepares the playlist's current item: an asset from the playlist's folder, a cached download from its
     * path, anything else by its URL.
     */
    private void playCurrent()
    {
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try
        {
            if (currentItem.isAsset())
            {
                String folder = playlist.folder;
                AssetFileDescriptor descriptor = getAssets().openFd(folder != null && folder.length() > 0
                        ? folder + "/" + currentItem.url : currentItem.url);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
                streaming = false;
            }
            else
            {
                AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILENAME);
                streaming = cache == null || !cache.isCached(currentItem.url);
                player.setDataSource(streaming ? currentItem.url : cache.getPath(currentItem.url));
            }
            player.prepareAsync();
            setState(PlayerState.Preparing);
        }
        catch (IOException | RuntimeException e)
        {
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer)
    {
        if (startPosition > 0)
        {
            mediaPlayer.seekTo(startPosition);
            startPosition = 0;
        }
        mediaPlayer.start();
        setState(PlayerState.Playing);
    }

    /**
     * ONE_TRACK plays the track again, ALL_TRACKS moves on and wraps after the last, OFF moves on and stops
     * after the last. The playlist's advance follows its shuffle order under SHUFFLE.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer)
    {
        Playlist.RepeatMode mode = getRepeatMode();
        if (playlist != null && (mode == Playlist.RepeatMode.ONE_TRACK || move(true) || mode == Playlist.RepeatMode.ALL_TRACKS))
        {
            playCurrent();
        }
        else
        {
            stop();
        }
    }

    /**
     * Moves the playlist's cursor to the next or previous track in play order; false when it stays, which
     * happens past either end unless the playlist repeats all tracks.
     */
    private boolean move(boolean forward)
    {
        int index = playlist.getCurrentIndex();
        if (forward)
        {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
        }
        else
        {
            playlist.previous();
        }
        return playlist.getCurrentIndex() != index;
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
    {
        fail();
        return true;
    }

    /** The player stops and the screens show the error: Stopped goes out first, so it doesn't clear the message. */
    private void fail()
    {
        String title = getNowPlayingText();
        stop();
        broadcast(new Intent(PREFIX + "broadcast.ERROR")
                .putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.error_unable_to_play, title)));
    }

    private void stop()
    {
        releasePlayer();
        currentItem = null;
        setState(PlayerState.Stopped);
    }

    private void releasePlayer()
    {
        if (player != null)
        {
            player.release();
            player = null;
        }
    }

    private void setState(PlayerState newState)
    {
        state = newState;
        if (playlist != null)
        {
            // The screens' rows show the current track's state from its playlist.
            playlist.playerState = newState;
        }
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED")
                .putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void broadcast(Intent intent)
    {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Download-and-play names a playlist this service doesn't hold: the manager is asked to load it, and once
     * its PLAYLIST_LOADED arrives the track plays (unless a screen has handed over a list meanwhile).
     */
    private void fetchPlaylist(Intent intent, final String playlistId, final int index)
    {
        String prefix = intent.getStringExtra(PREFIX + "extra.PLAYLIST_MANAGER_PREFIX");
        PendingIntent loadIntent = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
        if (prefix == null || loadIntent == null)
        {
            return;
        }
        unregisterPlaylistReceiver();
        autoPlay = true;
        playlistReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent loaded)
            {
                Playlist fetched = loadedPlaylist;
                if (fetched != null && playlistId.equals(fetched.id))
                {
                    unregisterPlaylistReceiver();
                    if (autoPlay)
                    {
                        autoPlay = false;
                        playlist = fetched;
                        play(index);
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistReceiver, filter);
        try
        {
            loadIntent.send();
        }
        catch (PendingIntent.CanceledException e)
        {
            unregisterPlaylistReceiver();
        }
    }

    private void unregisterPlaylistReceiver()
    {
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    public void setAutoPlay(boolean autoPlay)
    {
        this.autoPlay = autoPlay;
    }

    public PlayerState getPlayerState()
    {
        return state;
    }

    public boolean isPlaying()
    {
        return state == PlayerState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlayerState.Paused;
    }

    public boolean isStopped()
    {
        return state == PlayerState.Stopped;
    }

    /** Playing from the network rather than from an asset or the cache. */
    public boolean isStreaming()
    {
        return currentItem != null && streaming;
    }

    /** A prepared track is loaded (playing or paused). */
    public boolean hasTrack()
    {
        return state == PlayerState.Playing || state == PlayerState.Paused;
    }

    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    public String getNowPlayingText()
    {
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    public int getPosition()
    {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public int getDuration()
    {
        return hasTrack() ? player.getDuration() : -1;
    }

    public void seekTo(int ms)
    {
        if (hasTrack())
        {
            player.seekTo(ms);
            broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", ms));
        }
    }

    public String getPlayAction()
    {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction()
    {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction()
    {
        return PREFIX + "audio.action.STOP";
    }

    public String getNextAction()
    {
        return PREFIX + "audio.action.NEXT";
    }

    public String getPreviousAction()
    {
        return PREFIX + "audio.action.PREVIOUS";
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode)
    {
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return playlist != null && playlist.shuffleMode != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
