/*
 * An IntentService that loads, expands and saves playlists on its worker thread, records each step
 * as a PlaylistStatus in private shared preferences, and reports results through local broadcasts.
 * A load reads a file, rejects it if too old, publishes it as the static current playlist and
 * notifies AudioService. An expand builds a new playlist from the current one plus four
 * string-array resources, publishes it and can save it. A save writes the current playlist, so
 * expand and save depend on an earlier load. A cancel is handled in onStartCommand rather than in
 * the worker queue, so it can reach the loader or expander of a job already running.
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

public class Audio427080_PlaylistManager extends IntentService {
	// Actions the service handles
	public static final String ACTION_LOAD =
			"com.mivorio.dev695461.app856365.Audio427080.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND =
			"com.mivorio.dev695461.app856365.Audio427080.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE =
			"com.mivorio.dev695461.app856365.Audio427080.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL =
			"com.mivorio.dev695461.app856365.Audio427080.PlaylistManager.action.CANCEL";

	// Broadcast includes results of loading and expanding playlist
	public static final String BROADCAST_PLAYLIST_LOADED =
			"com.mivorio.dev695461.app856365.Audio427080.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.mivorio.dev695461.app856365.Audio427080.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
			"com.mivorio.dev695461.app856365.Audio427080.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR =
			"com.mivorio.dev695461.app856365.Audio427080.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.mivorio.dev695461.app856365.Audio427080.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String EXTRA_STATUS =
			"com.mivorio.dev695461.app856365.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME =
			"com.mivorio.dev695461.app856365.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID =
			"com.mivorio.dev695461.app856365.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID =
			"com.mivorio.dev695461.app856365.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
			"com.mivorio.dev695461.app856365.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev695461.app856365.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.mivorio.dev695461.app856365.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev695461.app856365.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.mivorio.dev695461.app856365.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String PLAYLIST_MANAGER_PREFERENCES =
            "com.mivorio.dev695461.app856365.Audio427080.PlaylistManager";

	/**
	 * Shared by every instance and caller; replaced on each successful load or expand and read by
	 * expand and save, so it outlives a single intent and the service itself.
	 */
	private static Playlist currentPlaylist = null;
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist list) {
		currentPlaylist = list;
	}

	// volatile, so multiple threads can update safely
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * the shown code never clears it, so once set it stays true for this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the most recent loader, either the reading one or the saving one, so that a cancel or
	 * onDestroy on another thread can reach the running operation.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Creates an intent to load a playlist
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 turns off the staleness check in loadPlaylist, so the file is read
		// whatever its timestamp; an intent built without this extra gets the one-day default
		// instead.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio427080_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the prefix shared by the action and broadcast names, up to but not including the
	 * "action." or "broadcast." part.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev695461.app856365.Audio427080.PlaylistManager.";
	}

	/**
	 * Reads the persisted status rather than the instance field, so any component can see the last
	 * state written by setStatus even after the service has stopped; an absent key yields UNKNOWN,
	 * and a stored string that is not an enum name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences =
				context.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				result = PlaylistStatus
						.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * True only for LOADING and EXPANDING; every other state, including SAVING, counts as not
	 * loading.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		boolean result = false;
		PlaylistStatus status = readStatus(contextWrapper);
		switch (status) {
		case LOADING:
		case EXPANDING:
			result =  true;
			break;
		case UNKNOWN:
        case FRESH:
        case STALE:
        case ERROR_EXPANDING:
        case CANCELLED_EXPANDING:
        case ERROR_LOADING:
        case CANCELLED_LOADING:
        case SAVING:
        case NOT_FOUND:
        case ERROR_SAVING:
        case EXPANDED:
        case SAVED:
            break;
        default:
			break;
		}
		return result;
	}


	/**
	 * True only for SAVING and EXPANDING; LOADING and every other state give false.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		boolean result = false;
		PlaylistStatus status = readStatus(contextWrapper);
		switch (status) {
		case SAVING:
		case EXPANDING:
			result =  true;
			break;
		case UNKNOWN:
        case LOADING:
        case FRESH:
        case STALE:
        case ERROR_EXPANDING:
        case CANCELLED_EXPANDING:
        case ERROR_LOADING:
        case CANCELLED_LOADING:
        case NOT_FOUND:
        case ERROR_SAVING:
        case EXPANDED:
        case SAVED:
            break;
        default:
			break;
		}
		return result;
	}

	public Audio427080_PlaylistManager() {
		super("Audio427080_PlaylistManager");
	}
	
	/**
	 * Loads a playlist
	 *
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSeconds) {
		Playlist playlist = null;
		long currentTimeMillis = 0;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before open, so the time spent opening does not count toward
				// the age.
				currentTimeMillis = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = currentTimeMillis - loader.timestamp;
					// Example: with a one-day limit of 86400000 ms and a timestamp 90000000 ms
					// old, age exceeds the limit and the file is STALE; a timestamp in the future
					// gives a negative age and is also STALE; a limit of 0 skips this test.
					if (maxAgeMilliSeconds > 0L && (age < 0L || age > maxAgeMilliSeconds)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Saves a playlist
	 *
	 */
	private void savePlaylist(Playlist playlist, String filename) {
        // SAVING is set before the work starts so that onDestroy leaves this loader alone; null or
        // empty playlist or filename goes straight to ERROR_SAVING with an error broadcast.
        if (playlist != null &&
				filename != null &&
				!"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field with a saving loader, so a later cancel or onDestroy
			// targets the save rather than an earlier load.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					// Broadcasts go to any live activities
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
		else { // parameters bad
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Updates the field and persists the name with commit(), which writes synchronously, so a
	 * readStatus call made right after this returns already sees the new state.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences =
				getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor preferencesEditor = preferences.edit();
			if (preferencesEditor != null) {
				preferencesEditor.putString("STATUS", status.name());
				preferencesEditor.commit();
			}
		}
	}

	/**
	 * The STATUS extra carries the current field, so callers set the failure status before calling
	 * this; filename and id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcasting method uses this manager, and onCreate runs before any intent reaches
		// onHandleIntent.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
        // A running save is not cancelled on destroy so the file is not left half written; a
        // pending or running expander is always cancelled.
        if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) { // expanding
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	/**
	 * @see IntentService
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
    			final String filename = intent.getStringExtra(EXTRA_FILENAME);
    			// One day: 24 × 60 × 60 × 1000 ms, used when the intent carries no max-age extra.
    			long defaultMaxAgeMilliSeconds = 86400000L;
    			long maxAgeMilliSeconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, defaultMaxAgeMilliSeconds);
    			if (filename != null && !"".equals(filename)) {
    				Playlist playlist = loadPlaylist(filename, maxAgeMilliSeconds);
        			// A cancel from onStartCommand wins over the load result: status becomes
        			// CANCELLED_LOADING and an error is broadcast even if a playlist was read.
        			if (!cancelled && (loader == null || !loader.isCancelled()) &&
							(expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								// Broadcasts go to any live activities
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is published before the broadcast so receivers can
								// fetch it with getCurrentPlaylist.
								Audio427080_PlaylistManager.currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								localBroadcastManager.sendBroadcast(broadcastIntent);
							}
						}
    					else {
							// Reached when no playlist came back without a cancel; the STATUS
							// extra (STALE, NOT_FOUND, ERROR_LOADING or LOADING) lets receivers
							// tell the causes apart.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
    				}
        			else { // loading cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
        			}
    			}
    			else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} 
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
	 			Playlist playlist = null;
				String playlistId = null;
				final Playlist sourcePlaylist = Audio427080_PlaylistManager.getCurrentPlaylist();
				if (sourcePlaylist != null) {
					playlistId = sourcePlaylist.id;
	    			// Missing resource extras default to 0, which is not a valid resource id, so
	    			// getStringArray would throw Resources.NotFoundException; callers need to pass
	    			// all four.
	    			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	     			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	     			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	     			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	     			final String filename = intent.getStringExtra(EXTRA_FILENAME);
	     			// An empty filename turns saving off; a null filename passes this test, and
	     			// savePlaylist then reports ERROR_SAVING.
	     			final boolean saveAfterExpanding = !"".equals(filename) &&
	    					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that arrived before expansion starts stops here, before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					}
					else { // normal expansion
		     			if (sourcePlaylist != null) {
		     				final Resources resources = getResources();
		     				if (resources != null) {
								expander = new Playlist.PlaylistExpander(
										sourcePlaylist.id, sourcePlaylist.title);
								if (expander != null) {
		     						final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions =
											resources.getStringArray(descriptionsResId);
		     						final String[] trackTypes =
											resources.getStringArray(trackTypesResId);
		     						expander.description = sourcePlaylist.description;
									expander.author = sourcePlaylist.author;
									expander.artwork = sourcePlaylist.artwork;
									expander.artist = sourcePlaylist.artist;
		     						playlist = expander.expand(files, titles, descriptions, trackTypes).build();
		     					}
		     				}
		     			}
					}
     				// Cancellation is checked before the result, so a cancelled expansion is
     				// reported as CANCELLED_EXPANDING even if a playlist was built.
     				if (expander != null && expander.isCancelled()) {
    					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    					broadcastError( null, playlistId);
     				}
    				else if (playlist != null) {
    					setStatus(PlaylistStatus.EXPANDED);
						// AudioService is handed the source playlist, not the newly built one.
						AudioService.onPlaylistExpanded(sourcePlaylist);
						if (playlist != null) {
							// Broadcasts go to any live activities
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one, so a later SAVE
							// writes the expanded list.
							Audio427080_PlaylistManager.currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
    					if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
    					}
    				}
    				else { // no expanded playlist
    					setStatus(PlaylistStatus.ERROR_EXPANDING);
    					broadcastError(null, playlistId);
    				}
				}
				else { // none loaded
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} 
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Whatever playlist is current is saved; with none loaded, savePlaylist reports
				// ERROR_SAVING.
				final Playlist currentPlaylist = Audio427080_PlaylistManager.getCurrentPlaylist();
     			final String filename = intent.getStringExtra(EXTRA_FILENAME);
     			savePlaylist(currentPlaylist, filename);
			} 
			else if (ACTION_CANCEL.equals(action)) {
				// Not used. Here for informational reasons.
			}
		}
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		final String action = intent.getAction();
    		// onStartCommand runs on the main thread before the intent is queued, so a cancel
    		// takes effect while another job is still running on the worker. The cancel intent is
    		// still passed to super and later reaches onHandleIntent, which ignores it.
    		if (ACTION_CANCEL.equals(action)) {
    			cancelled = true;
    			if (loader != null) {
    				// Cancel loading
        			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			}
    			if (expander != null) {
    				// Cancel expanding
        			expander.cancel();
    			}
    			stopSelf();
    		}
    	}
        return super.onStartCommand(intent, flags, startId);
    }
}
