/*
 * Runs playlist work on the IntentService worker thread: load intents read a stored playlist and
 * check its age, expand intents build a new playlist from four string-array resources, and save
 * intents write a playlist to a file. Each step records its progress as a PlaylistStatus in a
 * field and in a private preference, so other components can poll it through getStatus, and it
 * reports the outcome by local broadcast. The resulting playlist is kept in a static field shared
 * with other classes, and expand and save both read it, so they report an error when nothing has
 * been loaded or set. Cancel intents are caught in onStartCommand before they are queued, so they
 * can reach work that is already running.
 */
package com.mivorio.dev695461.app856365;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

// Handles playlist loading, expansion and saving.
public class Audio427076_PlaylistManager extends IntentService {
	public Audio427076_PlaylistManager() {
		super("Audio427076_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		return "com.mivorio.dev695461.app856365.Audio427076.PlaylistManager.";
	}
	
	private static final String mActionPrefix = getActionPrefix();
	static final String ACTION_LOAD = mActionPrefix + "action.LOAD";
	static final String ACTION_EXPAND = mActionPrefix + "action.EXPAND";
	static final String ACTION_SAVE = mActionPrefix + "action.SAVE";
	static final String ACTION_CANCEL = mActionPrefix + "action.CANCEL";
	
	static final String BROADCAST_ACTION_PLAYLIST_LOADED = mActionPrefix + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = mActionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = mActionPrefix + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_ACTION_PLAYLIST_SAVED = mActionPrefix + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ACTION_ERROR = mActionPrefix + "broadcast.ERROR";
	
	private static final String EXTRA_PREFIX = "com.mivorio.dev695461.app856365.PlaylistManager.extra.";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	private static final String mTagPrefix = "com.mivorio.dev695461.app856365.Audio427076.PlaylistManager"; // note: not including the . at the end
	private static final String TAG = mTagPrefix;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and the main thread uses these fields to cancel work in progress.
	 */
	private volatile Playlist.PlaylistLoader mLoader;
	private volatile Playlist.PlaylistExpander mExpander;
	/**
	 * Mirrors the last setStatus value; onDestroy and every broadcast read this field rather than
	 * the preference.
	 */
	private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
	private volatile boolean mCancelled;
	
	/**
	 * Static, so it outlives each service instance and is read and replaced by other classes
	 * through the accessors below.
	 */
	private static Playlist mCurrentPlaylist;
	
	private android.support.v4.content.LocalBroadcastManager mLocalBroadcastManager;
	
	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so any stored playlist is accepted;
	 * intents built without this extra fall back to one day in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio427076_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	static Playlist getCurrentPlaylist() {
		return mCurrentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		mCurrentPlaylist = currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return Audio427076_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio427076_PlaylistManager.getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio427076_PlaylistManager.getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	// the current state is kept in a preference, so it can be read from outside the service
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Stays UNKNOWN until setStatus has stored a value; valueOf needs the stored text to match
		// a constant name exactly.
		PlaylistStatus statusValue = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(TAG, MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			statusValue = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return statusValue;
	}
	
	private void setStatus(PlaylistStatus status) {
		mStatus = status;
		SharedPreferences sp = getSharedPreferences(TAG, MODE_PRIVATE);
		if (sp != null) {
	    	SharedPreferences.Editor spe = sp.edit();
	    	if (spe != null) {
	    		spe.putString("STATUS", status.name());
	    		// commit writes synchronously, so a getStatus call made right after this returns
	    		// already sees the new value.
	    		spe.commit();
	    	}
	    }
	}
	
	// --- service start/stop
	
	@Override
    public void onCreate() {
		super.onCreate();
		mLocalBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService handles queued intents one at a time on its worker, so a cancel handled
		// there would only run after the current job ended; checking here on the main thread lets
		// it mark the running loader or expander.
		boolean cancel = (intent != null && ACTION_CANCEL.equals(intent.getAction()));
		if (cancel) {
			mCancelled = true;
			if (mLoader != null) {
				mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (mExpander != null) {
				mExpander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still handed on and queued, and onHandleIntent ignores it when it
		// arrives.
		return super.onStartCommand(intent, flags, startId);
	}
 
	@Override
    public void onDestroy() {
		// While saving, the loader is the one writing the file, so it is not marked cancelled;
		// only a pending or running load is.
		if (mStatus != PlaylistStatus.SAVING && mLoader != null) {
			if (mLoader.isPending() || mLoader.isRunning()) {
				mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (mExpander != null) {
			if (mExpander.isPending() || mExpander.isRunning()) {
				mExpander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Status is set before any work so that pollers see LOADING for the whole read.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // one day
				handleActionLoad(filename, maxAgeMillis);
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs the flag set and a non-empty name; a null name still passes here
				// and is rejected later by savePlaylist with ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				handleActionExpand(filesResId, titlesResId, descriptionsResId, trackTypesResId, filename, saveAfterExpanding);
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whichever playlist is current when this intent is handled, not when it was
				// sent.
				Playlist playlist = mCurrentPlaylist;
				handleActionSave(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	private void handleActionLoad(String filename, long maxAgeMillis) {
		// A missing or empty name ends with ERROR_LOADING and an error broadcast, without creating
		// a loader.
		if (filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_LOADING);
			broadcastError(filename, null);
			return;
		}
		Playlist playlist = loadPlaylist(filename, maxAgeMillis);
		// Cancellation from any source wins, even when a playlist was read successfully.
		boolean cancelled = (mCancelled || (mLoader != null && mLoader.isCancelled()) || (mExpander != null && mExpander.isCancelled()));
		if (cancelled) {
			setStatus(PlaylistStatus.CANCELLED_LOADING);
			broadcastError(filename, null);
		} else if (playlist != null) {
			if (playlist != null) {			
				Intent i = new Intent();
				i.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				// The current playlist is replaced before the broadcast is sent, so receivers can
				// fetch it with getCurrentPlaylist.
				Audio427076_PlaylistManager.setCurrentPlaylist(playlist);
				i.putExtra(EXTRA_FILENAME, filename);
				i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				mLocalBroadcastManager.sendBroadcast(i);
			}
		} else {
			// The status extra says why nothing was returned: STALE when the file is too old,
			// NOT_FOUND, ERROR_LOADING, or still LOADING when the loader reported failure without
			// throwing.
			Intent i = new Intent();
			i.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra(EXTRA_STATUS, mStatus.name());
			i.putExtra(EXTRA_FILENAME, filename);
			mLocalBroadcastManager.sendBroadcast(i);
		}
	}
	
	private void handleActionExpand(int filesResId, int titlesResId,
			int descriptionsResId, int trackTypesResId, String filename, boolean saveAfterExpanding) {
		Playlist playlistToExpand = Audio427076_PlaylistManager.getCurrentPlaylist();
		if (playlistToExpand == null) {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
			return;
		}
		// Kept so that error broadcasts name the playlist that was asked to expand.
		String originalPlaylistId = playlistToExpand.id;
		Playlist playlist = null;
		if (mCancelled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlistToExpand.id);
			return;
		} else if (playlistToExpand != null) {
			Resources resources = getResources();
			if (resources != null) {
				// Assigned before the resources are read, so a cancel arriving on the main thread
				// can reach this expander during expand.
				mExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
				if (mExpander != null) {
					// The ids default to 0 when an extra is missing, and 0 is not a valid resource
					// id.
					String[] urls = resources.getStringArray(filesResId);
					String[] titles = resources.getStringArray(titlesResId);
					String[] descriptions = resources.getStringArray(descriptionsResId);
					String[] trackTypes = resources.getStringArray(trackTypesResId);
					mExpander.description = playlistToExpand.description;
					mExpander.artwork = playlistToExpand.artwork;
					mExpander.author = playlistToExpand.author;
					mExpander.artist = playlistToExpand.artist;
					playlist = mExpander.expand(urls, titles, descriptions, trackTypes).build();
				}
			}
		}
		// A cancel wins even if build produced a playlist, and the result is then dropped.
		if (mExpander != null && mExpander.isCancelled()) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, originalPlaylistId);
		} else if (playlist != null) {
			setStatus(PlaylistStatus.EXPANDED);
			// The listener is given the playlist from before expansion; the expanded one becomes
			// current just below.
			AudioService.onPlaylistExpanded(playlistToExpand);

			if (playlist != null) {
				Intent i = new Intent();
				i.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				Audio427076_PlaylistManager.setCurrentPlaylist(playlist);
				i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				mLocalBroadcastManager.sendBroadcast(i);
			}
			// The save runs inside this same worker call, so the status moves on from EXPANDED to
			// SAVING and then SAVED or ERROR_SAVING.
			if (saveAfterExpanding) {
				handleActionSave(playlist, filename);
			}
		} else {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, originalPlaylistId);
		}
	}
	
	private void handleActionSave(Playlist playlist, String filename) {
		savePlaylist(playlist, filename);
	}
    
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist playlist = null;
    	// Each load replaces the previous loader, so cancel requests reach only the newest one.
    	mLoader = new Playlist.PlaylistLoader();
    	if (mLoader != null) {
        	try {
				// Time is taken before opening, so the time spent opening does not count toward
				// the age.
				long currentTime = System.currentTimeMillis();
				mLoader.open(this, filename);
    	    	// A cancelled or failed loader is skipped, and the status stays
    	    	// unchanged.
    	    	boolean cancelled = (mLoader.isCancelled() || mLoader.hasFailed());
    	    	if (!cancelled) {
    	    		long playlistAge = currentTime - mLoader.timestamp;
	    			// Example: with maxAgeMillis 86400000 and a timestamp two hours old, the age
	    			// is 7200000 and passes; a timestamp in the future gives a negative age and
	    			// fails, and a maxAgeMillis of 0 or less passes without checking.
	    			boolean ageCheckePassed = (maxAgeMillis <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillis));
	    			if (ageCheckePassed) {
	    				playlist = mLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// The service is told only about fresh reads; a stale file leaves playlist
						// null.
						AudioService.onPlaylistLoaded(playlist);
	    			} else {
						setStatus(PlaylistStatus.STALE);
	    			}
    	    	}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before its superclass IOException, so a missing
				// file gives NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
    	return playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
    	boolean saved = false;
    	// A null playlist or a null or empty name skips writing and ends in ERROR_SAVING.
    	if (!(playlist == null || filename == null || "".equals(filename))) {
    		setStatus(PlaylistStatus.SAVING);
    		// The new loader replaces mLoader while the status is SAVING, so onDestroy leaves it
    		// running.
    		mLoader = new Playlist.PlaylistLoader(playlist);
    		if (mLoader != null) {
	    		try {
					mLoader.save(this, filename);
					saved = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
    		}
    	}
    	if (saved) {
    		setStatus(PlaylistStatus.SAVED);
			Intent i = new Intent();
			i.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra(EXTRA_FILENAME, filename);
			mLocalBroadcastManager.sendBroadcast(i);
    	} else {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	}
	}
    
    private void broadcastError(String filename, String playlistId) {
    	Intent i = new Intent();
    	i.setAction(BROADCAST_ACTION_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra is always present, while the name and id extras are added only when
		// they are not null, so receivers must handle them being absent.
		i.putExtra(EXTRA_STATUS, mStatus.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		mLocalBroadcastManager.sendBroadcast(i);
    }
}
