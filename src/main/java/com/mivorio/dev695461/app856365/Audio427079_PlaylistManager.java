/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, chosen by the
 * intent's action, and reports each outcome through local broadcasts. Each step's progress is
 * written as a status name to private shared preferences, so the static is-helpers can answer from
 * any component. A loaded or expanded playlist is kept in a static field that outlives the service
 * instance, which is how a later EXPAND or SAVE finds the playlist an earlier LOAD produced.
 * CANCEL is acted on in onStartCommand on the main thread, setting volatile flags and loader and
 * expander states that the worker checks after each step.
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

public class Audio427079_PlaylistManager extends IntentService {
	/**
	 * Shared by the action names and the broadcast names, and returned by getActionPrefix; the
	 * extra keys below use their own prefix and do not follow it.
	 */
	private static final String ACTION_BASE = "com.mivorio.dev695461.app856365.Audio427079.PlaylistManager.";

	private static final String PREFS_BASE =  "com.mivorio.dev695461.app856365.Audio427079.";
	private static final String PREFS_TAG = PREFS_BASE + "PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";
	
	public static final String PLAYLIST_MANAGER_ACTION_LOAD = ACTION_BASE + "action.LOAD";
	public static final String PLAYLIST_MANAGER_ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	public static final String PLAYLIST_MANAGER_ACTION_SAVE = ACTION_BASE + "action.SAVE";
	public static final String PLAYLIST_MANAGER_ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
	
	public static final String PLAYLIST_MANAGER_EXTRA_STATUS = "com.mivorio.dev695461.app856365.PlaylistManager.extra.STATUS";
	public static final String PLAYLIST_MANAGER_EXTRA_FILENAME = "com.mivorio.dev695461.app856365.PlaylistManager.extra.FILENAME";
	public static final String PLAYLIST_MANAGER_EXTRA_FILES_RES_ID = "com.mivorio.dev695461.app856365.PlaylistManager.extra.FILES_RES_ID";
	public static final String PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID = "com.mivorio.dev695461.app856365.PlaylistManager.extra.TITLES_RES_ID";
	public static final String PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev695461.app856365.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev695461.app856365.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev695461.app856365.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev695461.app856365.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID = "com.mivorio.dev695461.app856365.PlaylistManager.extra.PLAYLIST_ID";
	
	public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED = ACTION_BASE + "broadcast.PLAYLIST_SAVED";
	public static final String PLAYLIST_MANAGER_BROADCAST_ERROR = ACTION_BASE + "broadcast.ERROR";
	
	/**
	 * In-memory copy of the last setStatus value; volatile because onDestroy reads it on the main
	 * thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the most recent loader, and below the most recent expander, created on the worker
	 * thread, so main-thread cancellation can reach the job in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once set by CANCEL, it stays true for the rest of this service instance, so any later LOAD
	 * or EXPAND handled by the same instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so it survives the service stopping after its queue drains; EXPAND and SAVE read it,
	 * and LOAD and EXPAND replace it.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored name that matches no
	 * PlaylistStatus constant makes valueOf throw.
	 */
	static PlaylistStatus getStatus(ContextWrapper c) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = c.getSharedPreferences(PREFS_TAG, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFS_KEY_STATUS)) {
				String status = prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(status);
			}
		}
		return result;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist; a LOAD intent built without this
	 * extra gets the one-day default in onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context c, String filename) {
		Intent intent = new Intent(PLAYLIST_MANAGER_ACTION_LOAD, null, c, Audio427079_PlaylistManager.class);
		
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}
	
	/**
	 * These helpers read the persisted status, so they report the last written state even after
	 * the service has been destroyed.
	 */
	static boolean isExpanding(ContextWrapper c) {
		return getStatus(c) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException from save each leave isSaved
	 * false and end in ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean isSaved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			// SAVING must be set before the loader field is replaced, because onDestroy leaves the
			// loader running while the status is SAVING.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					isSaved = true;
					setStatus(PlaylistStatus.SAVED);

					Intent intent = new Intent();
					intent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
				}
				catch (IOException ioe) {
					// The exception is only printed; isSaved stays false, so the check below
					// reports the failure.
					ioe.printStackTrace();
				}
			}
		}
		if (!isSaved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Returns null when the data is stale, the file is missing, reading fails, or the loader ends
	 * cancelled or failed. In the last case no status is set here, so it stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		// Set only by the catch blocks, so the exception statuses are applied once, after the try.
		PlaylistStatus finalStatus = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before open, so the age is measured from the start of this load.
				long loadBegan = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// For example, loadBegan 10000 and a timestamp of 4000 give an age of 6000, which is
					// accepted only if maxAgeMillis is at least 6000. A negative age counts as
					// stale unless there is no limit.
					long dataAge = loadBegan - loader.timestamp;
					if (maxAgeMillis <= 0 || (dataAge >= 0 && dataAge <= maxAgeMillis)) {
						result = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the LOADED broadcast.
						AudioService.onPlaylistLoaded(result);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException fnfe) {
				finalStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				finalStatus = PlaylistStatus.ERROR_LOADING;
			}
			
			if (finalStatus != null) {
				setStatus(finalStatus);
			}
		}
		
		return result;
	}
	
	/**
	 * commit writes synchronously, so once this returns, getStatus called from another thread sees
	 * the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_TAG, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString(PREFS_KEY_STATUS, status.name());
				e.commit();
			}
		}
	}
	
	/**
	 * The current status name goes into the broadcast, so callers set the failure status before
	 * calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_MANAGER_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; otherwise a pending or running loader is cancelled
		// by setting its state directly, while the expander is cancelled through cancel().
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	public static String getActionPrefix() {
		return ACTION_BASE;
	}

	public Audio427079_PlaylistManager() {
		super("Audio427079_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (PLAYLIST_MANAGER_ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
				// Without the extra the limit is 86400000 ms, one day.
				long maxAgeMillis = intent.getLongExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, 86400000L);

				Playlist rawPlaylist = null;
				if (filename != null && !"".equals(filename)) {
					rawPlaylist = loadPlaylist(filename, maxAgeMillis);
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// Cancellation is checked before the result, so a cancelled run reports
				// CANCELLED_LOADING even if a playlist was read; an expander left cancelled by an
				// earlier EXPAND in this instance counts too.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (rawPlaylist != null) {
					Playlist builtPlaylist = rawPlaylist;
					if (builtPlaylist != null) {
						Intent localIntent = new Intent();
						localIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast so receivers can call getCurrentPlaylist
						// straight away.
						currentPlaylist = builtPlaylist;
						localIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
						localIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, builtPlaylist.id);
						broadcastManager.sendBroadcast(localIntent);
					}
				}
				else {
					// The status extra gives the reason: for example STALE or NOT_FOUND, or still
					// LOADING when the loader ended cancelled or failed.
					Intent localIntent = new Intent();
					localIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
					localIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(localIntent);
				}
			}
			else if (PLAYLIST_MANAGER_ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				// EXPAND works only on a playlist left by an earlier LOAD or by
				// setCurrentPlaylist.
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;
				// All four IDs must name existing string arrays; the default 0 names none, and
				// getStringArray throws for an ID it cannot find.
				int fileUrlsArrayId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, 0);
				int titlesArrayId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, 0);
				int descriptionsArrayId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesArrayId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
				// A null filename passes the empty-string test: with the flag true it gives
				// saveAfterExpand true, and savePlaylist then rejects the null and reports
				// ERROR_SAVING.
				boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING, false);
				
				Playlist expansion = null;

				// Checked before any resources are read, so a cancel that arrived earlier skips
				// the expansion entirely.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null) {
					Resources r = getResources();
					if (r != null) {
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expander != null) {
							String[] fileUrls = r.getStringArray(fileUrlsArrayId);
							String[] titles = r.getStringArray(titlesArrayId);
							String[] descriptions = r.getStringArray(descriptionsArrayId);
							String[] trackTypes = r.getStringArray(trackTypesArrayId);
							// The expander inherits the playlist's description, author, artist
							// and artwork.
							expander.description = playlist.description;
							expander.author = playlist.author;
							expander.artist = playlist.artist;
							expander.artwork = playlist.artwork;
							// The four arrays are passed in this order; the expander receives them
							// as parallel inputs.
							expansion = expander.expand(fileUrls, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// A cancel from the main thread during expand takes precedence over any result
				// that was built.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (expansion != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the playlist as it was before expansion; the expanded
					// one becomes current just below.
					AudioService.onPlaylistExpanded(playlist);
	
					if (expansion != null) {
						Intent localIntent = new Intent();
						localIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expansion;
						localIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, expansion.id);
						broadcastManager.sendBroadcast(localIntent);
					}
					
					// Runs after the EXPANDED broadcast, so the status moves on from EXPANDED to
					// SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfterExpand) {
						savePlaylist(expansion, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (PLAYLIST_MANAGER_ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
				
				// With no current playlist, this ends in ERROR_SAVING with an error broadcast
				// carrying the filename.
				savePlaylist(playlist, filename);
			}
			else if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

}
