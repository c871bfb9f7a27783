/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Callers send ACTION_LOAD, ACTION_EXPAND or
 * ACTION_SAVE intents. onHandleIntent dispatches them to loadPlaylist, to the inline expansion
 * code or to savePlaylist, and an expansion can go on to a save. Every step records a
 * PlaylistStatus both in a field and in private shared preferences, so static helpers such as
 * readStatus and isExpanding can query it without a service instance. Loaded or expanded playlists
 * are cached in a static field that expansion and saving read, so a playlist must be cached, by a
 * load or through setCurrentPlaylist, before either can work. ACTION_CANCEL is caught in
 * onStartCommand on the main thread, where it flags the shared loader and expander while a request
 * runs.
 */
package com.mivorio.dev695461.app856365;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio427074_PlaylistManager extends IntentService
{
	// Service actions
	public static final String ACTION_LOAD =
		"com.mivorio.dev695461.app856365.Audio427074.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND =
		"com.mivorio.dev695461.app856365.Audio427074.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE =
		"com.mivorio.dev695461.app856365.Audio427074.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL =
		"com.mivorio.dev695461.app856365.Audio427074.PlaylistManager.action.CANCEL";

	// Broadcast actions
	public static final String BROADCAST_PLAYLIST_LOADED =
		"com.mivorio.dev695461.app856365.Audio427074.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"com.mivorio.dev695461.app856365.Audio427074.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.mivorio.dev695461.app856365.Audio427074.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
		"com.mivorio.dev695461.app856365.Audio427074.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR =
		"com.mivorio.dev695461.app856365.Audio427074.PlaylistManager.broadcast.ERROR";

	// Extra fields:
	// For ACTION_LOAD
	public static final String EXTRA_FILENAME =
		"com.mivorio.dev695461.app856365.PlaylistManager.extra.FILENAME";
	/**
	 * Milliseconds. A value of 0 or less turns off the age check, and when the extra is absent
	 * onHandleIntent uses 86400000, which is 24 hours.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS =
		"com.mivorio.dev695461.app856365.PlaylistManager.extra.MAX_AGE_MILLISECS";
	// For ACTION_EXPAND
	public static final String EXTRA_FILES_RES_ID =
		"com.mivorio.dev695461.app856365.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * Each of the four resource-id extras must name a string array, because the expansion reads
	 * all of them with getStringArray.
	 */
	public static final String EXTRA_TITLES_RES_ID =
		"com.mivorio.dev695461.app856365.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.mivorio.dev695461.app856365.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.mivorio.dev695461.app856365.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Ignored when EXTRA_FILENAME is an empty string, because EXTRA_FILENAME is also the file the
	 * expanded playlist is saved to.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.mivorio.dev695461.app856365.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	// For broadcasts
	public static final String EXTRA_STATUS =
		"com.mivorio.dev695461.app856365.PlaylistManager.extra.STATUS";
	/**
	 * Carries Playlist.id of the loaded, expanded or failed playlist in broadcasts.
	 */
	public static final String EXTRA_PLAYLIST_ID =
		"com.mivorio.dev695461.app856365.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Sends broadcasts only within this app. It is assigned in onCreate, so every broadcast helper
	 * relies on onCreate having run.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread,
	 * hence volatile. Nothing in this class resets it to false.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced by each load and each save, so onStartCommand and onDestroy only reach the most
	 * recent loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so the cached playlist outlives this service instance and is visible to the static
	 * accessors and to every instance in the process.
	 */
	private static Playlist currentPlaylist;
	// The status of the last operation restarts at UNKNOWN when
	// this instance of the playlist manager is started.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio427074_PlaylistManager()
	{
		// Names the IntentService worker thread that runs onHandleIntent.
		super("Audio427074_PlaylistManager");
	}

	// Helper method used to create an intent to load a playlist
	// regardless of its age.
	static Intent createLoadIntent(Context cw, String filename)
	{
		// A max age of 0 makes loadPlaylist skip the staleness check, unlike the 24-hour default
		// used when the extra is missing.
		Intent intent = new Intent(
			ACTION_LOAD, null, cw, Audio427074_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(
			Audio427074_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
			(long) 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when it was opened without being cancelled or failing and is fresh
	 * enough; every other path returns null. On a successful read it sets FRESH and notifies
	 * AudioService, but the caller still chooses the broadcast and caches the result.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Sampled before open, so the age does not include the time open takes.
				long nowMillis = System.currentTimeMillis();
				loader.open(Audio427074_PlaylistManager.this, filename);
				// This branch leaves the status as the caller set it, which is LOADING in
				// onHandleIntent, and returns null.
				if (loader.isCancelled() || loader.hasFailed())
				{
					// The loading was cancelled or failed while it was on-going.
				}
				else
				{
					// Example: timestamp 1000, now 5000 and max age 3000 give an age of 4000,
					// which is stale. A negative age, meaning a timestamp later than now, is also
					// stale. A max age of 0 or less accepts any age.
					long playlistAge = nowMillis - loader.timestamp;
					if ((maxAgeMillis > 0L) &&
						((playlistAge < 0L) ||
						 (playlistAge > maxAgeMillis)))
					{
						// The playlist is too old to use.
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					}
					else
					{
						// The playlist was loaded.
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException fnfe)
			{
				// A missing file is reported as NOT_FOUND rather than as a load error. This catch
				// has to come before the IOException one, because IOException is its superclass.
				setStatus(PlaylistStatus.NOT_FOUND);
				playlist = null;
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				playlist = null;
			}
		}
		return playlist;
	}

	// Always go to the same place in shared preferences for the
	// current status, so it can be easily determined from another
	// activity what is the last status of the playlist manager.
	static PlaylistStatus readStatus(ContextWrapper cw)
	{
		// Returns UNKNOWN when nothing has been stored yet. A stored string that is not a
		// PlaylistStatus name makes valueOf throw IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
			cw.getSharedPreferences(
				"com.mivorio.dev695461.app856365.Audio427074.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
			{
				status = PlaylistStatus.valueOf(
					prefs.getString(
						"STATUS",
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Common prefix of the action and broadcast strings above. The EXTRA_ strings use a different
	 * prefix and do not start with it.
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev695461.app856365.Audio427074.PlaylistManager.";
	}

	/**
	 * Replaces the static cache that ACTION_EXPAND and ACTION_SAVE read. Passing null clears it,
	 * and those actions then fail with an error broadcast.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Writes playlist to filename and reports SAVED with BROADCAST_PLAYLIST_SAVED. A null
	 * playlist, a null or empty filename, or an IOException leads instead to ERROR_SAVING and
	 * BROADCAST_ERROR.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist == null) || (filename == null) ||
			"".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// Kept in the shared field so onStartCommand can mark it cancelled during the save,
			// while onDestroy leaves it alone as long as the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				catch (IOException ioe)
				{
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Must run before any broadcast that reports status, because broadcastError and the not-loaded
	 * broadcast copy this field into EXTRA_STATUS. commit writes synchronously, so readStatus sees
	 * the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs =
			getSharedPreferences(
				"com.mivorio.dev695461.app856365.Audio427074.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null)
			{
				prefsEdit.putString("STATUS", status.name());
				prefsEdit.commit();
			}
		}
	}

	/**
	 * Expects setStatus to have been called first, since EXTRA_STATUS is the current status field.
	 * The filename and playlistId extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(
			EXTRA_STATUS, status.name());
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

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper cw)
	{
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * These queries reread shared preferences, so they return the last committed status even after
	 * the service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.LOADING) ||
			(status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING) ||
			(status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager =
			android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Can be reached while a request is still running, for example after stopSelf in
	 * onStartCommand. It marks a pending or running loader as cancelled, which loadPlaylist and
	 * onHandleIntent test with isCancelled, and cancels the expander the same way.
	 */
	@Override
	public void onDestroy()
	{
		// If the playlist is being saved, do not cancel the loader.
		if (status != PlaylistStatus.SAVING)
		{
			// If loading, cancel the operation.
			if (loader != null)
			{
				if (loader.isPending() || loader.isRunning())
				{
					loader.state =
	    				Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		// If expanding, cancel the operation.
		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
			{
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
	    // Runs on the worker thread one intent at a time, so requests queue behind one another.
	    // Only the cancel flags set in onStartCommand cross between threads.
	    if (intent != null)
	    {
	        final String action = intent.getAction();
	        Playlist playlist = null;
	        if (ACTION_LOAD.equals(action))
			{
				// Load the playlist if it is fresh enough.
    			setStatus(PlaylistStatus.LOADING);
				final String filename =
					intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis =
					intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty filename fails at once with ERROR_LOADING, without creating a
				// loader.
				if ((filename == null) || "".equals(filename))
				{
		    		setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation is tested before the null check, so a cancelled load is reported as
				// CANCELLED_LOADING through BROADCAST_ERROR rather than as a playlist that was not
				// loaded.
				if (cancelled ||
				    ((loader != null) && loader.isCancelled()) ||
				    ((expander != null) && expander.isCancelled()))
	    		{
		    		setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
	    		}
	    		else if (playlist == null)
	    		{
					// Send a message back to the caller that the
					// playlist was not loaded.
	                Intent broadcastIntent = new Intent();
	                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// EXTRA_STATUS is STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist, or
					// still LOADING when the loader reported failure without throwing.
					broadcastIntent.putExtra(
						EXTRA_STATUS, status.name());
			        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	    	        broadcastManager.sendBroadcast(broadcastIntent);
				}
	    		else
	    		{
	                // Broadcast the result so that the caller can react
	                // to loading the playlist.
	                Intent broadcastIntent = null;
	                if (playlist != null)
	                {
	                    broadcastIntent = new Intent();
	                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    // Cache the playlist in memory.
	                    setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(
							EXTRA_PLAYLIST_ID, playlist.id);
	                }
	                if (broadcastIntent != null)
	                {
	                    // Sent after setCurrentPlaylist, so a receiver that calls
	                    // getCurrentPlaylist already gets the new playlist.
	                    broadcastManager.sendBroadcast(broadcastIntent);
	                }
	    		}
	    	}
	        else if (ACTION_EXPAND.equals(action))
			{
	        	// Expand the playlist from the resources.
    			setStatus(PlaylistStatus.EXPANDING);
				// Expanding needs the current, cached playlist.
				Playlist currentPlaylist = Audio427074_PlaylistManager.getCurrentPlaylist();
				// Expansion works only on the cached playlist. With none cached it fails with
				// ERROR_EXPANDING and a broadcast that carries neither a filename nor an id.
				if (currentPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
	        	String currentPlaylistId = currentPlaylist.id;
				// A missing id defaults to 0, which is not a valid resource id, so getStringArray
				// would throw Resources.NotFoundException. All four extras are therefore required.
				final int filesResId =
					intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId =
					intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId =
					intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId =
					intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With a null filename the empty-string test still passes, so the flag alone
				// decides; savePlaylist then rejects the null filename with ERROR_SAVING.
				final boolean saveAfterExpanding =
					(!"".equals(filename)) &&
					intent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expandedPlaylist = null;
				// Catches only a cancel that arrived before this point. A later cancel is seen
				// through expander.isCancelled after the expansion.
				if (cancelled)
	    		{
		    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
	    		}
	    		else if (getResources() == null)
				{
	        		expandedPlaylist = null;
				}
				else
				{
					// Expand the cached playlist using the string array
					// resources.
					expander = new Playlist.PlaylistExpander(
						currentPlaylist.id,
						currentPlaylist.title);
					if (expander != null)
					{
						String[] files =
							getResources().getStringArray(filesResId);
						String[] titles =
							getResources().getStringArray(titlesResId);
						String[] descriptions =
							getResources().getStringArray(descriptionsResId);
						String[] trackTypes =
							getResources().getStringArray(trackTypesResId);
						// Copy values that will be transferred from the
						// old to the new playlist.
						expander.description = currentPlaylist.description;
						expander.author = currentPlaylist.author;
						expander.artist = currentPlaylist.artist;
						expander.artwork = currentPlaylist.artwork;
						// Expand the playlist using the basic file,
						// title, description and track types.
						expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
				// Checked before expandedPlaylist, so a cancelled expansion is reported as
				// CANCELLED_EXPANDING even when expand still built a playlist.
				if ((expander != null) && expander.isCancelled())
				{
					// The user cancelled the operation.
		    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);
				}
	    		else
	    		{
	    			if (expandedPlaylist != null)
	    			{
			    		setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(currentPlaylist);

						// Generate the broadcast message that the new
						// playlist has been made.
		                Intent broadcastIntent = null;
		                if (expandedPlaylist != null)
		                {
		                    broadcastIntent = new Intent();
		                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                    // Cache the playlist in memory.
		                    setCurrentPlaylist(expandedPlaylist);
							// Unlike the loaded broadcast, this one carries only the new playlist
							// id and no filename.
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		                }
		                if (broadcastIntent != null)
		                {
		                    broadcastManager.sendBroadcast(broadcastIntent);
		                }

	            		// Save the expanded playlist if requested.
	            		if (saveAfterExpanding)
	            		{
	            			// Runs after the EXPANDED broadcast, so receivers get that first and
	            			// then SAVED or an error from the save.
	            			savePlaylist(expandedPlaylist, filename);
	            		}
	    			}
	    			else
	    			{
			    		// Reached when resources were unavailable or when expand produced no
			    		// playlist.
			    		setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
	    			}
	    		}
	    	}
	        else if (ACTION_SAVE.equals(action))
			{
	        	// Save the current playlist.
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
    			// Saves the cached playlist. If none is cached, savePlaylist reports ERROR_SAVING.
    			setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), filename);
	    	}
	        else if (ACTION_CANCEL.equals(action))
	        {
	        	// Cancelling is handled in onStartCommand.
	        }
	    }

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
	    // IntentService would only queue this intent behind the running one, so the cancel takes
	    // effect here on the main thread instead.
	    if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
	    {
	    	// Make sure by overriding onStartCommand that cancelling
	    	// is honoured, regardless of whether the intent is
	    	// actually processed by onHandleIntent.
	        cancelled = true;
	        if (loader != null)
	        {
	    		loader.state =
	    			Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        }
	        if (expander != null)
	        {
	    		expander.cancel();
	        }
	        // stopSelf leads to onDestroy, which applies the cancellation again as described
	        // there.
	        stopSelf();
	    }
	    // The cancel intent is still passed on and may reach onHandleIntent, where it does
	    // nothing.
	    return super.onStartCommand(intent, flags, startId);
	}

}
