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
 * IntentService runs each queued intent one at a time on a worker thread. The only exception is
 * ACTION_CANCEL, which onStartCommand acts on at once on the main thread.
 */
public class Audio427073_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD     = "com.mivorio.dev695461.app856365.Audio427073.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE     = "com.mivorio.dev695461.app856365.Audio427073.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND   = "com.mivorio.dev695461.app856365.Audio427073.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL   = "com.mivorio.dev695461.app856365.Audio427073.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME              = "com.mivorio.dev695461.app856365.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS     = "com.mivorio.dev695461.app856365.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID          = "com.mivorio.dev695461.app856365.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID         = "com.mivorio.dev695461.app856365.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID   = "com.mivorio.dev695461.app856365.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID    = "com.mivorio.dev695461.app856365.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING  = "com.mivorio.dev695461.app856365.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_PLAYLIST_LOADED               = "com.mivorio.dev695461.app856365.Audio427073.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED           = "com.mivorio.dev695461.app856365.Audio427073.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED             = "com.mivorio.dev695461.app856365.Audio427073.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED                = "com.mivorio.dev695461.app856365.Audio427073.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR                         = "com.mivorio.dev695461.app856365.Audio427073.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_STATUS = "com.mivorio.dev695461.app856365.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev695461.app856365.PlaylistManager.extra.PLAYLIST_ID";

    private static final long LOAD_MAX_AGE_HOURS = 24;
    /**
     * 1000 * 60 * 60 = 3,600,000 ms per hour. Multiplying by the long 24 gives 86,400,000 ms. This
     * is only the default when a load intent carries no max-age extra.
     */
    private static final long LOAD_MAX_AGE_MILLISECS = 1000 * 60 * 60 * LOAD_MAX_AGE_HOURS;

    private static final String PreferencesName                 = "com.mivorio.dev695461.app856365.Audio427073.PlaylistManager";

    private static final String PREF_STATUS                     = "STATUS";

    /**
     * These fields are volatile because onStartCommand and onDestroy write or read them on the
     * main thread while onHandleIntent uses them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * This is static, so it outlives a stopped service instance for as long as the process lives.
     * Any caller can read or replace it.
     */
    private static Playlist currentPlaylist;

    public Audio427073_PlaylistManager() {
        super("Audio427073_PlaylistManager");
    }

    /**
     * Creates an intent for this service to perform ACTION_LOAD on the given playlist file,
     * with no maximum age for the saved playlist.
     *
     * @see IntentService
     */
    static Intent newLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio427073_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist of any
        // age is read.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a playlist if it exists
     *
     * Playlist loading can be cancelled by calling
     * {@link #onStartCommand(android.content.Intent, int, int)}
     * with ACTION_CANCEL.
     *
     * Status may be polled using {@link #isLoading(android.content.ContextWrapper)}
     *
     * @param filename The playlist filename
     * @param maxAgeMillis The maximum age of the playlist in milliseconds. If it's older than this, it's stale
     * @return The loaded playlist, or null if it could not be loaded or is stale
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before open, so time spent opening the file does not count
                // toward the playlist's age.
                final long millisecNow = System.currentTimeMillis();

                playlistLoader.open(this, filename);

                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    final long diffMillisec = millisecNow - playlistLoader.timestamp;
                    // A timestamp later than now (negative difference) also counts as stale. With
                    // maxAgeMillis 24h, a file saved 25h ago is STALE and is not read.
                    if (maxAgeMillis > 0 && (diffMillisec < 0 || diffMillisec > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = playlistLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Status is FRESH before AudioService is told, so anything it does sees
                        // the new status.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e1) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e1) {
                e1.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns the status of the status manager, a value of {@link com.mivorio.dev695461.app856365.PlaylistStatus}.
     *
     * This is saved in shared preferences so it is persisted between actions, so can be checked from anywhere.
     *
     * @param context The current context. e.g. the activity, or 'this' if already running as a Service
     * @return The saved PlaylistStatus, or PlaylistStatus.UNKNOWN if not set
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PreferencesName, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS))
            playlistStatus = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        return playlistStatus;
    }

    /**
     * Returns the prefix shared by the action and broadcast names of this service.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev695461.app856365.Audio427073.PlaylistManager.";
    }

    /**
     * Sets the playlist passed as the currently loaded and expanded playlist, without notifying.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        Audio427073_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Saves a playlist to a file
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist, a null filename or an empty filename skips the save and goes straight
        // to ERROR_SAVING and the error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                final Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Both the invalid-input path and a failed save end here. The error broadcast carries
        // ERROR_SAVING because status is set first.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the status of the status manager, and the status pref in SharedPreferences
     *
     * @param playlistStatus The new status
     */
    private void setStatus(final PlaylistStatus playlistStatus) {
        // The field and the preference are kept in step. The preference lets static callers read
        // the status without a service instance.
        status = playlistStatus;
        final SharedPreferences prefs = getSharedPreferences(PreferencesName, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_STATUS, playlistStatus.name());
                // commit writes synchronously, so a getStatus call made right after this returns
                // sees the new value.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Sends a broadcast to notify of an error
     * @param filename The filename that is of interest, or null for expander
     * @param playlistId The ID of the intended playlist, or null for loader
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This reports whatever status was set last, so callers must call setStatus before
        // broadcastError.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Get the most recent loaded and expanded playlist.
     * @return The most recent loaded and expanded playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Checks if the PlaylistManager is currently expanding
     * @return true if is expanding, false otherwise
     */
    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks if the PlaylistManager is currently loading or expanding
     * @return true if is loading or expanding, false otherwise
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks if the PlaylistManager is currently saving or expanding
     * @return true if is saving or expanding, false otherwise
     */
    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        // EXPANDING counts as saving because an expand may be followed by a save when
        // SAVE_AFTER_EXPANDING is set.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled, so the file write can finish even when the service
        // is destroyed.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to 24 hours, while newLoadIntent always passes 0 for
                // no limit.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, LOAD_MAX_AGE_MILLISECS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

                // If the load has been cancelled, do not continue
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        final Intent loadedIntent = new Intent();

                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // currentPlaylist is set before the broadcast so receivers calling
                        // getCurrentPlaylist get this playlist.
                        currentPlaylist = loadedPlaylist;

                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                }
                else {
                    final Intent notLoadedIntent = new Intent();

                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Status tells receivers why nothing was loaded, for example STALE or
                    // NOT_FOUND.
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // The static is copied to a local so a concurrent setCurrentPlaylist does not
                // change the playlist partway through this expand.
                final Playlist playlist = Audio427073_PlaylistManager.currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = playlist.id;
                // 0 is the default when an id is missing. The four ids are passed to
                // getStringArray, which throws Resources.NotFoundException when an id does not
                // exist.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty filename turns saving off. A null filename passes this test, and
                // savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;

                // If the expand has been cancelled, do not continue
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else if (playlist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (playlistExpander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            playlistExpander.artist = playlist.artist;
                            playlistExpander.author = playlist.author;
                            playlistExpander.description = playlist.description;
                            playlistExpander.artwork = playlist.artwork;
                            expandedPlaylist = playlistExpander
                                    .expand(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // The expander can be cancelled from the main thread during expand or build, so
                // this is checked after the build.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    // If the expander has been cancelled, do not continue
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);

                    if (expandedPlaylist != null) {
                        final Intent expandedIntent = new Intent();

                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // This replaces the loaded playlist before the broadcast, so receivers
                        // read the expanded one.
                        currentPlaylist = expandedPlaylist;

                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                        broadcastManager.sendBroadcast(expandedIntent);
                    }

                    // The save runs only after the EXPANDED broadcast. It changes status to SAVING
                    // and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding)
                        savePlaylist(expandedPlaylist, filename);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // This saves whatever playlist is current, loaded or expanded, and may be null,
                // which savePlaylist reports as an error.
                final Playlist playlist = Audio427073_PlaylistManager.currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do. Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Handles starting a shutdown of the loading or expanding playlist manager if this has been requested
     *
     * This method gets called each time the service starts.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handle cancelling synchronously instead of in onHandleIntent
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // The flag and the cancelled states are set here rather than queued, since a queued
            // cancel would wait behind the running load or expand.
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            // stopSelf leads to onDestroy, which cancels any loader or expander still started or
            // running.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
