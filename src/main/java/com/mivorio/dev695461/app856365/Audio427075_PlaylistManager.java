/*
 * Runs playlist load, expand and save work one intent at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so other components can poll progress through
 * readStatus and the isLoading, isExpanding and isSaving helpers. The playlist from the last
 * successful load or expand is kept in a static field, which expand and save read, so those
 * actions need a load or setLoadedPlaylist to have run first. A cancel intent is acted on in
 * onStartCommand on the main thread, ahead of the queue, by flagging the running loader or
 * expander; onDestroy also cancels work still pending.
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

public class Audio427075_PlaylistManager extends IntentService {
    
    /*
     * Private constants
     */
    
    private static final String ACTION_PREFIX = "com.mivorio.dev695461.app856365.Audio427075.PlaylistManager.";

    /**
     * Broadcast action names share this prefix, keeping them apart from the action names that
     * start the service.
     */
    private static final String ACTION_PREFIX_BROADCAST = ACTION_PREFIX + "broadcast.";
    
    private static final String SHARED_PREFS_PREFIX = "com.mivorio.dev695461.app856365.Audio427075.PlaylistManager";
    
    private static final String EXTRA_PREFIX = "com.mivorio.dev695461.app856365.PlaylistManager.extra.";

    /**
     * Every broadcast carries this category, so a receiver's IntentFilter must list it too,
     * because filter matching rejects an intent whose categories the filter lacks.
     */
    private static final String BROADCAST_CATEGORY = "android.intent.category.DEFAULT";
    
    /*
     * Shared preference keys
     */
    
    private static final String PREF_STATUS = "STATUS"; 
    
    /*
     * Broadcasts
     */

    public static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX_BROADCAST + "PLAYLIST_NOT_LOADED";

    public static final String PLAYLIST_LOADED = ACTION_PREFIX_BROADCAST + "PLAYLIST_LOADED";
    
    public static final String PLAYLIST_EXPANDED = ACTION_PREFIX_BROADCAST + "PLAYLIST_EXPANDED";
    
    public static final String PLAYLIST_SAVED = ACTION_PREFIX_BROADCAST + "PLAYLIST_SAVED";
    
    public static final String ERROR = ACTION_PREFIX_BROADCAST + "ERROR";
    
    /*
     * Extras
     */
    
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    /**
     * A value of 0 or less turns the staleness check in loadPlaylist off; when the extra is
     * absent, onHandleIntent falls back to one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    
    /**
     * These four extras are ids of string-array resources and are read with a default of 0.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    
    /**
     * Saving also requires the filename extra not to be the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    
    /*
     * Actions
     */
    
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * Acted on in onStartCommand; onHandleIntent ignores it when it later arrives in the queue.
     */
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
    /*
     * Playlist copy in memory
     */
    
    private static Playlist loadedPlaylist;
    
    /*
     * Private variables
     */

    private LocalBroadcastManager broadcastManager;
    
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread; each load or save replaces the loader.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    
    private volatile Playlist.PlaylistExpander playlistExpander;
    
    /**
     * Never cleared in this class, so once set, later load and expand intents handled by the same
     * instance also report cancellation.
     */
    private volatile boolean cancelled;
    
    /**
     * Mirrors the last status written; broadcastError and onDestroy read this field rather than
     * the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
            
    /*
     * Constructor
     */

    public Audio427075_PlaylistManager() {
        // The name is used for the worker thread that runs onHandleIntent.
        super("Audio427075_PlaylistManager");
    }
    
    /*
     * Private static methods
     */

    private static SharedPreferences getSharedPreferences(ContextWrapper _context)
    {
        // Static readers and the instance writer both go through this one private preferences
        // file, which is how status reaches other components.
        return _context.getSharedPreferences(SHARED_PREFS_PREFIX, Context.MODE_PRIVATE);
    }
    
    /*
     * Static methods
     */
    
    static void setLoadedPlaylist(Playlist _playlist) {
        // Lets other code supply the playlist that later expand and save intents work on.
        loadedPlaylist = _playlist;
    }
    
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
    
    /**
     * Max age 0 disables the staleness check, so any stored playlist is read however old it is.
     */
    static Intent createLoadIntent(Context _context, String _filename) {
        Intent intent = new Intent(ACTION_LOAD, null, _context, Audio427075_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, _filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Returns UNKNOWN when no status has been stored; a stored string that is not a PlaylistStatus
     * name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper _context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        SharedPreferences prefs = getSharedPreferences(_context);
        
        if (prefs != null 
                && prefs.contains(PREF_STATUS)) 
        {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
    }
    
    /**
     * The field is updated before the commit, and commit writes synchronously, so a readStatus
     * call made after this returns sees the new value.
     */
    private void writeStatus(PlaylistStatus _status)
    {
        status = _status;
        SharedPreferences prefs = getSharedPreferences(this);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_STATUS, _status.name());
                editor.commit();
            }
        }
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, since an expand may end with a
     * save.
     */
    static boolean isLoading(ContextWrapper _context)
    {
        PlaylistStatus status = readStatus(_context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper _context)
    {
        PlaylistStatus status = readStatus(_context);
        return status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(ContextWrapper _context)
    {
        PlaylistStatus status = readStatus(_context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /*
     * Private methods
     */

    private Playlist loadPlaylist(String _filename, long _maxAgeMillisecs)
    {              
        // Returns null on cancellation, open failure, staleness, a missing file or an I/O error;
        // the status written tells which, except after a cancelled or failed open, which leaves
        // the LOADING status set by onHandleIntent.
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) 
        {
            try {               
                // Time is taken before open, so the time spent opening does not add to the
                // computed age.
                long now = System.currentTimeMillis();
                playlistLoader.open(this, _filename);
                if (!playlistLoader.isCancelled()
                        && !playlistLoader.hasFailed())
                {
                    // For example, with a one-day limit of 86,400,000 ms and a timestamp 25 hours
                    // old, age is 90,000,000, which exceeds the limit, so STALE is written and
                    // nothing is read; a timestamp in the future gives a negative age and is also
                    // treated as stale.
                    long age = now - playlistLoader.timestamp;
                    if (_maxAgeMillisecs > 0 
                            && (age < 0 || age > _maxAgeMillisecs))
                    {
                        writeStatus(PlaylistStatus.STALE);
                    } else {
                        // FRESH is written only after read returns, and the audio service is told
                        // about the playlist before onHandleIntent broadcasts it.
                        playlist = playlistLoader.read(this);
                        writeStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                }                
            } catch (FileNotFoundException e) {
                // Caught before IOException, of which it is a subclass, so a missing file gets its
                // own NOT_FOUND status.
                writeStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                writeStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * A null playlist or a null or empty filename skips the save and is reported as ERROR_SAVING
     * with an ERROR broadcast carrying the filename.
     */
    private void savePlaylist(Playlist _playlist, String _filename) 
    {
        boolean success = false;
        if (_playlist != null
                && _filename != null
                && !"".equals(_filename))
        {
            writeStatus(PlaylistStatus.SAVING);
                // Kept in the shared field so a cancel in onStartCommand can mark it; onDestroy
                // leaves it alone while the status is SAVING.
                playlistLoader = new Playlist.PlaylistLoader(_playlist);
                if (playlistLoader != null) {
                    try {
                        playlistLoader.save(this, _filename);
                        success = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
        }
        
        if (success) {
            writeStatus(PlaylistStatus.SAVED);
        } else {
            writeStatus(PlaylistStatus.ERROR_SAVING);            
        }
        
        // The status is written before the broadcast, so receivers that call readStatus see SAVED
        // or ERROR_SAVING.
        if (success) {
            Intent intent = new Intent();
            intent.setAction(PLAYLIST_SAVED);
            intent.addCategory(BROADCAST_CATEGORY);
            intent.putExtra(EXTRA_FILENAME, _filename);
            
            broadcastManager.sendBroadcast(intent);
        } else {
            broadcastError(_filename, null);            
        }
    }
    
    /**
     * The status extra comes from the current field, so callers write the specific error status
     * before calling; null filename or id extras are omitted.
     */
    private void broadcastError(String _extraFilename, String _extraPlaylistId)
    {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(BROADCAST_CATEGORY);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (_extraFilename != null)
        {
            intent.putExtra(EXTRA_FILENAME, _extraFilename);
        }
        if (_extraPlaylistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, _extraPlaylistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
    
    /*
     * Overriding of superclass IntentService
     */
    
    @Override public void onCreate() 
    {
        super.onCreate();
        // Set here, before any intent is handled, because every branch of onHandleIntent
        // broadcasts through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * IntentService calls this on its worker thread, one queued intent at a time, so the branches
     * never overlap with each other.
     */
    @Override protected void onHandleIntent(Intent _intent) {
        if (_intent != null)
        {
            final String action = _intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                writeStatus(PlaylistStatus.LOADING);
                
                Playlist playlist = null;
                
                final String filename = _intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent; intents from
                // createLoadIntent carry 0.
                final long maxAgeMillisecs = _intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                        1000L * 60 * 60 * 24); // 1 day
                
                if (filename != null && !"".equals(filename)) 
                {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                } else {
                    // A missing or empty filename ends the load here with an ERROR broadcast
                    // instead of PLAYLIST_NOT_LOADED.
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                // Cancellation is checked after the load returns, so a playlist read before the
                // cancel arrived is discarded and loadedPlaylist keeps its old value.
                if (cancelled 
                        || (playlistLoader != null && playlistLoader.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled()))
                {
                    writeStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);                    
                } else {
                    if (playlist != null) 
                    {
                        if (playlist != null) 
                        {
                            Intent intent = new Intent();
                            intent.setAction(PLAYLIST_LOADED);
                            intent.addCategory(BROADCAST_CATEGORY);
                            // The static copy is set before the broadcast, so receivers can fetch
                            // it through getLoadedPlaylist.
                            loadedPlaylist = playlist;
                            intent.putExtra(EXTRA_FILENAME, filename);
                            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(intent);
                        }                
                    } 
                    else 
                    {                        
                        // The status extra tells receivers why: STALE, NOT_FOUND, ERROR_LOADING,
                        // or LOADING when open failed without an exception.
                        Intent intent = new Intent();
                        intent.setAction(PLAYLIST_NOT_LOADED);
                        intent.addCategory(BROADCAST_CATEGORY);
                        intent.putExtra(EXTRA_STATUS, this.status.name());
                        intent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(intent);
                    }                    
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                writeStatus(PlaylistStatus.EXPANDING);
                
                // Taken once so the rest of the branch works on the same playlist even if the
                // static field is replaced meanwhile.
                Playlist original = loadedPlaylist;
                if (original != null)
                {
                    String originalId = original.id;
                    // All four ids must be supplied; getStringArray throws
                    // Resources.NotFoundException for an id of 0, and nothing in this branch
                    // catches it.
                    int titlesResId = _intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int filesResId = _intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int descriptionsResId = _intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = _intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = _intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename is not excluded here; savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) 
                            && _intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    
                    Playlist expanded = null;
                    // Checked before any resource arrays are read, so an already cancelled service
                    // does no expansion work.
                    if (cancelled) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);                    
                        return;
                    } else {

                        if (original != null)
                        {
                            Resources resources = getResources();
                            if (resources != null)
                            {
                                // The expander keeps the original id and title, and the lines
                                // after it copy the remaining metadata, so only the tracks differ.
                                playlistExpander = new Playlist.PlaylistExpander(original.id, original.title);
                                if (playlistExpander != null)
                                {
                                    String[] playlistItemNames = resources.getStringArray(titlesResId);
                                    String[] playlistItemUrls = resources.getStringArray(filesResId);
                                    String[] playlistItemDescriptions = resources.getStringArray(descriptionsResId);
                                    String[] playlistItemTypes = resources.getStringArray(trackTypesResId);

                                    playlistExpander.author = original.author;
                                    playlistExpander.description = original.description;
                                    playlistExpander.artist = original.artist;
                                    playlistExpander.artwork = original.artwork;

                                    // The arrays are passed in url, name, description, type order,
                                    // which differs from the order they were read in.
                                    expanded = playlistExpander.expand(playlistItemUrls, playlistItemNames, playlistItemDescriptions, playlistItemTypes).build();

                                }
                            }
                        }
                    }

                    // A cancel during expansion is reported even when expand still produced a
                    // playlist, and that result is then dropped.
                    if (playlistExpander != null && playlistExpander.isCancelled()) 
                    {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalId);                    
                    } else {               
                        if (expanded != null) 
                        {
                            // The audio service receives the original playlist, before the static
                            // copy is replaced with the expanded one.
                            writeStatus(PlaylistStatus.EXPANDED);

                            AudioService.onPlaylistExpanded(original);

                            if (expanded != null) 
                            {
                                Intent intent = new Intent();
                                intent.setAction(PLAYLIST_EXPANDED);
                                intent.addCategory(BROADCAST_CATEGORY);
                                loadedPlaylist = expanded;
                                intent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

                                broadcastManager.sendBroadcast(intent);
                            }                

                            if (saveAfterExpanding) 
                            {
                                // The save overwrites the EXPANDED status with SAVING and then
                                // SAVED or ERROR_SAVING.
                                savePlaylist(expanded, filename);
                            }
                        } 
                        else 
                        {
                            writeStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, originalId);                    
                        }
                    } 
                } else {
                    // No playlist has been loaded or set, so there is nothing to expand and the
                    // error carries no id.
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);                    
                }                    
            }
            else if (ACTION_SAVE.equals(action)) 
            {
                // savePlaylist writes SAVING again and reports an error if no playlist is loaded.
                writeStatus(PlaylistStatus.SAVING);

                String filename = _intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) 
            {
                // Cancellation is handled in onStartCommand
            }
        }
    }
    
    /**
     * Runs on the main thread as each intent arrives, so a cancel reaches work already running on
     * the worker thread instead of waiting in the queue behind it.
     */
    @Override public int onStartCommand(Intent _intent, int _flags, int _startId)
    {
        if (_intent != null)
        {
            final String action = _intent.getAction();
            if (ACTION_CANCEL.equals(action)) 
            {
                cancelled = true;
                if (playlistLoader != null) 
                {
                    // The loader is cancelled by setting its state directly, while the expander is
                    // cancelled through its cancel method.
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) 
                {
                    playlistExpander.cancel();
                }                   
                // Stops the service, which leads to onDestroy; the super call below still queues
                // the cancel intent.
                stopSelf();
            }
        }
        return super.onStartCommand(_intent, _flags, _startId);
    }
    
    @Override
    public void onDestroy() 
    {
        // A loader that is saving is left running so the file write is not cut off; the expander
        // is cancelled whatever the status.
        boolean doCancel = (this.status != PlaylistStatus.SAVING);
        if (doCancel)
        {
            if (playlistLoader != null) 
            {
                if (playlistLoader.isPending() || playlistLoader.isRunning())
                {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) 
        {
            if (playlistExpander.isPending() || playlistExpander.isRunning())
            {
                playlistExpander.cancel();
            }
        }
        
        super.onDestroy();
    }
    
}
