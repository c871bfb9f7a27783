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
 * IntentService that runs LOAD, EXPAND and SAVE requests one at a time on its worker thread.
 * CANCEL is acted on in onStartCommand instead. Status is persisted to shared preferences so the
 * static helpers can read it without a service instance.
 */
public class Audio427059_PlaylistManager extends IntentService {

    /** Playlist currently being processed - see getCurrentPlaylist() */
    private static Playlist currentPlaylist;

    /** Used to send broadcast intents between classes in the same process */
    private LocalBroadcastManager localBroadcastManager;

    /** Loader instance - needed so it can be cancelled if the task is cancelled */
    private volatile Playlist.PlaylistLoader loader;

    /** Current status of the playlist manager */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Playlist builder - needed so it can be cancelled if the task is cancelled */
    private volatile Playlist.PlaylistExpander builder;

    /** Set when a cancel request has been received */
    private volatile boolean cancelled;

    /**
     * Set up an intent to load the playlist, whatever its age.
     */
    static Intent buildLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent("com.mivorio.dev695461.app856365.Audio427059.PlaylistManager.action.LOAD", null, context, Audio427059_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so the file loads however
        // old it is.
        intent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    public Audio427059_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio427059_PlaylistManager");
    }

    private Playlist loadPlaylist(final String filename, final long maxAgeInMillisecs) {

        // Load
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {

            // Current time, used to work out the age of the saved playlist
            final long now = System.currentTimeMillis();

            // Do the load
            try {
                loader.open(Audio427059_PlaylistManager.this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with a max age of 86400000 (24 h) and a file modified 25 h ago, the
                    // age is 90000000, so the playlist is STALE and is not read. A negative age,
                    // meaning a modification time in the future, is also treated as stale.
                    final long lastModified = loader.timestamp;
                    final long ageInMillisecs = now - lastModified;
                    if (maxAgeInMillisecs > 0L && (ageInMillisecs < 0L || ageInMillisecs > maxAgeInMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    // Status becomes FRESH and AudioService gets the playlist only after a
                    // successful read. If open reports cancelled or failed, nothing is read, null
                    // is returned and the caller's status stays.
                    playlist = loader.read(Audio427059_PlaylistManager.this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Called by clients to find out what the current playlist status is.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev695461.app856365.Audio427059.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                // The default is never used, because contains() was checked first.
                status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * All broadcast intent actions and extras are prefixed with this string
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev695461.app856365.Audio427059.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist newCurrentPlayList) {
        currentPlaylist = newCurrentPlayList;
    }

    /**
     * Save the specified playlist to the specified filename
     */
    private void savePlaylist(final Playlist playlist, final String filename) {

        boolean isSaved = false;
        // Single-pass loop: break jumps to the result reporting below, which reports ERROR_SAVING
        // for a null playlist or a null or empty filename.
        while (true) {

            // Check pre-requisites
            if (playlist == null || filename == null || "".equals(filename)) {
                break;
            }

            // Do the save
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }

            try {
                loader.save(Audio427059_PlaylistManager.this, filename);
                isSaved = true;
            } catch (IOException e) {
                e.printStackTrace();
            }

            break;
        }

        // Tell everyone whether the playlist was saved
        if (isSaved) {
            setStatus(PlaylistStatus.SAVED);
            final Intent intent = new Intent();
            intent.setAction("com.mivorio.dev695461.app856365.Audio427059.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.FILENAME", filename);
            localBroadcastManager.sendBroadcast(intent);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Do any initialisation required at the creation of the service
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A save in progress is left to run to the end; only loading and expanding are stopped.
     */
    @Override
    public void onDestroy() {
        // Stop any unfinished work, except a save in progress
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences preferences = getSharedPreferences("com.mivorio.dev695461.app856365.Audio427059.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit() writes synchronously, so a readStatus call made after this returns sees
                // the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(final String filename, final String playlistId) {

        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev695461.app856365.Audio427059.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field, so callers must call setStatus before broadcastError.
        intent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        if (intent == null) {
            return;
        }

        // Get the parameters we need, depending on the action
        final String action = intent.getAction();
        // LOAD, EXPAND and SAVE all run here in arrival order; CANCEL reaches this point too but
        // does nothing.
        if ("com.mivorio.dev695461.app856365.Audio427059.PlaylistManager.action.LOAD".equals(action)) {

            setStatus(PlaylistStatus.LOADING);

            // Get parameters
            final String filename = intent.getStringExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.FILENAME");
            // With no extra the max age defaults to 24 h (86400000 ms); buildLoadIntent always
            // passes 0.
            final long maxAgeInMillisecs = intent.getLongExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

            // Proceed with loading only if filename is valid
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Try to load playlist
            final Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);

            // Proceed only if we weren't cancelled
            if (!cancelled && (loader == null || !loader.isCancelled()) && (builder == null || !builder.isCancelled())) {

                // Broadcast result
                if (playlist != null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev695461.app856365.Audio427059.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before the intent is handed on, so receivers calling getCurrentPlaylist
                    // get this playlist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.FILENAME", filename);
                    broadcastIntent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev695461.app856365.Audio427059.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }

            } else {
                // Reported as an error even if the load finished, and loadPlaylist may already
                // have handed the playlist to AudioService.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
        } else if ("com.mivorio.dev695461.app856365.Audio427059.PlaylistManager.action.EXPAND".equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);

            // Proceed if we have a playlist to build
            final Playlist sourcePlaylist = currentPlaylist;
            if (sourcePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Kept for the error broadcasts below.
            final String playlistId = sourcePlaylist.id;

            // Get parameters
            final int filesResId = intent.getIntExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.FILES_RES_ID", 0); // 0 is an illegal resource ID
            // All four resource IDs must be supplied. With 0, getStringArray throws
            // Resources.NotFoundException and nothing here catches it.
            final int titlesResId = intent.getIntExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.TITLES_RES_ID", 0); // 0 is an illegal resource ID
            final int descriptionsResId = intent.getIntExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0); // 0 is an illegal resource ID
            final int trackTypesResId = intent.getIntExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0); // 0 is an illegal resource ID
            final String filename = intent.getStringExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.FILENAME");
            // An empty filename turns off saving, but a null one does not; savePlaylist then
            // reports ERROR_SAVING.
            final boolean saveAfterBuilding = (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

            // Build playlist
            Playlist expandedPlaylist = null;
            // This check only covers a cancel received before building starts; the builder check
            // below covers one arriving during the build.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylist.id);
                return;
            } else if (sourcePlaylist != null) {
                final Resources resources = getResources();
                if (resources != null) {
                    builder = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                    if (builder != null) {
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);
                        final Playlist.PlaylistExpander expander = builder;
                        // The expanded playlist keeps the source's description, author, artist and
                        // artwork; only the items come from resources.
                        expander.description = sourcePlaylist.description;
                        expander.author = sourcePlaylist.author;
                        expander.artist = sourcePlaylist.artist;
                        expander.artwork = sourcePlaylist.artwork;
                        expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // Proceed only if we weren't cancelled
            if (builder != null && builder.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            // Proceed only if the expanded playlist is valid
            if (expandedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            setStatus(PlaylistStatus.EXPANDED);

            // Let the audio service know about the expanded playlist
            AudioService.onPlaylistExpanded(sourcePlaylist);

            // Broadcast result
            if (expandedPlaylist != null) {
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev695461.app856365.Audio427059.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The expanded playlist replaces the source as current before the intent is handed
                // on.
                currentPlaylist = expandedPlaylist;
                broadcastIntent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                localBroadcastManager.sendBroadcast(broadcastIntent);
            }

            // Save afterwards if requested
            if (saveAfterBuilding) {
                // Runs after PLAYLIST_EXPANDED, so listeners hear about the expansion even if the
                // save then fails.
                savePlaylist(expandedPlaylist, filename);
            }

        } else if ("com.mivorio.dev695461.app856365.Audio427059.PlaylistManager.action.SAVE".equals(action)) {

            // Saves whichever playlist was last loaded, expanded or set through
            // setCurrentPlaylist; if it is null, the result is ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            // Get parameters
            final String filename = intent.getStringExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.FILENAME");

            // Save playlist
            savePlaylist(currentPlaylist, filename);

        } else if ("com.mivorio.dev695461.app856365.Audio427059.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancel is handled in onStartCommand()
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This runs on the main thread as each intent arrives, before it is queued, so CANCEL can
        // reach work already running on the worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev695461.app856365.Audio427059.PlaylistManager.action.CANCEL".equals(action)) {
                // Never cleared in this instance, so later LOAD and EXPAND requests handled by the
                // same instance are reported as cancelled.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                stopSelf();
            }
        }
        // Every intent is still queued, including CANCEL, which onHandleIntent ignores.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Get the playlist last loaded or expanded.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Return true if the playlist manager is currently expanding a playlist
     */
    static boolean isExpanding(ContextWrapper context) {
        // Check status
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Return true if the playlist manager is currently loading or expanding a playlist
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // Check status
        final PlaylistStatus status = readStatus(context);
        // Reads the persisted status, not the field, so this works without a running service
        // instance.
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Return true if the playlist manager is currently saving or expanding a playlist
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        // Check status
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

}
