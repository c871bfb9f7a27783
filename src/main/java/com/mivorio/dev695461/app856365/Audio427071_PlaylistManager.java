/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A load reads a playlist file, accepts it only
 * if it is young enough, and keeps it in the static latestPlaylist; an expand rebuilds that
 * playlist with tracks from four string-array resources and may then save it; a save writes
 * latestPlaylist to a file. Status changes go through setStatus, which updates the instance field
 * and persists the name in private shared preferences, so getStatus and the is-queries can read it
 * without a service instance. A cancel request is handled on the main thread in onStartCommand,
 * ahead of queued work, by setting a flag and cancelling the current loader and expander, which
 * the load and expand branches check afterwards.
 */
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

public class Audio427071_PlaylistManager extends IntentService {
    /**
     * Ends with a dot so each action and broadcast name is appended directly; PREFS_NAME strips
     * that dot again.
     */
    private static final String ACTION_PREFIX =
            "com.mivorio.dev695461.app856365" + ".Audio427071" + ".PlaylistManager.";
    private static final String EXTRA_PREFIX =
            "com.mivorio.dev695461.app856365" + ".PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX +
            "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX +
            "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX +
            "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX +
            "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX +
            "broadcast.ERROR";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX +
            "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * Drops the trailing dot of ACTION_PREFIX, so the preferences file is named after the prefix
     * itself.
     */
    private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    private static final String STATUS_PREF_KEY = "STATUS";

    // This will keep track of the latest playlist.
    private static Playlist latestPlaylist;

    /**
     * Written by the worker thread but read by onDestroy on the main thread, hence volatile; the
     * static queries read the persisted copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load or save and kept afterwards, so onStartCommand and onDestroy can mark
     * the current one cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a cancel request in onStartCommand; the load and expand branches read it.
     */
    private volatile boolean cancelled;

    /**
     * Creates an IntentService. Invoked by the Android SDK.
     *
     */
    public Audio427071_PlaylistManager() {
        // The name passed to IntentService names its worker thread.
        super("Audio427071_PlaylistManager");
    }

    /**
     * Builds an explicit intent for a load; the max age of 0 makes loadPlaylist accept the file
     * whatever its timestamp, whereas an intent without that extra gets the default in
     * onHandleIntent.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        final Intent result = new Intent(ACTION_LOAD, null,
                context, Audio427071_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, fileName);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return result;
    }

    /**
     * Opens the file, compares its stored timestamp with the time taken just before opening, and
     * reads it only if the age passes; the status becomes FRESH, STALE, NOT_FOUND or
     * ERROR_LOADING, and stays unchanged when the loader fails or is cancelled without throwing.
     * Returns null in every case but a fresh read.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeInMillisecs) {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before open, so the time spent opening does not count toward the age.
                final long beforeLoadMillisecs = System.currentTimeMillis();

                loader.open(this, fileName);

                if (!loader.hasFailed() && !loader.isCancelled()) {
                    final long timePlaylistInMillisecs = beforeLoadMillisecs -
                            loader.timestamp;
                    // A max age of zero or less disables the check. Example: max 1000, before-load
                    // 5000 and timestamp 4500 give age 500 and a read; timestamp 6000 gives age
                    // -1000, which counts as stale.
                    if (maxAgeInMillisecs <= 0 || (timePlaylistInMillisecs >= 0 &&
                            timePlaylistInMillisecs <= maxAgeInMillisecs)) {
                        // Playlist is not too old. Let's use it.
                        result = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (final FileNotFoundException ex) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to yield NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Retrieve the latest status of the service.
     *
     * @param context the context
     *
     * @return the status last stored in the shared preferences, or UNKNOWN if none was stored.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // Reads the persisted status, not the instance field, so it works from any ContextWrapper
        // even when the service is not running.
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREF_KEY)) {
            final String statusName = prefs.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
            // constant.
            result = PlaylistStatus.valueOf(statusName);
        }

        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Save the playlist to the given file and broadcast the result. This code is not async.
     *
     * @param playlist The playlist to save.
     * @param fileName The filename to save the playlist to.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        // A null playlist or a null or empty file name skips the save and falls through to the
        // error report below.
        if (playlist != null && fileName != null && !fileName.equals("")) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the shared loader, so a cancel during the save reaches this one; onDestroy
            // leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }

            try {
                loader.save(this, fileName);

                setStatus(PlaylistStatus.SAVED);

                final Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(broadcast);

                // Returning here keeps a successful save out of the ERROR_SAVING report.
                return;
            } catch (final IOException ex) {
                ex.printStackTrace();
            }
        }

        // Reached on rejected input or an IOException; the error broadcast carries the file name,
        // which may be null.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    private void setStatus(final PlaylistStatus newStatus) {
        // The field is set before persisting, so broadcastError, which reads the field, reports
        // this status.
        status = newStatus;

        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(STATUS_PREF_KEY, newStatus.name());
                // commit writes synchronously, so getStatus called right after sees the new value.
                prefsEditor.commit();
            }
        }
    }

    private void broadcastError(final String fileName, final String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever status was last set, which is why each caller sets the error status
        // before calling this.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcast.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    // Getter and setter for latest playlist.
    static Playlist getLatestPlaylist() {
        return latestPlaylist;
    }
    static void setLatestPlaylist(final Playlist latestPlaylist) {
        Audio427071_PlaylistManager.latestPlaylist = latestPlaylist;
    }

    /**
     * Like the two queries below, it reads the persisted status, so it reflects the last state
     * written even after the service has stopped.
     */
    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus serviceStatus = getStatus(context);
        final boolean result  = (serviceStatus == PlaylistStatus.EXPANDING);

        return result;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus serviceStatus = getStatus(context);
        final boolean result  = (serviceStatus == PlaylistStatus.LOADING
                || serviceStatus == PlaylistStatus.EXPANDING);

        return result;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus serviceStatus = getStatus(context);
        final boolean result  = (serviceStatus == PlaylistStatus.SAVING
                || serviceStatus == PlaylistStatus.EXPANDING);

        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Get our broadcast manager.
        broadcastManager = LocalBroadcastManager
                .getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running load is marked cancelled, but a save in progress is left to finish.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // Persisted before the file name is checked, so status queries see LOADING at once.
            setStatus(PlaylistStatus.LOADING);

            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra this default max age applies; createLoadIntent always sends 0
            // instead.
            final long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    86400000L);

            // Required parameter is not filled in correctly. Quit.
            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }

            final Playlist result = loadPlaylist(fileName, maxAgeInMillisecs);

            // Report the cancellation and stop if cancelled.
            if (cancelled || (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }

            if (result != null) {
                if (result != null) {
                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast, so receivers that call getLatestPlaylist get
                    // this playlist.
                    setLatestPlaylist(result);
                    broadcast.putExtra(EXTRA_FILENAME, fileName);
                    broadcast.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.PLAYLIST_ID", result.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else {
                // The status extra is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the
                // loader reported failure without throwing.
                final Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(broadcast);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Expands the playlist left by the last load or expand; if there is none, the request
            // ends with ERROR_EXPANDING and no playlist id.
            final Playlist playlistToExpand = latestPlaylist;
            if (playlistToExpand != null) {
                Playlist result = null;

                // Each ID must name a string-array resource; the default 0 names none, and
                // getStringArray throws Resources.NotFoundException for it.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saves only if asked and the name is not empty; a null name still passes this
                // test, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(fileName)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                } else if (playlistToExpand != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The expander keeps the source id and title and copies author, artist,
                        // artwork and description, so only the tracks come from the resource
                        // arrays.
                        expander = new Playlist.PlaylistExpander(playlistToExpand.id,
                                playlistToExpand.title);
                        if (expander != null) {
                            final String[] fileUrls = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypeStrs = resources.getStringArray(trackTypesResId);

                            expander.author = playlistToExpand.author;
                            expander.artist = playlistToExpand.artist;
                            expander.artwork = playlistToExpand.artwork;
                            expander.description = playlistToExpand.description;

                            result = expander.expand(fileUrls, titles, descriptions, trackTypeStrs)
                                    .build();
                        }
                    }
                }

                // Report the cancellation and stop if the expansion was cancelled.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);

                    return;
                } else if (result != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // Passes the source playlist, not the built result.
                    AudioService.onPlaylistExpanded(playlistToExpand);

                    if (result != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the source as latestPlaylist before the
                        // broadcast, and it is also the one saved below.
                        setLatestPlaylist(result);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }

                    // Save it if caller says to.
                    if (saveAfterExpanding) {
                        // Runs synchronously on this worker thread and sends its own saved or
                        // error broadcast.
                        savePlaylist(result, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again and then SAVED or ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            final Playlist playlistToSave = latestPlaylist;
            final String fileName = intent
                    .getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlistToSave, fileName);
        } else if (ACTION_CANCEL.equals(action)) {
           // Cancelling is handled in onStartCommand().
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }

        final String action = intent.getAction();
        // Handled here on the main thread because onHandleIntent only runs once earlier queued
        // intents finish; the intent still goes to super and reaches onHandleIntent, which ignores
        // it.
        if (ACTION_CANCEL.equals(action)) {
            // Mark as cancelled so the worker thread can check it.
            cancelled = true;

            // Stop the current load or save.
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            // Cancel the current expansion.
            if (expander != null) {
                expander.cancel();
            }

            // Asks the service to stop; onDestroy then repeats the cancellation of any pending or
            // running loader and expander.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
