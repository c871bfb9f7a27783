/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and reports each outcome
 * through local broadcasts. The resulting playlist is kept in a static field that the rest of the
 * app reads. Progress is recorded as a PlaylistStatus both in memory and in private
 * SharedPreferences, so the static helpers can report it without a service instance. LOAD reads a
 * file through PlaylistLoader and rejects stale copies. EXPAND builds a new playlist from
 * string-array resources on top of the current one and may then save it, and SAVE writes the
 * current playlist. CANCEL is handled in onStartCommand on the main thread, so it can flag loader
 * and expander work that onHandleIntent is still running.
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

public class Audio427058_PlaylistManager extends IntentService {

	/**
	 * Volatile because the worker thread writes it through setStatus while onDestroy reads it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Set on the main thread when a CANCEL intent arrives and checked by the worker after loading
	 * and before expanding.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives this service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist; it is replaced after a successful load or expand.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	public static String getPackagePrefix() {
		return "com.mivorio.dev695461.app856365.Audio427058.PlaylistManager.";
	}

	public Audio427058_PlaylistManager() {
		super("Audio427058_PlaylistManager");
	}

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be created here, before any queued intent reaches onHandleIntent, since every
        // result is sent through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// onStartCommand runs on the main thread while onHandleIntent may be busy, so this is the
		// only place a cancel can reach running work; the intent is still passed to super and
		// later reaches the empty CANCEL branch.
		if (intent != null && ("com.mivorio.dev695461.app856365.Audio427058.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (playlistExpander != null)
				playlistExpander.cancel();
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader is left alone so destroying the service does not flag the save
		// as cancelled; the expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev695461.app856365.Audio427058.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String playlistFilename = intent.getStringExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.FILENAME");
				// When the extra is absent, the default is 24 hours (1000 × 60 × 60 × 24 =
				// 86,400,000 ms); createLoadIntent passes 0, which turns the age check off.
				final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
				boolean loaded = false;
				Playlist playlist = null;
				if (playlistFilename != null && !"".equals(playlistFilename)) {
					playlist = loadPlaylist(playlistFilename, maxAgeMillis);
					// Cancellation is checked first, so a cancelled run reports CANCELLED_LOADING
					// with the filename even if a playlist came back.
					if (cancelled || (loader != null && loader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					}
					else if (playlist != null) {
						loaded = true;
					}
					else {
						// A null playlist without cancellation means loadPlaylist set STALE,
						// NOT_FOUND or ERROR_LOADING; that status goes out in a not-loaded
						// broadcast instead of the error broadcast.
						final Intent notFoundIntent = new Intent();
						notFoundIntent.setAction("com.mivorio.dev695461.app856365.Audio427058.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notFoundIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notFoundIntent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.STATUS", status.name());
						notFoundIntent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.FILENAME", playlistFilename);
						broadcastManager.sendBroadcast(notFoundIntent);
						return;
					}
				}
				else {
					if (playlist == null) {
						// A null or empty filename ends as ERROR_LOADING; an empty name is still
						// put in the broadcast, a null one is left out.
						setStatus(PlaylistStatus.ERROR_LOADING);
						broadcastError(playlistFilename, null);
					}
				}
				
				if (loaded && playlist != null) {
					final Intent loadedIntent = new Intent();
					loadedIntent.setAction("com.mivorio.dev695461.app856365.Audio427058.PlaylistManager.broadcast.PLAYLIST_LOADED");
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The static field is set before the broadcast so receivers calling
					// getCurrentPlaylist see the new playlist.
					Audio427058_PlaylistManager.currentPlaylist = playlist;
					loadedIntent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.FILENAME", playlistFilename);
					loadedIntent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(loadedIntent);
				}
			}
			else if ("com.mivorio.dev695461.app856365.Audio427058.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				boolean expanded = false;
				Playlist playlist = null;
				// A local snapshot keeps the expansion based on one playlist even if
				// setCurrentPlaylist is called meanwhile.
				final Playlist currentPlaylist = Audio427058_PlaylistManager.currentPlaylist;
				if (currentPlaylist != null) {
					final String playlistId = currentPlaylist.id;
					final int filesResourceId = intent.getIntExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResourceId = intent.getIntExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResourceId = intent.getIntExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResourceId = intent.getIntExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.FILENAME");
					// An empty filename turns auto-save off; a null one keeps the extra's value,
					// and savePlaylist then reports ERROR_SAVING.
					final boolean autoSave = "".equals(filename) ? false : intent.getBooleanExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					else if (currentPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// Held in the field so onStartCommand and onDestroy can cancel it
							// mid-expansion.
							this.playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if (this.playlistExpander != null) {
								final String filenames[] = resources.getStringArray(filesResourceId);
								final String titles[] = resources.getStringArray(titlesResourceId);
								final String descriptions[] = resources.getStringArray(descriptionsResourceId);
								final String trackTypesStr[] = resources.getStringArray(trackTypesResourceId);
								// The base playlist's metadata is copied onto the expander before
								// expand builds the new track list.
								playlistExpander.artist = currentPlaylist.artist;
								playlistExpander.description = currentPlaylist.description;
								playlistExpander.author = currentPlaylist.author;
								playlistExpander.artwork = currentPlaylist.artwork; 
								playlist = playlistExpander.expand(filenames, titles, descriptions, trackTypesStr).build();
								expanded = true;
							}
						}
					}
					
					// A cancel during expansion wins over any result that was built.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						if (expanded && playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is passed the base playlist, before the static field is
							// replaced with the expanded one.
							AudioService.onPlaylistExpanded(currentPlaylist);
							if (playlist != null) {
								final Intent expandedIntent = new Intent();
								expandedIntent.setAction("com.mivorio.dev695461.app856365.Audio427058.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								Audio427058_PlaylistManager.currentPlaylist = playlist;
								expandedIntent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(expandedIntent);
							}
							// Saving happens after the expanded broadcast and sends its own saved
							// or error broadcast.
							if (autoSave) {
								savePlaylist(playlist, filename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else {
					// Without a current playlist there is nothing to expand, so the error carries
					// neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.mivorio.dev695461.app856365.Audio427058.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.FILENAME");
				// savePlaylist sets SAVING again itself and reports ERROR_SAVING if no playlist
				// has been loaded or expanded yet.
				savePlaylist(Audio427058_PlaylistManager.currentPlaylist, filename);
			}
			else if ("com.mivorio.dev695461.app856365.Audio427058.PlaylistManager.action.CANCEL".equals(action)) {
			}
		}
	}
	
	static Playlist getCurrentPlaylist() {
		return Audio427058_PlaylistManager.currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audio427058_PlaylistManager.currentPlaylist = playlist;
	}
	
	static Intent createLoadIntent(final Context context, final String playlistFilename) {
		final Intent result = new Intent("com.mivorio.dev695461.app856365.Audio427058.PlaylistManager.action.LOAD", null, context, Audio427058_PlaylistManager.class);
		result.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.FILENAME", playlistFilename);
		// A maximum age of 0 makes loadPlaylist accept the file however old its timestamp is.
		result.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
		return result;
	}
	
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist result = null;
		// Replacing the field lets CANCEL and onDestroy reach the loader that is actually running.
		loader = new Playlist.PlaylistLoader();
		try {
			if (loader != null) {
				// The current time is read before open, so the age is measured from the start of
				// the call.
				final long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// With a maximum age of 86,400,000 and a timestamp 25 hours old, age is
					// 90,000,000, which is over the limit, so the result is null and the status is
					// STALE.
					final long age = now - loader.timestamp;
					// a positive maxAgeMillis rejects playlists older than that (or dated in the future)
					if ((maxAgeMillis > 0) && ((age < 0 || age > maxAgeMillis))) {
						result = null;
						setStatus(PlaylistStatus.STALE);
					}
					else {
						result = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before the caller broadcasts
						// that it loaded.
						AudioService.onPlaylistLoaded(result);
					}
				}
			}
		}
		catch (final FileNotFoundException fnfe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (final IOException ioex) {
			ioex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		// Null when the file is stale, missing, unreadable, cancelled or failed to open; the
		// status set here tells these apart.
		return result;
		
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// A loader wrapping the playlist replaces the field; because status is SAVING,
			// onDestroy will not cancel it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent savedIntent = new Intent();
					savedIntent.setAction("com.mivorio.dev695461.app856365.Audio427058.PlaylistManager.broadcast.PLAYLIST_SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(savedIntent);
					// Returning here skips the shared error path below.
					return;
				}
				catch (final IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		// Reached when the playlist is null, the filename is null or empty, or save threw
		// IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
		
	}

	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// Reads the value that setStatus persists, so it works from any context even when the
		// service is not running; it returns UNKNOWN when no status was ever stored.
		SharedPreferences sp = contextWrapper.getSharedPreferences("com.mivorio.dev695461.app856365.Audio427058.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			final String statusName = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusName);
		}
		return result;
	}
	
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences sp = getSharedPreferences("com.mivorio.dev695461.app856365.Audio427058.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			final SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so the stored status is current before the
				// broadcast that follows.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(final String filename, final String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction("com.mivorio.dev695461.app856365.Audio427058.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra comes from the field, so callers call setStatus before this.
		errorIntent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null)
			errorIntent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			errorIntent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(errorIntent);
	}
	
}
