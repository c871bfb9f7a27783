package com.mivorio.dev695461.app856365;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles LOAD, EXPAND and SAVE one intent at a time on a worker thread; CANCEL is acted on in
 * onStartCommand instead. The latest status is also kept in shared preferences so other components
 * can read it through readStatus without reaching the service.
 */
public class Audio427081_PlaylistManager extends IntentService {

    /**
     * The {@link Playlist} most recently loaded or expanded by this service.
     *
     * Note: this is static so that the current playlist is available to other parts of the app.
     */
    private static Playlist currentPlaylist;

    /**
     * The {@link Playlist.PlaylistLoader} that this service is currently working with
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * The {@link Playlist.PlaylistExpander} that this service is currently working with
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * A local broadcast manager that we use to tell other parts of the app when loading,
     * expanding or saving is complete.
     */
    private LocalBroadcastManager broadcastManager;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set to true if someone tells us to cancel anything we are doing
     */
    private volatile boolean cancelled;

    public Audio427081_PlaylistManager() {
        super("Audio427081_PlaylistManager");
    }

    /**
     * Create an intent to be used with {@link Context#startService(Intent)} to start loading a
     * playlist in the background.
     *
     * After the playlist is loaded, a PLAYLIST_LOADED local broadcast will be sent out.
     * @param filename The name of the file to be loaded,
     * @return The intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(
                "com.mivorio.dev695461.app856365.Audio427081.PlaylistManager.action.LOAD", null, context, Audio427081_PlaylistManager.class);

        // The extra keys lack the "Audio427081" part used in the action names. Every reader must
        // use exactly these strings.
        i.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.FILENAME", filename);

        // A max age of zero disables the staleness check.
        //
        i.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        // This intent always carries a max age of 0, so the one-day default in onHandleIntent
        // applies only to intents built elsewhere that leave the extra out.
        return i;
    }

    /**
     * Load the playlist from the given file.
     *
     * @param filename The filename
     * @param maxAgeMillis How old the playlist can be before it should usually be updated (milliseconds)
     * @return The loaded playlist, or null if something went wrong
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        this.loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                long requestedAt = System.currentTimeMillis();
                this.loader.open(this, filename);

                if (loader.isCancelled() || loader.hasFailed()) {
                    // Stop if loading was cancelled or failed
                    //
                    return null;
                }

                // If we got here then the cached file exists; check whether it should be reloaded now
                //
                long playlistAgeMillis = requestedAt - loader.timestamp;

                // A max age of zero or less skips the staleness check entirely.
                if (maxAgeMillis > 0) {
                    // A negative age means the stored timestamp is later than the request time;
                    // that is treated as stale too.
                    if (playlistAgeMillis < 0 ||
                            playlistAgeMillis > maxAgeMillis) {

                        // The playlist is old or something weird has happened;
                        // we will try to update it later.
                        //
                        setStatus(PlaylistStatus.STALE);
                        // Returning null here makes onHandleIntent send PLAYLIST_NOT_LOADED
                        // carrying the STALE status. The file is never read in this case.
                        return null;
                    }
                }

                Playlist playlist = loader.read(this);
                setStatus(PlaylistStatus.FRESH);

                // AudioService is told about the playlist before onHandleIntent makes it current
                // and broadcasts PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;

            } catch (FileNotFoundException ex) {
                // A missing file gets its own status. This catch must stay ahead of the
                // IOException one, which would otherwise catch it as well.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * @param context a {@link Context}
     * @return the current status
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This preferences file name must match the one written in setStatus.
        SharedPreferences prefs =
                context.getSharedPreferences("com.mivorio.dev695461.app856365.Audio427081.PlaylistManager", MODE_PRIVATE);
        if (prefs == null) {
            // This should never happen
            //
            return status;
        }

        // A status that was never stored reads as UNKNOWN. valueOf throws IllegalArgumentException
        // if the stored name no longer matches a PlaylistStatus constant, so renaming a constant
        // breaks values already saved.
        if (prefs.contains("STATUS")) {
            status =
                    PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * @return the prefix applied to all action values in the code, in case you want to write
     * a receiver for one of these actions
     */
    public static String getActionPrefix() {
        // Every action and broadcast string in this class starts with this prefix; the extra keys
        // do not.
        return "com.mivorio.dev695461.app856365.Audio427081.PlaylistManager.";
    }

    /**
     * Set the current playlist
     * @param playlist the current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio427081_PlaylistManager.currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // We do not cancel saving if the service is shut down.
        // But if we are loading then we want it to be cancelled.
        //
        if (this.status != PlaylistStatus.SAVING) {
            // During SAVING the loader field holds the writer created in savePlaylist, so it is
            // left alone and the write can finish.
            if (this.loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        // Expanding is always cancelled
        //
        if (this.expander != null) {
            if (this.expander.isPending() || this.expander.isRunning()) {
                this.expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.mivorio.dev695461.app856365.Audio427081.PlaylistManager.action.LOAD".equals(action)) {
                // Stored first so that isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.FILENAME");
                // This stays null on the load path, so load errors carry only the filename.
                String playlistId = null;

                // Defaults to one day
                //
                long maxAgeMillis = intent.getLongExtra(
                        "com.mivorio.dev695461.app856365.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                // Try to load the playlist
                //
                Playlist playlist = null;

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, playlistId);
                    return;

                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                }

                // Cancellation wins over a successful load. The playlist is then dropped and never
                // becomes current, although AudioService has already been notified inside
                // loadPlaylist.
                if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled()) ) {

                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, playlistId);
                    return;
                }

                // Broadcast a message if we have a playlist, or a "not loaded" message if not.
                //
                if (playlist != null) {
                    Intent msg = new Intent();
                    msg.setAction("com.mivorio.dev695461.app856365.Audio427081.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    msg.addCategory(Intent.CATEGORY_DEFAULT);

                    // Set before broadcasting so that receivers calling getCurrentPlaylist see the
                    // new playlist.
                    setCurrentPlaylist(playlist);

                    // Add the info
                    //
                    msg.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.FILENAME", filename);
                    msg.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                    // Broadcast the message locally
                    //
                    broadcastManager.sendBroadcast(msg);
                } else {
                    // Receivers tell NOT_FOUND, STALE and ERROR_LOADING apart by the status extra.
                    Intent msg = new Intent();
                    msg.setAction("com.mivorio.dev695461.app856365.Audio427081.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    msg.addCategory(Intent.CATEGORY_DEFAULT);

                    // Add the status so the broadcast receiver knows what happened
                    //
                    msg.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.STATUS", this.status.name());

                    // Add the filename so it can compare to the current requested playlist
                    //
                    msg.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.FILENAME", filename);

                    // Broadcast the message locally
                    //
                    broadcastManager.sendBroadcast(msg);
                }
            } else if ("com.mivorio.dev695461.app856365.Audio427081.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion builds on the current static playlist, so a LOAD or setCurrentPlaylist
                // has to come before it.
                Playlist beforePlaylist = Audio427081_PlaylistManager.getCurrentPlaylist();
                if (beforePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = beforePlaylist.id;

                Playlist afterPlaylist = null;

                // Resource ids of the arrays that describe the tracks
                //
                int filesResID =
                        intent.getIntExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.FILES_RES_ID", 0);
                // All four resource ids are needed. getStringArray on the default 0 throws
                // Resources.NotFoundException, and nothing here catches it.
                int titlesResID =
                        intent.getIntExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResID =
                        intent.getIntExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResID =
                        intent.getIntExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                String filename =
                        intent.getStringExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.FILENAME");

                boolean saveAfterExpand = false;
                // A null filename passes this check; if saving is requested, savePlaylist then
                // rejects it with ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpand = intent.getBooleanExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }

                // Checked before any resources are read, so a cancel that arrived earlier skips
                // the expansion entirely.
                if (cancelled)  {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, beforePlaylist.id);
                    return;

                } else if (beforePlaylist != null) {
                    Resources res = getResources();

                    String[] files = null;
                    String[] titles = null;
                    String[] descriptions = null;
                    String[] trackTypes = null;

                    if (res != null) {
                        // The expanded playlist keeps the id and title of the one it replaces; the
                        // lines below also copy its remaining metadata.
                        this.expander = new Playlist.PlaylistExpander(beforePlaylist.id, beforePlaylist.title);
                        if (this.expander != null) {
                            files  = res.getStringArray(filesResID);
                            titles = res.getStringArray(titlesResID);
                            descriptions = res.getStringArray(descriptionsResID);
                            trackTypes = res.getStringArray(trackTypesResID);

                            expander.description = beforePlaylist.description;
                            expander.artwork = beforePlaylist.artwork;
                            expander.artist = beforePlaylist.artist;
                            expander.author = beforePlaylist.author;
                            afterPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel that arrived during expansion throws away the built playlist, and the
                // current playlist stays unchanged.
                if (this.expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (afterPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the playlist as it was before expansion, before the
                    // current playlist is swapped.
                    AudioService.onPlaylistExpanded(beforePlaylist);

                    if (afterPlaylist != null) {
                        Intent msg = new Intent();
                        msg.setAction("com.mivorio.dev695461.app856365.Audio427081.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        msg.addCategory(Intent.CATEGORY_DEFAULT);

                        // Make the current playlist the 'after' version
                        //
                        setCurrentPlaylist(afterPlaylist);

                        // Add the info
                        //
                        msg.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.PLAYLIST_ID", afterPlaylist.id);

                        // Broadcast the message locally
                        //
                        broadcastManager.sendBroadcast(msg);
                    }
                    // Saving runs after the EXPANDED broadcast and moves the status from EXPANDED
                    // to SAVING and then SAVED.
                    if (saveAfterExpand) {
                        savePlaylist(afterPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if ("com.mivorio.dev695461.app856365.Audio427081.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.FILENAME");
                // Saves whatever playlist is current. If there is none, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlist = Audio427081_PlaylistManager.getCurrentPlaylist();

                savePlaylist(playlist, filename);

            } else if ("com.mivorio.dev695461.app856365.Audio427081.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
                //
            }
        }
    }

    /**
     * This runs on the main thread as each intent arrives, while onHandleIntent may still be busy
     * with an earlier one. Catching CANCEL here lets it reach a running load or expansion instead
     * of waiting in the queue behind it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.mivorio.dev695461.app856365.Audio427081.PlaylistManager.action.CANCEL".equals(action)) {
                // Flag the fact that cancellation has occurred.
                //
                cancelled = true;

                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }

                // The CANCEL intent still goes on to super.onStartCommand below and is queued;
                // onHandleIntent does nothing with it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Save the playlist to the given file.  Saving happens synchronously.
     *
     * If there is an error, {@link #broadcastError(String, String)} will be called.
     * If there is no error, we will broadcast the success of the save operation.
     *
     * @param playlist  the playlist that we should save
     * @param filename  the name of the file to save to
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // Nothing is written without both a playlist and a non-empty filename.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // This replaces the loader field, which onDestroy checks only when the status is not
        // SAVING.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent i = new Intent();
                i.setAction("com.mivorio.dev695461.app856365.Audio427081.PlaylistManager.broadcast.PLAYLIST_SAVED");
                i.addCategory(Intent.CATEGORY_DEFAULT);

                i.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(i);
                return;

            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // Reached only when the write threw.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
        return;
    }

    /**
     * Store the status in memory and in the shared preferences.
     *
     * @param status the new status
     */
    private void setStatus(PlaylistStatus status) {
        // Kept both in memory and in preferences. broadcastError reads the in-memory value, so
        // callers must set the status before broadcasting.
        this.status = status;

        SharedPreferences prefs =
                getSharedPreferences("com.mivorio.dev695461.app856365.Audio427081.PlaylistManager", MODE_PRIVATE);
        if (prefs == null) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }

        editor.putString("STATUS", status.name());

        // We use commit() so it happens immediately
        //
        editor.commit();
    }

    /**
     * Post a broadcast message to indicate that an error has occurred.
     *
     * @param filename the name of the file involved, or null
     * @param playlistId the id of the playlist involved, or null
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev695461.app856365.Audio427081.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);

        // Always reports the status most recently set.
        i.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            i.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            i.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(i);
    }

    /**
     * @return The current {@link Playlist}.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * @param context the {@link Context}
     * @return true if the {@link Audio427081_PlaylistManager} is expanding
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the stored value, so it still returns the last status written even after the
        // service has stopped.
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * @param context the {@link Context}
     * @return true if the {@link Audio427081_PlaylistManager} is loading or expanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * @param context the {@link Context}
     * @return true if the {@link Audio427081_PlaylistManager} is saving or expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

}
