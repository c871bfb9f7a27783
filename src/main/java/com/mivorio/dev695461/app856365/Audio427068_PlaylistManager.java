/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent action in onHandleIntent. Each step records a PlaylistStatus in
 * a volatile field and in a SharedPreferences entry, so the static readStatus helpers can answer
 * from any context. Each step reports its outcome through LocalBroadcastManager broadcasts that
 * carry file name, playlist id or status extras. The loaded or expanded playlist is kept in a
 * static field, and EXPAND and SAVE work on whatever that field holds, so a successful LOAD or a
 * setCurrentPlaylist call must come first. A CANCEL intent is intercepted in onStartCommand on the
 * calling thread, which flags the running loader or expander before the worker checks them.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio427068_PlaylistManager extends IntentService {
    /**
     * Process-wide playlist, set just before a successful load or expand broadcast. EXPAND and
     * SAVE read it, so it stays null until one of those succeeds or setCurrentPlaylist is called.
     */
    private static Playlist currentPlaylist;
    /**
     * Holds whichever loader the worker created last, either for reading in loadPlaylist or for
     * writing in savePlaylist. It is volatile because onStartCommand and onDestroy run on the main
     * thread and mark it cancelled while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Last status given to setStatus. Broadcasts copy its name into the STATUS extra, and
     * onDestroy uses it to tell a save apart from a load.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only a CANCEL intent sets this, and nothing clears it, so it stays true for every later LOAD
     * or EXPAND handled by this service instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;

    public Audio427068_PlaylistManager() {
        super("Audio427068_PlaylistManager");
    }

    /**
     * Builds the LOAD request that starts the service. The max-age extra is 0, which loadPlaylist
     * treats as accepting a stored playlist of any age; it overrides the 24-hour default used in
     * onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(Audio427068_PlaylistManager.ACTION_LOAD, null, context, Audio427068_PlaylistManager.class);
        intent.putExtra(Audio427068_PlaylistManager.EXTRA_FILENAME, fileName);
        intent.putExtra(Audio427068_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads the playlist stored in the given file.
     *
     * @param filename     the name of the playlist file
     * @param maxAgeMillis the maximum age of the stored playlist; 0 or less accepts any age
     * @return the loaded playlist, or null if it was not loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // The age is measured from the moment just before opening, against the timestamp
                // the loader reads from the file.
                long currentTimeMillis = System.currentTimeMillis();
                playlistFile.open(this, filename);
                // If open was cancelled or failed, nothing is read, and null returns with the
                // status left at LOADING as set by the caller.
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long age = currentTimeMillis - playlistFile.timestamp;
                    // A positive limit rejects both old files and timestamps in the future. With
                    // the 24-hour default, a timestamp 90,000,000 ms old gives an age above
                    // 86,400,000, so the status becomes STALE and null returns before the body is
                    // read.
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = playlistFile.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is notified here, but currentPlaylist is only set later, in
                    // broadcastPlaylistLoaded.
                    AudioService.onPlaylistLoaded(playlist);

                }
            } catch (FileNotFoundException e) {
                // A missing file becomes NOT_FOUND rather than an error, so onHandleIntent sends
                // PLAYLIST_NOT_LOADED carrying that status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status that setStatus saved, so components outside the service can check progress
     * without binding. Returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(Audio427068_PlaylistManager.PREF_STORE_NAME, 0);
        if (preferences != null) {
            String defaultValue = PlaylistStatus.UNKNOWN.name();
            if (preferences.contains(Audio427068_PlaylistManager.PREF_STATUS)) {
                String statusStr = preferences.getString(Audio427068_PlaylistManager.PREF_STATUS, defaultValue);
                status = PlaylistStatus.valueOf(statusStr);
            }
        }
        return status;
    }

    /**
     * Shared prefix for the action and broadcast names below. Receivers must register for the full
     * names built from it.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev695461.app856365.Audio427068.PlaylistManager.";
    }

    static String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    static String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    static String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    static String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    private static String BROADCAST_PREFIX = getActionPrefix() + "broadcast.";
    private static String ERROR_BROADCAST = BROADCAST_PREFIX + "ERROR";
    static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    private static String EXTRA_PREFIX = "com.mivorio.dev695461.app856365.PlaylistManager.extra.";
    static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Preference file used by both setStatus and readStatus; the PREF_STATUS key holds the enum
     * constant's name.
     */
    static String PREF_STORE_NAME = "com.mivorio.dev695461.app856365.Audio427068.PlaylistManager";
    private static String PREF_STATUS = "STATUS";

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio427068_PlaylistManager.currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * These checks see the saved status, which keeps its last value until setStatus writes another
     * one, even after the service has stopped.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper needs this instance, and onHandleIntent only runs after onCreate.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, playlistFile holds the writer from savePlaylist, so it is
        // left alone. Otherwise a pending or running loader is marked cancelled.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Each branch first writes an in-progress status, so isLoadingOrExpanding and the other
        // checks reflect the request while it runs.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without this extra, stored playlists older than 24 hours are rejected as STALE;
                // createLoadIntent sends 0 to accept any age.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000L); // = 86,400,000ms = 24hrs
                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAge);
                    // Cancellation can come from the CANCEL flag, or from either worker object
                    // being marked cancelled by onStartCommand or onDestroy. Any of these turns
                    // the result into CANCELLED_LOADING and an error broadcast, even if a playlist
                    // was read.
                    if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(fileName, playlist);
                        } else {
                            // A null result covers the stale, missing, read-error and failed-open
                            // cases; the status extra tells them apart.
                            broadcastPlaylistNotLoaded(fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                } else {
                    // Reached when the file name extra is missing or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the current playlist, so a LOAD must have succeeded first.
                // Otherwise the branch reports ERROR_EXPANDING with no id.
                Playlist playlistToExpand = Audio427068_PlaylistManager.getCurrentPlaylist();
                if (playlistToExpand != null) {
                    final String playlistId = playlistToExpand.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    // if non-empty and SAVE_AFTER_EXPANDING is set, the playlist gets saved after expanding
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // Only an empty name turns saving off here. A null name can still request a
                    // save, which savePlaylist then rejects with ERROR_SAVING.
                    if (!"".equals(fileName)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    Playlist playlist = null;
                    // Checked before any resources are read, so a cancel that arrived earlier
                    // skips the expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander takes the current playlist's id and title. Artist,
                            // description, artwork and author are copied onto it, so the built
                            // result keeps that metadata.
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);

                            if (expander != null) {
                                // The four arrays come from the resource ids passed in the intent,
                                // which default to 0 when an extra is absent.
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander playlistExpander = expander;
                                playlistExpander.artist = playlistToExpand.artist;
                                playlistExpander.description = playlistToExpand.description;
                                playlistExpander.artwork = playlistToExpand.artwork;
                                playlistExpander.author = playlistToExpand.author;
                                playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during expansion takes precedence over any playlist that was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService gets the playlist as it was before expansion, while the
                        // broadcast and currentPlaylist get the expanded one.
                        AudioService.onPlaylistExpanded(playlistToExpand);
                        broadcastPlaylistExpanded(playlist);
                        // The save runs after the EXPANDED broadcast, so receivers see EXPANDED
                        // first and then either SAVED or an error.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds right now; savePlaylist sets SAVING again
                // itself.
                savePlaylist(Audio427068_PlaylistManager.getCurrentPlaylist(), fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL reaches
        // the flag, the loader and the expander while the worker is still busy with an earlier
        // request.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stops the service after flagging the work, which leads to onDestroy.
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * commit writes before returning, so readStatus called afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(Audio427068_PlaylistManager.PREF_STORE_NAME, 0);
        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString(Audio427068_PlaylistManager.PREF_STATUS, status.name());
                edit.commit();
            }
        }
    }

    /**
     * Error broadcasts carry the current status name, such as CANCELLED_LOADING or ERROR_SAVING.
     * Null file names or ids are left out of the extras.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Audio427068_PlaylistManager.ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio427068_PlaylistManager.EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(Audio427068_PlaylistManager.EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(Audio427068_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist, or a null or empty name, is reported as ERROR_SAVING without touching
        // playlistFile.
        if (playlist != null && fileName != null && !"".equals(fileName)) {

            setStatus(PlaylistStatus.SAVING);

            // Replaces any loader in playlistFile with this writer, which is why onDestroy checks
            // for SAVING before cancelling it.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Publishes the playlist through setCurrentPlaylist just before broadcasting, so receivers can
     * fetch it with getCurrentPlaylist.
     */
    private void broadcastPlaylistLoaded(String fileName, Playlist playlist) {
        if (playlist != null) {
            String playlistId = playlist.id;
            Intent intent = new Intent();
            intent.setAction(Audio427068_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            Audio427068_PlaylistManager.setCurrentPlaylist(playlist);
            intent.putExtra(Audio427068_PlaylistManager.EXTRA_FILENAME, fileName);
            intent.putExtra(Audio427068_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * The status extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart from LOADING,
     * which is left over when opening failed or was cancelled.
     */
    private void broadcastPlaylistNotLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(Audio427068_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio427068_PlaylistManager.EXTRA_STATUS, status.name());
        intent.putExtra(Audio427068_PlaylistManager.EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Like the loaded broadcast, this makes the expanded playlist current before receivers are
     * told its id.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            String playlistId = playlist.id;
            Intent intent = new Intent();
            intent.setAction(Audio427068_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            Audio427068_PlaylistManager.setCurrentPlaylist(playlist);
            intent.putExtra(Audio427068_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
            localBroadcastManager.sendBroadcast(intent);
        }
    }


    /**
     * Carries only the file name; the saved playlist is the one passed to savePlaylist.
     */
    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(Audio427068_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio427068_PlaylistManager.EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }
}
