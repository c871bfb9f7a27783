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
 * The PlaylistManager is responsible for loading, saving, and expanding playlists.
 * All operations are asynchronous and broadcast status to interested receivers. 
 */
public class Audio427067_PlaylistManager extends IntentService {
    
    /** 
     * The current playlist loaded by the PlaylistManager. The playlist is static to ensure
     * one single instance is shared by all components. 
     */
    private static Playlist currentPlaylist;
    
    /** The status of the PlaylistManager */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Loader used to load and save playlist. The loader is maintained at service level so that
     * it can be cancelled if necessary. */
    private volatile Playlist.PlaylistLoader loader;
    
    /**
     * Expander used to expand the current playlist. The expander is maintained at service level
     * so that it can be cancelled if necessary. */
    private volatile Playlist.PlaylistExpander expander;
    
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by an ACTION_CANCEL in onStartCommand on the main thread, and read by the worker
     * thread in onHandleIntent. Nothing here clears it, so it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;

    public Audio427067_PlaylistManager() {
        // The name passed to super names the worker thread. IntentService handles the queued
        // intents on it one at a time.
        super("Audio427067_PlaylistManager");
    }

    /**
     * Action to load a playlist asynchronously and broadcast the result back to receivers. 
     * @param filename the name of the file that contains the playlist 
     * @return the Intent to use to launch PlaylistManager to load the playlist 
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio427067_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns the age check off, so loads started through this intent always
        // accept the stored copy. An intent without this extra falls back to one day in
        // onHandleIntent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    /**
     * Load a playlist from the given file.
     * 
     * <p>If a max age greater than 0 is passed in, the loaded playlist is only used when the
     * stored copy is no older than that age; otherwise the status becomes STALE and nothing
     * is returned. With a max age of 0 the age is not checked.
     *  
     * @param filename the file with the playlist
     * @param maxAge the maximum age in milliseconds that the stored copy is allowed to have
     * @return the resulting playlist or <b>null</b> if it couldn't be loaded
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        
        // Stored in the field before load starts so onStartCommand and onDestroy, running on the
        // main thread, can mark it cancelled while it is still reading.
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                long startTime = System.currentTimeMillis();
                loader.open(this, filename);
                
                // Only go on if loading was neither cancelled nor failed
                if(!loader.isCancelled() && !loader.hasFailed()) {
                    // Age of the stored copy when loading began. Example: a start of 1,000,000 ms
                    // and a timestamp of 400,000 ms give an age of 600,000 ms, which passes a max
                    // age of 86,400,000. A timestamp later than the start gives a negative age,
                    // which counts as STALE unless the check is off.
                    long age = startTime - loader.timestamp;
                    if(maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        
                        // Let the audio service know about the loaded playlist
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                        setStatus(PlaylistStatus.STALE);
                }
            } 
            catch (FileNotFoundException e) {
                // Must stay before the IOException catch: FileNotFoundException is a subclass of
                // it, so swapping the two would not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } 
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Null when cancelled, failed, stale or not found. onHandleIntent checks the cancel flags
        // first and otherwise reports the stored status.
        return playlist;
    }
    
    
    /**
     * Broadcast that is sent out when the playlist has been loaded.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev695461.app856365.Audio427067.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast that is sent out when the playlist could not be loaded.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev695461.app856365.Audio427067.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast that is sent out when the playlist has been expanded.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev695461.app856365.Audio427067.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Action to perform a <b>LOAD</b> operation.
     * 
     * @see #loadPlaylist(String, long)
     */
    private static final String ACTION_LOAD = "com.mivorio.dev695461.app856365.Audio427067.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev695461.app856365.Audio427067.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev695461.app856365.Audio427067.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev695461.app856365.Audio427067.PlaylistManager.action.CANCEL";

    /**
     * The extra keys lack "Audio427067." and so do not start with getActionPrefix(); only the
     * actions and broadcasts do.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev695461.app856365.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev695461.app856365.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev695461.app856365.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev695461.app856365.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev695461.app856365.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev695461.app856365.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev695461.app856365.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev695461.app856365.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev695461.app856365.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** Name of the preferences table that holds the status */
    private static final String PREFERENCES_NAME = "com.mivorio.dev695461.app856365.Audio427067.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    
    
    /**
     * Returns the status of the PlaylistManager as obtained from the preferences table. This value
     * is updated as the Playlistmanager does its thing so it can be used by anyone whenever needed.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        // The status is read from shared preferences rather than the field, so callers outside
        // this service instance see it too.
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
        // constant, so renaming a constant breaks reading values written earlier.
        if(preferences != null && preferences.contains(PREF_STATUS))
            status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
                   
        return status;
    }

    /**
     * Returns the prefix shared by the PlaylistManager's actions and broadcasts.
     */
    public static String getActionPrefix() { return "com.mivorio.dev695461.app856365.Audio427067.PlaylistManager."; }
    /**
     * Static so every component sees the same playlist. onHandleIntent replaces it after each
     * successful load or expansion.
     */
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
    
    /**
     * Saves out the playlist to the file location passed in.
     * 
     * If there is an error then the issue will be broadcast back via a {@link #BROADCAST_ERROR} message. 
     * 
     * @param playlist the playlist to save
     * @param filename location where to save the playlist
     */
    private void savePlaylist(Playlist playlist, String filename) {        
        // A null playlist, or a null or empty filename, skips saving and falls through to
        // ERROR_SAVING with an error broadcast.
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any load loader in the field. onDestroy leaves the loader alone while the
            // status is SAVING, so stopping the service does not cancel a save.
            loader = new Playlist.PlaylistLoader(playlist);
            
            // If we lost the fight then bail
            if(loader == null)
                return;

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
            
                // Now that the file has been stored tell anyone who cared
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                
                // Include the name of the file the playlist was saved to
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                return;
            } 
            catch (IOException e) {
                e.printStackTrace();
                // Ignore as we'll broadcast the error anyway
            }
        }
        // Reached both on invalid arguments and after an IOException from save. The filename may
        // be null here.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
   }

    /**
     * Updates the status of the PlaylistManger in the preferences table. This value can be obtained
     * from {@link #getStatus(android.content.ContextWrapper)}
     * @param status the new status
     */
    private void setStatus(PlaylistStatus status) {
        // The field is updated too because broadcastError reads it for EXTRA_STATUS.
        this.status = status;
        
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString(PREF_STATUS, status.name());
                // commit() writes synchronously, so a getStatus call made right after returns the
                // new value.
                editor.commit();
            }
        }
    }

    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev695461.app856365.Audio427067.PlaylistManager.broadcast.PLAYLIST_SAVED";
    

    /**
     * Broadcast any errors seen while doing playlist operations. This takes care of setting the proper status along with any
     * file name or playlist Id. 
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status held in the field, so callers must call setStatus before this to report
        // the right error.
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        
        broadcastManager.sendBroadcast(intent);
    }

    private static final String BROADCAST_ERROR = "com.mivorio.dev695461.app856365.Audio427067.PlaylistManager.broadcast.ERROR";

    static Playlist getCurrentPlaylist() { return currentPlaylist; }


    /**
     * Indicates whether the stored status says a playlist is being expanded.
     */
    static boolean isExpanding(ContextWrapper context) { 
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) { 
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    

    static boolean isSavingOrExpanding(ContextWrapper context) { 
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // All broadcasts go through this manager, so it must be set before any intent is handled.
        // The broadcasts stay inside this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // A loader that is saving is left to finish its write. An active expander is always
        // cancelled.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        
        if(expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        
        super.onDestroy();
    }
  
    
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no action and is ignored.
        if(intent == null)
            return;
        
        String action = intent.getAction();
        
        // LOADING playlist
        // -------------------------------------------------------------------------------------------------
        if(ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            
            // Load the content up and parse into a playlist
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Default max age is one day
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if(filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
            else {
                Playlist playlist = loadPlaylist(filename, maxAge);
                
                // If the process was cancelled before finishing then bail
                if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()) ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if(playlist == null)
                {
                    Intent retvalIntent = new Intent();
                    retvalIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    retvalIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is whatever loadPlaylist left, such as STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    retvalIntent.putExtra(EXTRA_STATUS, status.name());
                    
                    // Save the name of the file we were trying to load            
                    retvalIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(retvalIntent);
                }
                else {
                    Intent retvalIntent = new Intent();
                    retvalIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    retvalIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    
                    // Now that the playlist has been loaded, remember it so that everyone can use the same one
                    currentPlaylist = playlist; 
                    
                    // Include the file name and playlist id so receivers know which playlist was loaded
                    retvalIntent.putExtra(EXTRA_FILENAME, filename);
                    retvalIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(retvalIntent);
                }
            }
        }
       
        
        // EXPANDING current playlist
        // -------------------------------------------------------------------------------------------------
         else if(ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist;
            String playlistId = "";
            
            // Grab all the parameters to use for expansion from the intent
            int filesResId= 0;
            int titlesResId= 0;
            int descriptionsResId= 0;
            int trackTypesResId = 0;
            boolean saveAfterExpanding = false;
            String filename = "";
            
            // Read once so the whole expansion works from the same playlist, even if
            // setCurrentPlaylist is called meanwhile.
            Playlist sourcePlaylist = currentPlaylist;
            if(sourcePlaylist != null) 
            {
                playlistId = sourcePlaylist.id;
                // Each resource id must name a string array. An id of 0, the default when an extra
                // is missing, makes getStringArray throw Resources.NotFoundException.
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0); 
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0); 
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0); 
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0); 
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs both a non-empty filename and the flag.
                saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                
                
                // So now let's load up the actual resources to use for expansion
                if(cancelled) {
                    playlist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                }
                else if(sourcePlaylist != null) {
                    Resources resources = getResources();
                    if(resources != null) {
                        
                        expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                        if(expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            
                            // Make sure that the description, author, artist and artwork of the static playlist are carried through to the generated one
                            expander.description = sourcePlaylist.description;
                            expander.author = sourcePlaylist.author;
                            expander.artist = sourcePlaylist.artist;
                            expander.artwork = sourcePlaylist.artwork;
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                        else
                            playlist = null;
                    }
                    else
                        playlist = null;
                }
                else
                    playlist = null;
                
                // If the process was cancelled before finishing then bail
                if(expander != null && expander.isCancelled() ) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if(playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    
                    // Let the audio service know about the expanded playlist
                    AudioService.onPlaylistExpanded(sourcePlaylist);
                    
                    if(playlist != null) {
                        Intent retvalIntent = new Intent();
                        retvalIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        retvalIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        
                        // Now that the playlist has been expanded, remember it so that everyone can use the same one
                        currentPlaylist = playlist; 
                        
                        // Include the playlist id so receivers know which playlist was expanded
                        retvalIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(retvalIntent);
                    }
                    
                    // Saving after the broadcast moves the stored status on from EXPANDED to
                    // SAVING, and then to SAVED or ERROR_SAVING.
                    if(saveAfterExpanding) 
                        savePlaylist(playlist, filename);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else {
                // There is no current playlist to expand, so the error broadcast carries neither a
                // filename nor an id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }
        
        
        // SAVING current playlist
        // -------------------------------------------------------------------------------------------------
        else if(ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves the shared playlist as it is now. A null playlist or filename ends in
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
        }

        
        // CANCEL whatever we're doing
        // -------------------------------------------------------------------------------------------------
        else if(ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued. A cancel therefore
        // takes effect while onHandleIntent is still busy, instead of waiting its turn.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction()) ) {
            cancelled = true;
            if(loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if(expander != null)
                expander.cancel();
            // Stopping runs onDestroy, which repeats the cancellation of an active loader unless
            // the status is SAVING.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
