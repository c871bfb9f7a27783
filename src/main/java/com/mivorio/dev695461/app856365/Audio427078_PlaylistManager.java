/*
 * Background service that loads, expands and saves one shared playlist, handling one request
 * intent at a time on a worker thread and reporting each outcome through in-app local broadcasts.
 * Each step records a PlaylistStatus in a field and in private shared preferences, so other
 * components can poll it through getStatus and the is-helpers without binding to the service. A
 * successful load or expand stores its result in the static currentPlaylist, which later expand
 * and save requests read. A load must therefore succeed before an expand or save does anything
 * useful. Cancel requests skip the queue in onStartCommand and flag the running loader or
 * expander.
 */
package com.mivorio.dev695461.app856365;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev695461.app856365.Playlist.PlaylistExpander;
import com.mivorio.dev695461.app856365.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio427078_PlaylistManager extends IntentService {
	private static final String MANAGER_TAG = "com.mivorio.dev695461.app856365.Audio427078.PlaylistManager";
	/**
	 * Prefix shared by every action and broadcast name below, so receivers can build the same
	 * strings.
	 */
	public static String getActionPrefix() {return MANAGER_TAG + '.';}

	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	public static final String EXTRA_FILENAME = "com.mivorio.dev695461.app856365.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.mivorio.dev695461.app856365.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev695461.app856365.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev695461.app856365.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev695461.app856365.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev695461.app856365.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev695461.app856365.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev695461.app856365.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev695461.app856365.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	private static final String PREFS_STATUS = "STATUS";

	/**
	 * Written on the main thread by onStartCommand and onDestroy and read on the worker thread in
	 * onHandleIntent, hence volatile.
	 */
	private volatile boolean cancelled = false;
	private volatile PlaylistLoader playlistLoader = null;
	private volatile PlaylistExpander playlistExpander = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;

	/**
	 * Static, so the last loaded or expanded playlist outlives each service instance; replaced
	 * only by a successful load or expand, or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	
	static Intent createLoadIntent(Context context, String filename) {
	  // create the intent using the action and data
	  Intent intent = new Intent(ACTION_LOAD, null, context, Audio427078_PlaylistManager.class);
	  // put the filename and maximum age in extras
	  intent.putExtra(EXTRA_FILENAME, filename);
	  // A max age of 0 turns off the staleness check in loadPlaylist, which only runs for positive
	  // values; without this extra, onHandleIntent would default to one day.
	  intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	  return intent;
	}

	/**
	 * Returns the read playlist only when the file is found and is neither cancelled, failed nor
	 * stale, and null otherwise, recording the matching status. If the loader is cancelled or
	 * fails without throwing, no status is set here, so the caller's LOADING stays.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// Kept in the field so onStartCommand can mark it cancelled while open or read runs.
		playlistLoader = new PlaylistLoader();
		PlaylistStatus newStatus = null;
		if (playlistLoader != null) {
			try {
				long start = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long ageMillis = start - playlistLoader.timestamp;
					// A future timestamp gives a negative age and also counts as stale; with
					// maxAgeMillis 86400000 and a file stamped 90000000 ms before start, the age
					// exceeds the limit and STALE is set without reading.
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						newStatus = PlaylistStatus.STALE;
					}
					else {
						playlist = playlistLoader.read(this);
						newStatus = PlaylistStatus.FRESH;
						AudioService.onPlaylistLoaded(playlist);
					}
				} // else do nothing
			} catch (FileNotFoundException e) {
				// This catch must precede the IOException one, since FileNotFoundException is a
				// subclass of it.
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			if (newStatus != null) {
				setStatus(newStatus);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the status last persisted by setStatus, so it works from any component even when no
	 * service instance exists; UNKNOWN if nothing was stored. valueOf would throw on text that is
	 * not a constant name, but setStatus writes only name() values.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
	  PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(MANAGER_TAG, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio427078_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper context) {
	  PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
	  PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	  // Every broadcast relies on this; IntentService calls onCreate before any onHandleIntent.
	  broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override 
	public void onDestroy() {
		// savePlaylist reuses this field for its writing loader, so it is left alone while saving;
		// otherwise a pending or running load is marked cancelled.
		if (status != PlaylistStatus.SAVING
		&& playlistLoader != null) {
			if (playlistLoader.isPending() || playlistLoader.isRunning()) {
				playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
	    super.onDestroy();
	}

	public Audio427078_PlaylistManager() {
		super("Audio427078_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				final Playlist playlist;
				// A null or empty filename fails at once with ERROR_LOADING and an error
				// broadcast.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Checked after loadPlaylist returns, so a cancel during loading wins even if
					// a playlist was read, and currentPlaylist is left unchanged.
					if (cancelled
					|| (playlistLoader != null && playlistLoader.isCancelled())
					|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
			        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast goes out, so receivers calling
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
			        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			    		broadcaster.sendBroadcast(broadcastIntent);
						}
					} else { // not loaded
						Intent broadcastIntent = new Intent();
		        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        // Here status is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the
		        // loader failed without throwing.
		        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		  			broadcaster.sendBroadcast(broadcastIntent);
					}
	    	}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Works from the playlist stored by the last load or expand; with none, it ends
				// with ERROR_EXPANDING.
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = sourcePlaylist.id;
	      // Each id defaults to 0, which names no resource, so callers must pass all four array
	      // ids for getStringArray to succeed.
	      final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	      final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	      final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	      final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	      final String filename = intent.getStringExtra(EXTRA_FILENAME);
	      final boolean doSave = !"".equals(filename)
	        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist playlist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				}
				else {
					final Resources resources = getResources();
					if (resources != null) {
						// Kept in the field so a cancel can reach it mid-expansion; it takes the
						// source's metadata, then builds the new playlist from the four parallel
						// arrays.
						playlistExpander = new PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
						if (playlistExpander != null) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypesAsStrings = resources.getStringArray(trackTypesResId);
							playlistExpander.description = sourcePlaylist.description;
							playlistExpander.artist = sourcePlaylist.artist;
							playlistExpander.artwork = sourcePlaylist.artwork;
							playlistExpander.author = sourcePlaylist.author;
							playlist = playlistExpander.expand(files, titles, descriptions, trackTypesAsStrings).build();
						}
					}
				}
				// A cancel during expansion takes priority over a built playlist, which is then
				// dropped.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the source playlist, while currentPlaylist becomes the
					// expanded one below.
					AudioService.onPlaylistExpanded(sourcePlaylist);
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
		        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
		        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		    		broadcaster.sendBroadcast(broadcastIntent);
					}
					// Runs after the EXPANDED broadcast, so receivers hear of the expansion before
					// SAVED or an error.
					if (doSave) {
						savePlaylist(playlist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
	      final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no current playlist, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
			    stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException all fall through to
	 * ERROR_SAVING and an error broadcast; the early return skips that path on success.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
	        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
	        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	  			broadcaster.sendBroadcast(broadcastIntent);
	  			return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
			this.status = status;
			final SharedPreferences prefs = getSharedPreferences(MANAGER_TAG, Context.MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putString(PREFS_STATUS, status.name());
					// commit writes synchronously, so getStatus sees the new value as soon as this
					// returns.
					editor.commit();
				}
			}
	}

	/**
	 * Sends the current status, so callers set the error status first; filename and playlist id
	 * are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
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
		broadcaster.sendBroadcast(broadcastIntent);
	}
}
