/*
 * Runs playlist work on the IntentService worker thread: loading a playlist from a file, expanding
 * the current playlist from string-array resources, and saving it to a file. Each action sets a
 * status that is kept in a volatile field and in SharedPreferences, so the static query methods
 * can read it from other components. The result is shared through the static current playlist and
 * reported by local broadcasts. EXPAND and SAVE work on whatever playlist an earlier LOAD or
 * EXPAND left current. CANCEL is handled in onStartCommand on the main thread, not in the queue.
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

public class Audio427061_PlaylistManager extends IntentService
{
    private static final String PACKAGE_NAME_BASE = "com.mivorio.dev695461.app856365";
    private static final String COMPONENT_NAME_BASE = "Audio427061";

    private static final String ACTION_BASE = "PlaylistManager.";
    /**
     * Expands to "com.mivorio.dev695461.app856365.Audio427061.PlaylistManager.". Extra keys below
     * leave out the component name, e.g.
     * "com.mivorio.dev695461.app856365.PlaylistManager.extra.FILENAME".
     */
    private static final String ACTION_PREFIX = PACKAGE_NAME_BASE + "." + COMPONENT_NAME_BASE + "." + ACTION_BASE;

    private static final String ACTION_LOAD = ACTION_PREFIX + "action." + "LOAD";
    //Use the LOAD action and extra.FILENAME to load a playlist into the currently loaded playlist

    private static final String ACTION_EXPAND = ACTION_PREFIX + "action." + "EXPAND";
    //Use the EXPAND action, after the currently loaded playlist has been set, with the following extras to expand that playlist.
    private static final String EXTRA_FILES_RES_ID = PACKAGE_NAME_BASE + "." + ACTION_BASE + "extra." + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME_BASE + "." + ACTION_BASE + "extra." + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME_BASE + "." + ACTION_BASE + "extra." + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME_BASE + "." + ACTION_BASE + "extra." + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME_BASE + "." + ACTION_BASE + "extra." + "SAVE_AFTER_EXPANDING";

    private static final String ACTION_SAVE = ACTION_PREFIX + "action." + "SAVE";
    //Use the SAVE action to save the currently loaded playlist (set via LOAD/EXPAND) to a file

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action." + "CANCEL";

    private static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME_BASE + "." + ACTION_BASE + "extra." + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME = PACKAGE_NAME_BASE + "." + ACTION_BASE + "extra." + "FILENAME";
    private static final String EXTRA_STATUS = PACKAGE_NAME_BASE + "." + ACTION_BASE + "extra." + "STATUS";

    private static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME_BASE + "." + ACTION_BASE + "extra." + "PLAYLIST_ID";
    private static final String ACTION_PLAYLIST_LOADED_BROADCAST = ACTION_PREFIX + "broadcast." + "PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED_BROADCAST = ACTION_PREFIX + "broadcast." + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED_BROADCAST = ACTION_PREFIX + "broadcast." + "PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED_BROADCAST = ACTION_PREFIX + "broadcast." + "PLAYLIST_SAVED";
    private static final String ACTION_ERROR_BROADCAST = ACTION_PREFIX + "broadcast." + "ERROR";

    private static final String PLAYLIST_PREFS = PACKAGE_NAME_BASE + "." + COMPONENT_NAME_BASE + "." + "PlaylistManager";
    private static final String PLAYLIST_STATUS = "STATUS";

    /**
     * Mirrors the stored status for use inside this service; broadcastError sends its name, so it
     * must be set before any broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so the playlist outlives this service instance and is shared with callers of
     * getCurrentPlaylist; LOAD and EXPAND replace it only on success.
     */
    private static Playlist currentPlaylist;

    /**
     * Written from onStartCommand on the main thread and read on the worker thread, hence
     * volatile.
     */
    private volatile boolean cancelled;

    /**
     * Holds the loader from the latest load or save, so cancellation and onDestroy can reach the
     * one now running.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // Uses the same preferences file and key that setStatus writes, so the status can be read
        // without a running service.
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_PREFS, MODE_PRIVATE);

        if (prefs != null && prefs.contains(PLAYLIST_STATUS))
        {
            // setStatus stores status.name(), so valueOf maps the stored text back to the same
            // constant; UNKNOWN is returned when nothing has been stored yet.
            result = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Includes EXPANDING because an expand can end with a save when the save extra is set.
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    public Audio427061_PlaylistManager()
    {
        super("Audio427061_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Leaves a running save alone, since savePlaylist also uses the loader field; only a
        // pending or running load is marked cancelled.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null && (loader.isPending() || loader.isRunning()))
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    static Intent createLoadIntent(Context context, String filename)
    {
        Intent result = new Intent(Audio427061_PlaylistManager.ACTION_LOAD, null, context, Audio427061_PlaylistManager.class);

        result.putExtra(Audio427061_PlaylistManager.EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept the file whatever its timestamp.
        result.putExtra(Audio427061_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long) 0);

        return result;
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                // Set first, so getStatus reports LOADING to other components while the file is
                // read.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default applies only when the extra is absent; createLoadIntent always sets
                // it to 0.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Intent broadcastIntent = null;

                // A null or empty filename skips loading and reports ERROR_LOADING with the
                // filename as given.
                if (filename != null && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

                    // Any of the three cancel signals counts, including one set through
                    // onStartCommand while loadPlaylist was running.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            if (playlist != null)
                            {
                                broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_PLAYLIST_LOADED_BROADCAST);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Set before the broadcast is sent, so receivers that call
                                // getCurrentPlaylist see the new playlist.
                                setCurrentPlaylist(playlist);

                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                        else
                        {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED_BROADCAST);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Carries the status loadPlaylist left, e.g. STALE for a file older
                            // than the max age or NOT_FOUND for a missing file.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // Requires a current playlist from an earlier LOAD or EXPAND; without one the
                // status becomes ERROR_EXPANDING and the error broadcast has no filename or id.
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist playlist = getCurrentPlaylist();
                Intent broadcastIntent = null;

                if (playlist != null)
                {
                    // Kept aside so the error broadcasts below can name the playlist that failed
                    // to expand.
                    final String playlistId = playlist.id;

                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving happens only when the extra asks for it and the filename is not
                    // empty; a null filename passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;

                    // A cancel that arrived before this intent is handled stops the expand before
                    // any resources are read.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlist.id);
                        return;
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            final Resources resources = getResources();

                            if (resources != null)
                            {
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                                if (expander != null)
                                {
                                    // The four arrays are read by resource id and handed to the
                                    // expander together, e.g. files[i], titles[i], descrs[i] and
                                    // types[i] describing one track.
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descrs = resources.getStringArray(descrsResId);
                                    final String[] types = resources.getStringArray(typesResId);

                                    // Copies these fields from the current playlist so the
                                    // expanded playlist keeps them.
                                    expander.artist = playlist.artist;
                                    expander.artwork = playlist.artwork;
                                    expander.description = playlist.description;
                                    expander.author = playlist.author;

                                    expandedPlaylist = expander.expand(files, titles, descrs, types).build();
                                }
                            }
                        }
                    }

                    // Checked after expand returns, so a cancel from onStartCommand or onDestroy
                    // during the expand is reported as CANCELLED_EXPANDING.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                    else
                    {
                        if (expandedPlaylist != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);

                            // Passes the playlist as it was before expanding; the expanded one
                            // becomes current just below.
                            AudioService.onPlaylistExpanded(playlist);

                            if (expandedPlaylist != null)
                            {
                                broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED_BROADCAST);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                setCurrentPlaylist(expandedPlaylist);

                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                                broadcastManager.sendBroadcast(broadcastIntent);
                            }

                            // The save runs after the EXPANDED broadcast, so listeners first see
                            // EXPANDED and then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding)
                            {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        }
                        else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);

                            broadcastError(null, playlistId);
                        }
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again, but setting it here also covers the case where
                // it exits early on a missing playlist or filename.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(getCurrentPlaylist(), filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
            }
        }
    }

    /**
     * Sends a SAVED broadcast on success; on a null playlist, a null or empty filename, or an
     * IOException it sets ERROR_SAVING and sends an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        boolean savedOk = false;

        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field, so onStartCommand can cancel this save while onDestroy
            // leaves it running under the SAVING status.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    // Set only after save returns without throwing, so an IOException leaves it
                    // false and the error path below runs.
                    savedOk = true;
                    setStatus(PlaylistStatus.SAVED);

                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_SAVED_BROADCAST);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        if (!savedOk)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }
    }

    /**
     * The status extra is read from the field, so the caller must call setStatus first; a null
     * filename or id is left out of the intent.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR_BROADCAST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
        {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null)
        {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void setStatus(final PlaylistStatus status)
    {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFS, MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(PLAYLIST_STATUS, status.name());
                // commit writes synchronously, so a getStatus call made right after this returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
    {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null)
        {
            // A local that shadows the field; it is assigned only in the catch blocks and then
            // passed to setStatus.
            PlaylistStatus status;

            try
            {
                // Taken before open, so the age is measured from when loading began.
                final long now = System.currentTimeMillis();

                loader.open(this, filename);

                // If the loader was cancelled or failed without throwing, null is returned and the
                // status stays LOADING.
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    // Example: with a max age of 60000 ms, a timestamp 30000 ms ago gives age
                    // 30000 and counts as FRESH; one 90000 ms ago counts as STALE. A timestamp
                    // later than now gives a negative age, which counts as STALE unless the max
                    // age is 0 or less.
                    final long age = now - loader.timestamp;

                    // A max age of zero or less accepts a playlist of any age
                    if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs))
                    {
                        result = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Called only for a playlist that passed the age check; a stale file is
                        // not read at all.
                        AudioService.onPlaylistLoaded(result);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }

                // Returning here skips the setStatus below, which is reached only from the catch
                // blocks.
                return result;
            }
            catch (FileNotFoundException e)
            {
                // Caught before IOException because FileNotFoundException is a subclass, so a
                // missing file is reported as NOT_FOUND and not as ERROR_LOADING.
                status = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }

            setStatus(status);
        }

        return result;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;

            if (loader != null)
            {
                // Sets the loader state directly; onHandleIntent reads it through isCancelled
                // after loadPlaylist returns.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null)
            {
                expander.cancel();
            }

            stopSelf();
        }

        // The CANCEL intent is still passed to the superclass and queued, where onHandleIntent
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
