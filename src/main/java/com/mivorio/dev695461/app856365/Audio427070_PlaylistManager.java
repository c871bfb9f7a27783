/*
 * Runs playlist requests, one at a time on the IntentService worker thread, chosen by the intent
 * action. LOAD reads a playlist file through Playlist.PlaylistLoader, EXPAND builds a full
 * playlist from the current one plus four string-array resources through
 * Playlist.PlaylistExpander, and SAVE writes the current playlist out. The static currentPlaylist
 * is shared state: LOAD and EXPAND replace it on success, while EXPAND and SAVE read it, so they
 * only do work after a load or setPlaylist. Each step's status is persisted in a private
 * SharedPreferences file under key STATUS, which the static status queries read from any context.
 * Results go out as local broadcasts, and a CANCEL intent is acted on in onStartCommand on the
 * main thread.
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

/**
 * An {@link android.app.IntentService} subclass that loads, expands and saves playlists on a
 * separate handler thread and reports the results through local broadcasts.
 */
public class Audio427070_PlaylistManager extends IntentService {

    /**
     * Current status of the manager, also persisted in the shared preferences
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Loads and saves the playlist
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Expands the loaded basic playlist into a fully qualified playlist
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Broadcast manager for notifying about playlist changes
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The currently loaded playlist
     */
    private static Playlist currentPlaylist;

    /**
     * Set to true when a cancel request has been received
     */
    private volatile boolean cancelled;

    /**
     * Sets the current playlist.
     */
    static void setPlaylist(Playlist playlist) {
        // The field is static, so the playlist set here outlives any one service instance and is
        // what a later EXPAND or SAVE request works on.
        Audio427070_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Prefix used for intent actions and broadcasts
     */
    public static String getPrefix() {
        // Action and broadcast names in this class begin with this string. The extra keys use a
        // shorter prefix that lacks the Audio427070 part.
        return "com.mivorio.dev695461.app856365.Audio427070.PlaylistManager.";
    }

    public Audio427070_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio427070_PlaylistManager");
    }

    /**
     * Creates an intent that asks this service to load the given playlist file, whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent rc = new Intent("com.mivorio.dev695461.app856365.Audio427070.PlaylistManager.action.LOAD", null, context, Audio427070_PlaylistManager.class);
        rc.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, because that check runs
        // only for positive values. A LOAD intent without this extra defaults to 86400000 ms, one
        // day.
        rc.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return rc;
    }

    /**
     * Loads the playlist from the given file. Returns null if it could not be loaded or, when
     * maxAgeMillisecs is positive, if the stored playlist is older than that.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist rc = null;
        // The loader is kept in a field so that onStartCommand and onDestroy, running on the main
        // thread, can mark it cancelled while open or read is still running here.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before open, so the time spent opening the file does not count
                // toward the playlist's age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: timestamp 90000 ms before now with a max of 60000 gives an age
                    // above the limit, so the result is STALE and null. A negative age, meaning a
                    // stored timestamp in the future, is also treated as stale.
                    long effectiveAge = now - loader.timestamp;
                    if (maxAgeMillisecs > 0) {
                        if (effectiveAge < 0 || effectiveAge > maxAgeMillisecs) {
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }

                    rc = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService is told about the playlist here. The broadcast and the
                    // replacement of currentPlaylist happen afterwards, in onHandleIntent.
                    AudioService.onPlaylistLoaded(rc);
                }
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return rc;
    }

    /**
     * Saves the playlist to the specified filename, broadcasting the result.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean allOk = false;
        // A null playlist, a null filename or an empty filename skips straight to the ERROR_SAVING
        // path below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // This loader also lands in the shared field. While the status is SAVING, onDestroy
            // leaves it alone, but a CANCEL intent still marks it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    // allOk becomes true only when save returns without throwing.
                    allOk = true;
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev695461.app856365.Audio427070.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }

        // Reached on rejected input or an IOException. The error broadcast carries ERROR_SAVING
        // and the filename, if there is one.
        if (!allOk) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets and persists the status of the playlist manager
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set before persisting because broadcastError reads this field, not the
        // stored preference.
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev695461.app856365.Audio427070.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so the new status is stored before the matching
                // broadcast is sent.
                editor.commit();
            }
        }
    }

    /**
     * Sends out a local broadcast about errors in loading, expanding or saving the playlist
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev695461.app856365.Audio427070.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) broadcast.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null) broadcast.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Returns the currently loaded or expanded playlist.
     */
    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns true if a playlist is currently being expanded.
     */
    static boolean isExpanding(ContextWrapper context) {
        return  getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if a playlist is currently being loaded or expanded.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if a playlist is currently being saved or expanded.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the persisted value rather than the field, so callers need no service instance. It
     * returns UNKNOWN if no status was ever stored. Stored names come from setStatus, so valueOf
     * receives an enum constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus rc = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.mivorio.dev695461.app856365.Audio427070.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) rc = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return rc;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService calls onHandleIntent only after onCreate, so the broadcast manager is
        // ready before any request is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels any loading or expanding that is still in progress
     */
    @Override
    public void onDestroy() {
        // A running save is not marked cancelled here, so it can finish. A load or an expansion is
        // stopped.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev695461.app856365.Audio427070.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.FILENAME");
                // The default one-day limit applies only when the intent lacks the extra.
                // createLoadIntent always passes 0.
                long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // A cancel from onStartCommand, or a cancelled loader or expander, counts as a
                    // cancelled load, even when a playlist was read.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // Finished - we've either succeeded or failed - whichever the case we now send out a local broadcast
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction("com.mivorio.dev695461.app856365.Audio427070.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory("android.intent.category.DEFAULT");
                                // currentPlaylist changes only on a successful load. A failed load
                                // leaves the previous playlist in place.
                                currentPlaylist = playlist;
                                broadcast.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.FILENAME", filename);
                                broadcast.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev695461.app856365.Audio427070.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            // The status carries the reason left by loadPlaylist, such as STALE,
                            // NOT_FOUND, ERROR_LOADING, or LOADING when the loader stopped after
                            // open.
                            broadcast.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.FILENAME", filename);

                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                } else {
                    // A missing or empty filename is reported without touching the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev695461.app856365.Audio427070.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // The four ids are passed to getStringArray below, so each must name a
                    // string-array resource. The default 0 does not name one.
                    int filesResId = intent.getIntExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.FILENAME");
                    // An empty filename disables saving whatever the extra says. A null filename
                    // passes this test, and savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpand = (!("".equals(filename)) && intent.getBooleanExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    Playlist expanded = null;
                    // A cancel that arrived before this request started ends it before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The expander is kept in a field so a CANCEL or onDestroy on the
                                // main thread can cancel it during expand.
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    // Metadata is copied from the basic playlist, so the expanded
                                    // playlist keeps its artist, artwork, description and author.
                                    expander.artist = playlist.artist;
                                    expander.artwork = playlist.artwork;
                                    expander.description = playlist.description;
                                    expander.author = playlist.author;

                                    expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // A cancelled expander wins over any result, and currentPlaylist stays
                    // unexpanded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expanded != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is notified before currentPlaylist is switched to the
                            // expanded playlist.
                            AudioService.onPlaylistExpanded(playlist);
                            if (expanded != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction("com.mivorio.dev695461.app856365.Audio427070.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcast.addCategory("android.intent.category.DEFAULT");
                                currentPlaylist = expanded;
                                broadcast.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                            // Saving happens after the EXPANDED broadcast, so listeners can see
                            // EXPANDED followed by PLAYLIST_SAVED or an ERROR_SAVING error.
                            if (saveAfterExpand) {
                                savePlaylist(expanded, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // Expansion needs a playlist from a prior LOAD or from setPlaylist. Without
                    // one, an error is broadcast with no filename or id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev695461.app856365.Audio427070.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist reads the filename extra itself, and a null or empty value ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev695461.app856365.Audio427070.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancel requests are handled in onStartCommand
            }
        }
    }

    /**
     * Overridden to actively cancel operations when an explicit cancel request is received.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // onStartCommand runs on the main thread before the intent is queued, so cancellation
            // takes effect while the worker thread is still busy. The cancelled flag stays set for
            // the rest of this service instance.
            if ("com.mivorio.dev695461.app856365.Audio427070.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        // The CANCEL intent is still queued through super, where onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
