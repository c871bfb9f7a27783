/*
 * An IntentService that runs playlist load, expand and save requests one at a time on its worker
 * thread. It reports each outcome as a local broadcast and records a PlaylistStatus in shared
 * preferences, so other components can poll it through readStatus and the is* helpers.
 * onHandleIntent dispatches by action: load reads a file through a PlaylistLoader with an optional
 * age check, expand builds a new playlist from the currently loaded one plus four string-array
 * resources, and save writes the loaded playlist out. The current playlist is held in a static
 * field shared by all instances. Cancellation arrives on the main thread through onStartCommand
 * and sets volatile state that the worker checks after each long step.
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
 * An {@link IntentService} subclass for loading, expanding and saving playlists.
 */
public class Audio427072_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast string below begins with this prefix, which getActionPrefix
     * exposes; the extra keys use a different prefix.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev695461.app856365.Audio427072.PlaylistManager.";
    private static final String ACTION_LOAD_AUDIO427072 = "com.mivorio.dev695461.app856365.Audio427072.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_AUDIO427072 = "com.mivorio.dev695461.app856365.Audio427072.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_AUDIO427072 = "com.mivorio.dev695461.app856365.Audio427072.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL_AUDIO427072 = "com.mivorio.dev695461.app856365.Audio427072.PlaylistManager.action.CANCEL";
    private static final String ACTION_AUDIO427072_PLAYLIST_LOADED = "com.mivorio.dev695461.app856365.Audio427072.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_AUDIO427072_PLAYLIST_NOT_LOADED = "com.mivorio.dev695461.app856365.Audio427072.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_AUDIO427072_PLAYLIST_EXPANDED = "com.mivorio.dev695461.app856365.Audio427072.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_AUDIO427072_PLAYLIST_SAVED = "com.mivorio.dev695461.app856365.Audio427072.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_AUDIO427072_ERROR = "com.mivorio.dev695461.app856365.Audio427072.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_AUDIO427072_FILENAME = "com.mivorio.dev695461.app856365.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_AUDIO427072_MAX_AGE_MILLISECS = "com.mivorio.dev695461.app856365.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_AUDIO427072_STATUS = "com.mivorio.dev695461.app856365.PlaylistManager.extra.STATUS";
    private static final String EXTRA_AUDIO427072_PLAYLIST_ID = "com.mivorio.dev695461.app856365.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_AUDIO427072_FILES_RES_ID = "com.mivorio.dev695461.app856365.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_AUDIO427072_TITLES_RES_ID = "com.mivorio.dev695461.app856365.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_AUDIO427072_DESCRIPTIONS_RES_ID = "com.mivorio.dev695461.app856365.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_AUDIO427072_TRACK_TYPES_RES_ID = "com.mivorio.dev695461.app856365.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_AUDIO427072_SAVE_AFTER_EXPANDING = "com.mivorio.dev695461.app856365.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Name of the preferences file holding the last status, written by setStatus and read by
     * readStatus.
     */
    private static final String PLAYLIST_MANAGER_AUDIO427072_PREFERENCES = "com.mivorio.dev695461.app856365.Audio427072.PlaylistManager";
    private static final String PREFERENCES_STATUS_KEY = "STATUS";

    /** Shared current playlist */
    private static Playlist loadedPlaylist;
    /**
     * Holds the loader of the current load or save, so the main thread (cancel, onDestroy) can
     * change its state while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Set only by a cancel intent and never cleared in this class, so once set, every later load
     * or expand handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last status passed to setStatus; broadcasts and onDestroy read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Assigned in onCreate, which runs before any intent is handled, so every broadcast below can
     * use it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The string names the worker thread that IntentService creates.
     */
    public Audio427072_PlaylistManager() {
        super("Audio427072_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the given playlist file.
     */
     static Intent createLoadIntent(Context context, String filename) {
        // Explicit component intent, so only this service receives it.
        Intent intent = new Intent(ACTION_LOAD_AUDIO427072, null, context, Audio427072_PlaylistManager.class);
        intent.putExtra(EXTRA_AUDIO427072_FILENAME, filename);
        // A zero value makes loadPlaylist skip the age test; without this extra, onHandleIntent
        // falls back to a one-day limit.
        intent.putExtra(EXTRA_AUDIO427072_MAX_AGE_MILLISECS, 0L);    //Disables check by age
        return intent;
    }

    /**
     * Loads a playlist from the given file; a positive maxAgeMillis rejects files older than that.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Published to the field before opening the file, so a cancel arriving mid-open can reach
        // this loader.
        playlistFile = new Playlist.PlaylistLoader();
        Playlist list = null;
        if (playlistFile != null) {
            try {
                // The time is taken before open, so the age is measured from when the request
                // started rather than from when reading finished.
                long now = System.currentTimeMillis();
                playlistFile.open(Audio427072_PlaylistManager.this, filename);
                // If open ends cancelled or failed, no status is set here. The status stays
                // LOADING and null is returned.
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long age = now - playlistFile.timestamp;
                    // Example: with a limit of 86,400,000 ms and a file stamped two hours earlier,
                    // age is 7,200,000 and the file is read. A timestamp in the future gives a
                    // negative age, which counts as stale whenever the limit is positive.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        list = playlistFile.read(Audio427072_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the new list here, before onHandleIntent
                        // updates the shared playlist and broadcasts.
                        AudioService.onPlaylistLoaded(list);
                    } else
                        setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException fnfe) {
                // A missing file gets its own status, separate from read errors, so NOT_LOADED
                // receivers can tell the two apart.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Null unless the file was opened, found fresh enough and read; in every other case the
        // status explains why.
        return list;
    }

    /**
     * Reads the persisted value rather than an instance field, so it works from any context even
     * when the service is not running. valueOf throws if the stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus statusRead = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PLAYLIST_MANAGER_AUDIO427072_PREFERENCES, 0);
        if (preferences != null && preferences.contains(PREFERENCES_STATUS_KEY)) {
            statusRead = PlaylistStatus.valueOf(preferences.getString(PREFERENCES_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return statusRead;
    }
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts stay inside this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while onHandleIntent may be busy on the worker, so cancellation
        // takes effect at once instead of waiting in the queue.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL_AUDIO427072.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed to super and queued like any other; onHandleIntent
        // does nothing when it reaches it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader that is in the middle of a save is left alone, so stopping the service does not
        // cut off a write.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * Replaces the shared playlist directly, without changing the status or sending a broadcast;
     * an expand request afterwards works from this playlist.
     */
    static void setLoadedPlaylist(Playlist newPlaylist) {
        loadedPlaylist = newPlaylist;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_AUDIO427072.equals(action)) {
                // LOADING is persisted before the filename is checked, so pollers see activity as
                // soon as the request is taken.
                setStatus(PlaylistStatus.LOADING);
                final String param1 = intent.getStringExtra(EXTRA_AUDIO427072_FILENAME);
                // Defaults to one day (86,400,000 ms) when the caller gives no limit.
                long maxAgeMillis = intent.getLongExtra(EXTRA_AUDIO427072_MAX_AGE_MILLISECS, 1000*60*60*24);
                // A missing or empty filename ends the request with ERROR_LOADING and an error
                // broadcast that carries no filename.
                if (param1 == null || "".equals(param1)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(param1, null);
                    return;
                }
                Playlist playlist = loadPlaylist(param1, maxAgeMillis);
                // Three cancel sources are checked: the flag, this load's loader, and the expander
                // left over from an earlier expand. Cancellation wins even if a playlist was read;
                // in that case the shared playlist is not replaced.
                if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(param1, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(ACTION_AUDIO427072_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is set before broadcasting, so receivers that call
                        // getLoadedPlaylist see the new one.
                        loadedPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_AUDIO427072_FILENAME, param1);
                        loadedIntent.putExtra(EXTRA_AUDIO427072_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                } else {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(ACTION_AUDIO427072_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING, or still
                    // LOADING when open ended cancelled or failed.
                    notLoadedIntent.putExtra(EXTRA_AUDIO427072_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_AUDIO427072_FILENAME, param1);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
            } else if (ACTION_EXPAND_AUDIO427072.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // An expand needs a playlist loaded earlier (by load or setLoadedPlaylist);
                // otherwise it ends with ERROR_EXPANDING.
                Playlist oldPlaylist = loadedPlaylist;
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is kept so the error broadcasts below can name the playlist that failed
                // to expand.
                String oldId = oldPlaylist.id;
                // The four array ids default to 0 when absent, and getStringArray throws for an id
                // that does not exist, so callers must supply all four.
                int filesResId = intent.getIntExtra(EXTRA_AUDIO427072_FILES_RES_ID,0);
                int titlesResId = intent.getIntExtra(EXTRA_AUDIO427072_TITLES_RES_ID,0);
                int descriptionsResId = intent.getIntExtra(EXTRA_AUDIO427072_DESCRIPTIONS_RES_ID,0);
                int trackTypesResId = intent.getIntExtra(EXTRA_AUDIO427072_TRACK_TYPES_RES_ID,0);
                String filename = intent.getStringExtra(EXTRA_AUDIO427072_FILENAME);
                // Saving requires both the flag and a non-empty filename. A null filename still
                // sets save to true, and savePlaylist then rejects it with ERROR_SAVING.
                boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_AUDIO427072_SAVE_AFTER_EXPANDING,false);
                Playlist newPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                } else if (oldPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Published to the field before the long expand, so onStartCommand and
                        // onDestroy can cancel it.
                        expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistExpander currentExpander = expander;
                            // The old playlist's description, author, artist and artwork seed the
                            // expander before the resource arrays are handed to expand.
                            currentExpander.description = oldPlaylist.description;
                            currentExpander.author = oldPlaylist.author;
                            currentExpander.artist = oldPlaylist.artist;
                            currentExpander.artwork = oldPlaylist.artwork;
                            newPlaylist = currentExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Catches a cancel that arrived while expand was running; the new playlist, if
                // any, is discarded.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldId);
                    return;
                }
                if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(oldPlaylist);
                    if (newPlaylist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(ACTION_AUDIO427072_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist becomes the shared one before the broadcast, and
                        // it is also the one written by the optional save that follows.
                        loadedPlaylist = newPlaylist;
                        expandedIntent.putExtra(EXTRA_AUDIO427072_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }
                    if (save)
                        savePlaylist(newPlaylist, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldId);
                }
            } else if (ACTION_SAVE_AUDIO427072.equals(action)) {
                // Saves whatever playlist is currently shared; savePlaylist sets SAVING again
                // after checking its arguments.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_AUDIO427072_FILENAME));
            } else if (ACTION_CANCEL_AUDIO427072.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    private void savePlaylist(Playlist list, String filename) {
        // A null list or a missing filename ends the save at once with ERROR_SAVING and an error
        // broadcast.
        if (list == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Stored in the shared field so that onDestroy, seeing status SAVING, leaves this loader
        // running.
        playlistFile = new Playlist.PlaylistLoader(list);
        if (playlistFile != null) {
            try {
                playlistFile.save(Audio427072_PlaylistManager.this, filename);
                // SAVED is set before the broadcast, so receivers that poll readStatus see the
                // finished state.
                setStatus(PlaylistStatus.SAVED);
                Intent savedIntent = new Intent();
                savedIntent.setAction(ACTION_AUDIO427072_PLAYLIST_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(EXTRA_AUDIO427072_FILENAME, filename);
                broadcastManager.sendBroadcast(savedIntent);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The field and the preferences are both updated. commit writes synchronously, so readStatus
     * in any component returns the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER_AUDIO427072_PREFERENCES, 0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREFERENCES_STATUS_KEY, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so callers must call setStatus before this method;
     * each caller above does.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_AUDIO427072_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_AUDIO427072_STATUS, status.name());
        if (filename != null)
            errorIntent.putExtra(EXTRA_AUDIO427072_FILENAME, filename);
        if (playlistId != null)
            errorIntent.putExtra(EXTRA_AUDIO427072_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(errorIntent);
    }


    /**
     * Null until a load, expand or setLoadedPlaylist call stores a playlist.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Like the two helpers below, this checks the persisted status, not a live instance, so it
     * reflects the last status written.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
