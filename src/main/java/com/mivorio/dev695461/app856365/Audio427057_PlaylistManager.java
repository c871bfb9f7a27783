/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, handling queued
 * intents one at a time. Each step records a PlaylistStatus both in a field and in
 * SharedPreferences, so the static helpers can report progress without a running instance. Results
 * go out as local broadcasts whose actions start with getActionPrefix(), and a loaded or expanded
 * playlist is stored in the static currentPlaylist before its broadcast. A cancel intent is caught
 * in onStartCommand on the main thread, which flags the running loader or expander that the worker
 * thread checks after each step.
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

public class Audio427057_PlaylistManager extends IntentService {

	/**
	 * Action strings use the same prefix that getActionPrefix() returns, so the preferences file
	 * name and the broadcast actions share one namespace.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev695461.app856365.Audio427057.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev695461.app856365.Audio427057.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev695461.app856365.Audio427057.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev695461.app856365.Audio427057.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME = "com.mivorio.dev695461.app856365.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev695461.app856365.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev695461.app856365.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev695461.app856365.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev695461.app856365.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev695461.app856365.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev695461.app856365.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev695461.app856365.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev695461.app856365.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// The current playlist, shared with the rest of the app.
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	// The status is also saved in SharedPreferences, so it can be read while the service is not running
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcastManager;
	
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Set only by a cancel intent and never cleared, so it stays true for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;
	
	// The IntentService needs a constructor with a name
	public Audio427057_PlaylistManager() {
		super("Audio427057_PlaylistManager");	}

	static Intent createLoadIntent(Context context, String filename) {
		// The explicit component means the intent can only reach this service.
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio427057_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 accepts a saved playlist of any age
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev695461.app856365.Audio427057.PlaylistManager.";
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		// The preferences file is named after the action prefix without its trailing dot, matching
		// the name setStatus writes to.
		SharedPreferences sp = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length()-1), Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			// If the stored text is not a constant name, valueOf throws IllegalArgumentException.
			return PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		else {
			return PlaylistStatus.UNKNOWN;
		}
	}

	/**
	 * The field is set before the write, and broadcastError reads that field, so callers must set
	 * the status before broadcasting an error.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		// Save it in SharedPreferences
		SharedPreferences sp = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length()-1), Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor e = sp.edit();
			if (e != null) {
				e.putString("STATUS", status.name());
				// commit() writes synchronously, so once this returns, readStatus from another
				// component sees the new value.
				e.commit();
			}
		}
		
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	/**
	 * These checks read the saved status rather than the field, so they work from any component
	 * without a reference to the running service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;  
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;  
	}
 
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Let a running save finish, but stop a load
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					// The loader is stopped by setting its state directly, whereas the expander is
					// stopped through cancel().
					loader.state = PlaylistLoader.LoaderState.CANCELLED;	
				}
			}
		}
			
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();	
			}
		}
		
		// Call the super IntentService method
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAgeInMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeInMilliSecs);
					
					// Stop if the request, the loader or the expander was cancelled
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					
					if (playlist == null) {
						// Let listeners know the playlist could not be loaded
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status is whatever loadPlaylist left, such as STALE, NOT_FOUND or
						// ERROR_LOADING, so listeners can tell why nothing loaded.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
						return;
					}
					else { // So, the playlist loaded OK
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so receivers that call getCurrentPlaylist
							// see the new playlist; the status stays FRESH from loadPlaylist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
				else { // So, they didn't supply a filename
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist miniPlaylist = currentPlaylist;
				if (miniPlaylist != null) {
					final String miniPlaylistId = miniPlaylist.id;
					// A missing resource id extra defaults to 0.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off, but a null filename with the flag set
					// still tries to save; savePlaylist then rejects it and reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist playlist = null; // We will assign this below
						
						// If the thread has been cancelled, don't even start
						if (cancelled) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, miniPlaylist.id);
							return;
						}
						else if (miniPlaylist != null) {

							// Get the resources
							final Resources res = getResources();
				
							if (res != null) {
								
								// The expander is stored in the field before expanding so a cancel
								// intent or onDestroy can reach it while expand() runs.
								expander = new PlaylistExpander(miniPlaylist.id, miniPlaylist.title);
								
					      		if (expander != null) {
					      			final String[] files = res.getStringArray(filesResId);
					      			final String[] titles = res.getStringArray(titlesResId);
					      			final String[] descriptions = res.getStringArray(descriptionsResId);
					      			final String[] trackTypes = res.getStringArray(trackTypesResId);
					      			// Carries the description, author, artist and artwork over to the
					      			// expanded playlist.
					      			expander.description = miniPlaylist.description;
					      			expander.author = miniPlaylist.author;
					      			expander.artist = miniPlaylist.artist;
					      			expander.artwork = miniPlaylist.artwork;
					      			// The four arrays are passed to expand() in this order, and
					      			// build() turns its result into the new playlist.
					      			playlist = expander.expand(files, titles, descriptions, trackTypes).build(); // This should be a new playlist
					      		}
							}
						}
						
						// Stop if the expander was cancelled
						if (expander != null && expander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, miniPlaylistId);
							return;
						}
						
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// Notify the audio service
							AudioService.onPlaylistExpanded(miniPlaylist);
							
			      			// Let the interface know about the expanded playlist.
							if (playlist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							if (saveAfterExpanding) {
								// On success the status moves on from EXPANDED to SAVING and then
								// SAVED.
								savePlaylist(playlist, filename);
							}
						}
						else {
							// The playlist could not be expanded
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, miniPlaylistId);
							return;
						}
						return;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current when this intent is handled; if it is null,
				// savePlaylist reports ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
				return;
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {

    	if (intent != null) {
			// This runs on the main thread as soon as the intent arrives, so it can flag work
			// already running on the worker thread instead of waiting behind it in the queue.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf() ends the service, which leads to onDestroy.
				stopSelf();
			}
    	}
    	
        // The cancel intent is still queued by the superclass, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
	
	private Playlist loadPlaylist(String filename, long maxAgeInMilliSecs) {

		// Delegate the actual loading to the PlaylistLoader
		loader = new PlaylistLoader();
		
		if (loader == null) {
			return null;
		}
		
		Playlist playlist = null;
		
		try {
			// Taking the time before open() means the age is measured from when the request
			// started, not from after the file was read.
			final long now = System.currentTimeMillis(); // Find this out BEFORE loading it
			loader.open(this, filename);
	
			if (loader.isCancelled() || loader.hasFailed()) {
		    	// Returning here leaves the status unchanged at LOADING; the caller sees the
		    	// cancelled loader and reports CANCELLED_LOADING.
		    	return null;
			}
			
			// A max age of 0 or less accepts any age; otherwise a playlist that is too old
			// or dated in the future is treated as stale.
			final long age = now - loader.timestamp;
			// With a max age of 86400000, a playlist saved 90000000 ms ago is stale. A timestamp in
			// the future gives a negative age and is also stale.
			if (maxAgeInMilliSecs > 0l && (age < 0l || age > maxAgeInMilliSecs)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			
			// Load it
			playlist = loader.read(this);
			
			setStatus(PlaylistStatus.FRESH);
			
		   	// Notify the audio service
			AudioService.onPlaylistLoaded(playlist);

		} catch (final FileNotFoundException e) {
			// The saved playlist has disappeared
			setStatus(PlaylistStatus.NOT_FOUND);

		} catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);

		}
		
		// This is null after any failure and non-null only after a successful read.
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field with one that wraps the playlist lets onDestroy and
			// cancel intents target the save; onDestroy leaves it running while the status is
			// SAVING.
			loader = new PlaylistLoader(playlist);
				if (loader == null) {
					return;
				}
				try {
					loader.save(this, filename);
					
					// Notify others
					setStatus(PlaylistStatus.SAVED);
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					// Returning here skips the error report below, which every other path, whether
					// invalid arguments or an IOException, falls through to.
					return;
				} catch (final IOException e) {
					e.printStackTrace();
				}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	
	/**
	 * The broadcast carries the current status field, with the filename and playlist id added only
	 * when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
}
