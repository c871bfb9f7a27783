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
 * IntentService that runs LOAD, EXPAND and SAVE one at a time on its worker thread. CANCEL is
 * acted on in onStartCommand() on the main thread, so it takes effect while a queued job is still
 * running.
 */
public class Audio427066_PlaylistManager extends IntentService {
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand() and
	 * onDestroy() read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Static, so it outlives each service instance for as long as the process lives. EXPAND and
	 * SAVE read it, and LOAD and EXPAND replace it.
	 */
	private static Playlist currentPlaylist;

	public Audio427066_PlaylistManager() {
		super(Audio427066_PlaylistManager.class.getSimpleName());
	}

	/**
	 * All action strings here begin with this prefix. Extra keys use a different prefix without
	 * "Audio427066", so senders must use those exact strings.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev695461.app856365.Audio427066.PlaylistManager.";
	}

	/**
	 * Returns null when the read is cancelled, fails, is stale or the file is missing. A cancel or
	 * loader error leaves the status unchanged, and the caller checks for cancellation afterwards.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist pl = null;

		loader = new Playlist.PlaylistLoader();
		if (null == loader) {
			return pl;
		}
		try {
			// The time is taken before reading, so the age is measured from the start of the read.
			long fileUpdated = System.currentTimeMillis();
			loader.open(this, filename);
			if (loader.isCancelled() || loader.hasFailed()) {
				return pl;
			}

			// Example: with maxAge 86400000 (24 h), a file modified 25 h ago is STALE. A timestamp
			// in the future (negative age) also counts as stale, and a maxAge of 0 or less skips
			// the check.
			long fileAge = fileUpdated - loader.timestamp;
			if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}

			pl = loader.read(this);

			setStatus(PlaylistStatus.FRESH);

			// AudioService is told about the playlist before the PLAYLIST_LOADED broadcast goes
			// out.
			AudioService.onPlaylistLoaded(pl);
		}
		catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return pl;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// If the service has been asked to stop while the loader is still
		// busy (and we're not saving), set the loader's state to cancelled.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		// If the service has been asked to stop while a playlist is still
		// being expanded, cancel the expander.
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		Playlist pl;
		Intent broadcastIntent;
		final String action = intent.getAction();
		if ("com.mivorio.dev695461.app856365.Audio427066.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.FILENAME");
			// The maximum age defaults to one day when the extra is absent. createLoadIntent()
			// always sends 0 instead.
			final long maxAge = intent.getLongExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

			// If a playlist filename was not specified in the intent then we
			// haven't got anything else to do.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			// Get this party started!
			pl = loadPlaylist(filename, maxAge);

			// If loading or expanding was cancelled, report it and exit now.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				// Cancellation wins even if a playlist was loaded. In that case it is neither
				// stored nor announced.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (pl != null) {
				// Send a local broadcast to notify registered receivers that
				// the playlist has been loaded.
				if (pl != null) {
					broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev695461.app856365.Audio427066.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// Add the playlist information to this instance
					Audio427066_PlaylistManager.currentPlaylist = pl;

					// Add the filename to the broadcast intent, so it can be used
					// in the receiver.
					broadcastIntent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.FILENAME", filename);

					// Add extra playlist information to the broadcast intent to be used
					// to advise the receiver of the playlist ID that has been loaded.
					broadcastIntent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.PLAYLIST_ID", pl.id);

					// Broadcast to all receivers interested that the playlist has been loaded.
					localBroadcastManager.sendBroadcast(broadcastIntent);
				}

				return;
			}

			// The playlist couldn't be loaded so broadcast this information.
			broadcastIntent = new Intent();
			broadcastIntent.setAction("com.mivorio.dev695461.app856365.Audio427066.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

			// Add the status to the broadcast intent, so it can be used
			// in the receiver.
			broadcastIntent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.STATUS", status.name());

			// Add the filename to the broadcast intent, so it can be used
			// in the receiver.
			broadcastIntent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.FILENAME", filename);

			// Broadcast to all receivers interested that the playlist has not been loaded.
			localBroadcastManager.sendBroadcast(broadcastIntent);
		} else if ("com.mivorio.dev695461.app856365.Audio427066.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			pl = null;

			// Read once into a local, so a concurrent setCurrentPlaylist() can't change the source
			// partway through expansion.
			final Playlist source = currentPlaylist;
			if (source == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			final String playlistId = source.id;

			// Extract the integer resource ID for the following in the bundle.
			// Default to 0 (zero) for each in case we're not given one.
			final int filesResId = intent.getIntExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.FILES_RES_ID", 0);
			final int titlesResId = intent.getIntExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descResId = intent.getIntExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int typesResId = intent.getIntExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

			// The filename to save the expanded playlist to
			final String saveToFile = intent.getStringExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.FILENAME");

			// Should we save the expanded playlist back to disk
			final boolean saveAfterExpanding = !"".equals(saveToFile) && intent.getBooleanExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

			if (cancelled) {
				// The service was cancelled, so report it; nothing gets expanded.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, source.id);
				return;
			} else if (source != null) {
				// Get the application's resources
				Resources res = getResources();
				if (res != null) {
					// Initialise the expander with the current playlist's ID and title
					expander = new Playlist.PlaylistExpander(source.id, source.title);
					if (expander != null) {
						// The string arrays are looked up from the resource IDs
						// extracted above.
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descResId);
						String[] types = res.getStringArray(typesResId);

						// Expand the playlist into a new playlist containing the
						// items from the given string arrays.
						expander.description = source.description;
						expander.author = source.author;
						expander.artwork = source.artwork;
						expander.artist = source.artist;
						pl = expander.expand(
								files,
								titles,
								descriptions,
								types)
								.build();
					}
				}
			}

			// This is checked before the result, so a cancelled expansion is never stored or
			// announced.
			if (expander != null && expander.isCancelled()) {
				// The expansion was cancelled, so report it and exit now.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (pl != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is given the playlist as it was before expansion.
				AudioService.onPlaylistExpanded(source);
				if (pl != null) {
					broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev695461.app856365.Audio427066.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// Add the playlist information to this instance
					Audio427066_PlaylistManager.currentPlaylist = pl;

					// Add the playlist ID to the broadcast intent, so it can be used
					// in the receiver.
					broadcastIntent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.PLAYLIST_ID", pl.id);

					// Broadcast to all receivers interested that the playlist has been expanded.
					localBroadcastManager.sendBroadcast(broadcastIntent);
				}
				// Saving happens after the EXPANDED broadcast and replaces the EXPANDED status
				// with SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(pl, saveToFile);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if ("com.mivorio.dev695461.app856365.Audio427066.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// With no current playlist or no filename, this ends in ERROR_SAVING and an ERROR
			// broadcast.
			savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.FILENAME"));
		} else if ("com.mivorio.dev695461.app856365.Audio427066.PlaylistManager.action.CANCEL".equals(action)) {
			// Cancelling is handled in onStartCommand().
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as soon as the intent arrives, before anything queued. The
		// flags set here are what stop a job already in progress.
		if (intent != null && "com.mivorio.dev695461.app856365.Audio427066.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}

		// The CANCEL intent is still queued by super. onHandleIntent() ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns an <code>Intent</code> to load a playlist from a local file
	 * specified by <code>filename</code>. The intent has the load action set
	 * and a maximum age of 0.
	 * 
	 * @param filename
	 *          Name of the file to load
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A maximum age of 0 makes loadPlaylist() accept the file whatever its age.
		Intent intent = new Intent("com.mivorio.dev695461.app856365.Audio427066.PlaylistManager.action.LOAD", null, context, Audio427066_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}

	private void savePlaylist(Playlist pl, String filename) {
		if (pl != null && filename != null && !"".equals(filename)) {
			// Instantiate a new PlaylistLoader and attempt to save the
			// given playlist.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(pl);
			if (null == loader) {
				return;
			}

			try {
				loader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				// Notify interested listeners that the playlist has been saved by
				// broadcasting a local Intent.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.mivorio.dev695461.app856365.Audio427066.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

				// Add the filename to the broadcast intent, so it can be used
				// in the receiver.
				broadcastIntent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.FILENAME", filename);

				localBroadcastManager.sendBroadcast(broadcastIntent);

				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit() writes synchronously, so readStatus() sees the new value as soon as this
		// returns. The file name and "STATUS" key must match readStatus().
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev695461.app856365.Audio427066.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("STATUS", status.name());
				ed.commit();
			}
		}
	}

	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		// Returns UNKNOWN when no status has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = wrapper.getSharedPreferences("com.mivorio.dev695461.app856365.Audio427066.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	private void broadcastError(String filename, String playlistId) {
		// There was some sort of error so return the status code and
		// filename that was loaded.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev695461.app856365.Audio427066.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// Broadcast the status of the request
		broadcastIntent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.STATUS", status.name());

		// Broadcast the filename that was loaded or attempted to be saved.
		if (filename != null) {
			broadcastIntent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.FILENAME", filename);
		}

		// Broadcast the playlist ID that was being expanded.
		if (playlistId != null) {
			broadcastIntent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		// EXPANDING counts as loading here.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		// EXPANDING counts as saving here.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}
}
