/*
 * Runs playlist work in the background: it loads a saved playlist, expands it from string-array
 * resources, and saves it, handling one request intent at a time on the IntentService worker
 * thread. onHandleIntent picks the branch by action. The single playlist it works on lives in the
 * static currentPlaylist, which a load or expand replaces and a save writes out. Each phase
 * records a PlaylistStatus both in the volatile status field and in SharedPreferences, so other
 * components can poll progress through readStatus, while results go out as local broadcasts. A
 * load must come before an expand or a save, since both read currentPlaylist and report an error
 * when it is null.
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

public class Audio427077_PlaylistManager extends IntentService {
    /**
     * The name passed to the superclass names the worker thread that runs onHandleIntent.
     */
    public Audio427077_PlaylistManager() {
        super("Audio427077_PlaylistManager");
    }

    private static final String PACKAGE = "com.mivorio.dev695461.app856365";

    private static final String APP_NAME = "Audio427077";

    private static final String APP_PLAYLIST_MANAGER = "PlaylistManager";

    /**
     * Volatile because the worker thread writes it while onStartCommand and onDestroy read it on
     * the main thread. The same field holds the loader of a load or of a save, whichever ran last.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Only CANCEL sets this, and it stays true for the rest of this service instance, so a later
     * LOAD or EXPAND handled by the same instance reports a cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Holds the value that broadcasts send as EXTRA_STATUS; it stays UNKNOWN until the first
     * setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private static final String APP_PREFIX = APP_NAME + "." + APP_PLAYLIST_MANAGER;

    /**
     * Resolves to "com.mivorio.dev695461.app856365.Audio427077.PlaylistManager", the preferences
     * file shared by setStatus and readStatus.
     */
    private static final String PREFS_NAME = PACKAGE + "." + APP_PREFIX;

    private static final String ACTION_PREFIX = PACKAGE + "." + APP_PREFIX + ".";

    /**
     * Unlike ACTION_PREFIX this leaves out APP_NAME, giving
     * "com.mivorio.dev695461.app856365.PlaylistManager.extra.".
     */
    private static final String EXTRA_PREFIX = PACKAGE + "." + APP_PLAYLIST_MANAGER + ".extra.";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String STATUS_KEY = "STATUS";

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms. It applies only when a LOAD intent has no max-age
     * extra, and createLoadIntent always puts 0.
     */
    private static final long DEFAULT_MAX_PLAYLIST_AGE = 24 * (long) 60 * (long) 60 * (long) 1000; // 1 day

    /**
     * Set in onCreate, which runs before any intent is handled. Broadcasts sent through it stay
     * inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    // PlaylistManager (action):
    // * LOAD (filename, maxAgeMilliSecs)
    // * EXPAND (resource ids, filename, saveAfterExpanding)
    // * SAVE (filename)
    // * CANCEL
    // * BROADCAST_PLAYLIST_LOADED (filename, playlistId)
    // * BROADCAST_PLAYLIST_NOT_LOADED (status, filename)
    // * BROADCAST_PLAYLIST_EXPANDED (playlistId)
    // * BROADCAST_PLAYLIST_SAVED (filename)
    // * BROADCAST_ERROR (status, filename, playlistId)

    private static Playlist currentPlaylist;

    /**
     * Reads the persisted status, not a live one, so the answer is the last state written even
     * after the service has been destroyed.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when the key is missing. Enum.valueOf throws IllegalArgumentException for a
     * string that names no constant, and shown code only ever stores status.name().
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        // CANCEL also reaches this method, but its branch is empty because onStartCommand has
        // already acted on it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so isLoadingOrExpanding turns
                // true as soon as the request starts.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxPlaylistAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist tempPlaylist = loadPlaylist(filename, maxPlaylistAge);
                    // The check runs after loading ends, so a cancelled load throws away its
                    // result and currentPlaylist is left as it was. A cancelled expander left from
                    // an earlier EXPAND also counts as a cancellation here.
                    if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // EXTRA_STATUS carries the reason that loadPlaylist stored, such as STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        if (tempPlaylist == null) {
                            final Intent resultBroadcast = new Intent();
                            resultBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            resultBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            resultBroadcast.putExtra(EXTRA_STATUS, status.name());
                            resultBroadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(resultBroadcast);
                        } else if (tempPlaylist != null) {
                            final Intent resultBroadcast = new Intent();
                            resultBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            resultBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Only a successful load replaces the shared playlist.
                            currentPlaylist = tempPlaylist;
                            resultBroadcast.putExtra(EXTRA_FILENAME, filename);
                            resultBroadcast.putExtra(EXTRA_PLAYLIST_ID, tempPlaylist.id);
                            broadcastManager.sendBroadcast(resultBroadcast);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy, so a call to setCurrentPlaylist during the expand does not swap
                // the playlist being worked on.
                Playlist tempPlaylist = currentPlaylist;
                if (tempPlaylist != null) {
                    String playlistId = tempPlaylist.id;
                    // Precondition: all four array ids must be present, because
                    // Resources.getStringArray throws Resources.NotFoundException for an id such
                    // as the default 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off, but a null one passes this check. For
                    // example, null with the flag true gives true, and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // This returns early, so neither the expander check nor the result check below
                    // runs.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, tempPlaylist.id);
                        return;
                    } else if (tempPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // A new expander is made for each EXPAND, and the id, title and
                            // metadata copied into it carry over to the expanded playlist.
                            expander = new Playlist.PlaylistExpander(tempPlaylist.id, tempPlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = tempPlaylist.description;
                                expander.artwork = tempPlaylist.artwork;
                                expander.author = tempPlaylist.author;
                                expander.artist = tempPlaylist.artist;
                                // Runs on the worker thread. onStartCommand can cancel the same
                                // expander from the main thread while this is running.
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancellation wins even when expand still returned a built playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the playlist from before the expansion, and
                        // currentPlaylist is replaced by the expanded one only afterwards.
                        AudioService.onPlaylistExpanded(tempPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent resultBroadcast = new Intent();
                            resultBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            resultBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            resultBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(resultBroadcast);
                        }
                        // The save starts after the EXPANDED broadcast, and status moves from
                        // EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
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
                // SAVING is stored here and again in savePlaylist. The save writes whatever
                // currentPlaylist holds at this point.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    /**
     * Every failure path falls through to ERROR_SAVING with the filename: a null playlist, a null
     * or empty filename, or an IOException. Only success returns early. Because loader now wraps
     * this playlist, a CANCEL during the save marks this loader.
     */
    private void savePlaylist(Playlist tempPlaylist, String filename) {
        if (tempPlaylist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(tempPlaylist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent resultBroadcast = new Intent();
                resultBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                resultBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                resultBroadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(resultBroadcast);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Returns null unless the file opens, the loader is neither cancelled nor failed, and the data
     * is fresh enough. A maxPlaylistAge of zero or less turns the age check off. A negative age,
     * meaning a timestamp in the future, counts as stale. Example: with a max of 86,400,000 and a
     * timestamp 90,000,000 ms old, the playlist is STALE and the method returns null.
     */
    private Playlist loadPlaylist(String filename, long maxPlaylistAge) {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // now is taken before open, so time spent opening the file does not add to the
                // computed age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    if (maxPlaylistAge > 0 && (age < 0 || age > maxPlaylistAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent checks for
                        // cancellation, so it is notified even when that load is later reported as
                        // cancelled.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch has to come
                // before the general one.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                e.printStackTrace();
            }
        }
        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Replaces the playlist that later EXPAND and SAVE requests use.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio427077_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * The max age of 0 turns off the staleness check, so an existing file loads whatever its
     * timestamp. The explicit class makes the intent go to this service.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio427077_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * commit writes synchronously, so once this returns, readStatus in other components sees the
     * new value. The write blocks the worker thread, not the main thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status field, so callers set the error status first. Each
     * optional extra is added only when it is not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    // CANCEL is handled here so it reaches a load or expand that is already running.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while the worker may be busy, so the volatile flags set here are
        // seen by the load or expand that is running. The intent still goes on to
        // super.onStartCommand, like any other intent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader being used for a save is left alone while status is SAVING, so a write in
        // progress is not cancelled. Any other pending or running loader is marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
}
