/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome through local broadcasts. The intent's action picks the job, and each job records its
 * progress through setStatus. setStatus keeps the status in a volatile field and also in private
 * SharedPreferences, so the static helpers such as isExpanding can read it from other components
 * without a service instance. A successful load or expand stores its result in the static
 * currentPlaylist, which expand and save then read as their input, so a load (or
 * setCurrentPlaylist) must come first. Cancel requests are handled in onStartCommand, which sets
 * flags and cancels the loader or expander that the worker checks after its work.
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

public class Audio427069_PlaylistManager extends IntentService {

	/**
	 * This prefix names the broadcast and command actions and the SharedPreferences file, while
	 * the extra keys below carry their own literal prefix.
	 */
	private static final String PACKAGE_PREFIX =
			"com.mivorio.dev695461.app856365.Audio427069.";
	public static String getPackagePrefix() {
		return PACKAGE_PREFIX + "PlaylistManager.";
	}

	private static final String PLAYLIST_SAVED_ACTION = getPackagePrefix() +
			"broadcast.PLAYLIST_SAVED";

	private static final String PLAYLIST_LOADED_ACTION = getPackagePrefix() +
			"broadcast.PLAYLIST_LOADED";

	private static final String PLAYLIST_NOT_LOADED_ACTION = getPackagePrefix() +
			"broadcast.PLAYLIST_NOT_LOADED";

	private static final String PLAYLIST_EXPANDED_ACTION = getPackagePrefix() +
			"broadcast.PLAYLIST_EXPANDED";

	private static final String PLAYLIST_ERROR_ACTION = getPackagePrefix() +
			"broadcast.ERROR";

	private static final String LOAD_PLAYLIST_ACTION = getPackagePrefix() +
			"action.LOAD";

	private static final String EXPAND_PLAYLIST_ACTION = getPackagePrefix() +
			"action.EXPAND";

	private static final String SAVE_PLAYLIST_ACTION = getPackagePrefix() +
			"action.SAVE";

	private static final String STATUS_EXTRA =
			"com.mivorio.dev695461.app856365.PlaylistManager.extra.STATUS";

	private static final String FILENAME_EXTRA =
			"com.mivorio.dev695461.app856365.PlaylistManager.extra.FILENAME";

	private static final String ID_EXTRA =
			"com.mivorio.dev695461.app856365.PlaylistManager.extra.PLAYLIST_ID";

	private static final String MAX_AGE_EXTRA =
			"com.mivorio.dev695461.app856365.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String FILES_EXTRA =
			"com.mivorio.dev695461.app856365.PlaylistManager.extra.FILES_RES_ID";

	private static final String TITLES_EXTRA =
			"com.mivorio.dev695461.app856365.PlaylistManager.extra.TITLES_RES_ID";

	private static final String DESCRIPTIONS_EXTRA =
			"com.mivorio.dev695461.app856365.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String TRACK_TYPES_EXTRA =
			"com.mivorio.dev695461.app856365.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String SAVE_AFTER_EXTRA =
			"com.mivorio.dev695461.app856365.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String CANCEL_ACTION = getPackagePrefix() +
			"action.CANCEL";

	/**
	 * Written on the worker thread and read in onDestroy on the main thread, so it is volatile;
	 * other components see only the copy persisted by setStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by onStartCommand and read by the worker in onHandleIntent.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it is shared by every instance of the service and by the static accessors.
	 */
	private static Playlist currentPlaylist;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Volatile so that a cancel from the main thread reaches the loader or expander the worker
	 * created.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Audio427069_PlaylistManager() {
		super("Audio427069_PlaylistManager");
	}

	/**
	 * A max age of 0 turns the staleness check off, because loadPlaylist only applies it when
	 * maxAgeMillis is above 0.
	 */
	static Intent createLoadIntent(Context context, String filename) {

		Intent intent = new Intent(
				context, Audio427069_PlaylistManager.class);
		intent.setAction(LOAD_PLAYLIST_ACTION);
		intent.putExtra(FILENAME_EXTRA, filename);
		intent.putExtra(MAX_AGE_EXTRA, 0L);

		return intent;
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale, the file is missing or an
	 * IOException occurs; the status then tells these cases apart, except a failed load, which
	 * keeps LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// The time is taken before open, so the time spent opening does not add to the
				// age.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				if(loader.isCancelled() || loader.hasFailed()) {
					// Cancelled or error loading the base playlist.
				} else {
					// The saved copy is stale when it is older than maxAgeMillis.
					long age = now - loader.timestamp;
					// With maxAgeMillis of 86400000 and a timestamp 90000000 ms old, age exceeds
					// the limit and the result is STALE; a negative age, from a timestamp later
					// than now, also counts as stale.
					if(maxAgeMillis > 0 &&
							(age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					} else {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// The audio service is told about the playlist before onHandleIntent sends
						// the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Only setStatus writes this key and it stores enum names, so valueOf gets a valid name; with
	 * no key the result is UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				PACKAGE_PREFIX + "PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio427069_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Reuses the loader field for the save, which is why onDestroy leaves the loader alone while
	 * the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(PLAYLIST_SAVED_ACTION);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(
							FILENAME_EXTRA, filename);
					broadcastManager.sendBroadcast(intent);
				} catch(IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * commit writes synchronously, so a status read by the static helpers right after this returns
	 * already reflects the change.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(
				PACKAGE_PREFIX + "PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Attaches the current status name, so callers must call setStatus first for receivers to
	 * learn which failure happened.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_ERROR_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
				STATUS_EXTRA, status.name());
		if(filename != null) {
			intent.putExtra(
					FILENAME_EXTRA, filename);
		}
		if(playlistId != null) {
			intent.putExtra(
					ID_EXTRA, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Works from the persisted status, so it can be called without a running service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		if(readStatus(context) ==
				PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	static boolean isLoadingOrExpanding(
			ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		if(status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	static boolean isSavingOrExpanding(
			ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		if(status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any onHandleIntent call, so the manager exists before any broadcast
		// is sent.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is not cancelled when the service is destroyed, but a pending or running
		// expansion always is.
		if(status != PlaylistStatus.SAVING) {
			if(loader != null) {
				if(loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if(expander != null) {
			if(expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the IntentService worker thread, one queued intent at a time.
		if(intent != null) {
			final String action = intent.getAction();
			if(LOAD_PLAYLIST_ACTION.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(
						FILENAME_EXTRA);
				long maxAgeMillis = intent.getLongExtra(
						MAX_AGE_EXTRA, 86400000L);
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING
					// and not a plain not-loaded result.
					if(cancelled || loader != null && loader.isCancelled() ||
							expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					} else if(playlist == null){
						Intent broadcast = new Intent();
						broadcast.setAction(PLAYLIST_NOT_LOADED_ACTION);
						broadcast.addCategory(
								Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(STATUS_EXTRA,
								status.name());
						broadcast.putExtra(FILENAME_EXTRA,
								filename);
						broadcastManager.sendBroadcast(broadcast);
					} else if(playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(PLAYLIST_LOADED_ACTION);
						broadcast.addCategory(
								Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast, so receivers that call getCurrentPlaylist
						// get the new playlist.
						currentPlaylist = playlist;
						broadcast.putExtra(FILENAME_EXTRA,
								filename);
						broadcast.putExtra(ID_EXTRA,
								playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			} else if(EXPAND_PLAYLIST_ACTION.equals(action)) {
				Playlist playlist = null;
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion builds on whatever the last load, expand or setCurrentPlaylist left
				// here; with none, the outer else reports ERROR_EXPANDING without an id.
				Playlist basePlaylist = currentPlaylist;
				if(basePlaylist != null) {
					String base_id = basePlaylist.id;
					int filesArrayRes = intent.getIntExtra(
							FILES_EXTRA, 0);
					int titlesArrayRes = intent.getIntExtra(
							TITLES_EXTRA, 0);
					int descrArrayRes = intent.getIntExtra(
							DESCRIPTIONS_EXTRA, 0);
					int trackTypesArrayRes = intent.getIntExtra(
							TRACK_TYPES_EXTRA, 0);
					String filename = intent.getStringExtra(
							FILENAME_EXTRA);
					// Saving is requested only for a non-empty filename with the flag set; a null
					// filename with the flag still sets save, and savePlaylist then reports
					// ERROR_SAVING.
					boolean save = "".equals(filename) ? false :
							intent.getBooleanExtra(
							SAVE_AFTER_EXTRA, false);
					if(cancelled) {
						// Returns here, so the checks below do not run with a null playlist.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else if(basePlaylist != null) {
						Resources res = getResources();
						if(res != null) {
							// The expander takes the id and title of the base playlist, and the
							// lines below copy its description, author, artwork and artist.
							expander = new Playlist.PlaylistExpander(
									basePlaylist.id, basePlaylist.title);
							if(expander != null) {
								// The four array resource ids come from the intent; the arrays are
								// passed together to expand, which builds the new playlist.
								String[] files = res.getStringArray(
										filesArrayRes);
								String[] titles = res.getStringArray(
										titlesArrayRes);
								String[] descriptions = res.getStringArray(
										descrArrayRes);
								String[] expanderTrackTypes = res.getStringArray(
										trackTypesArrayRes);
								expander.description = basePlaylist.description;
								expander.author = basePlaylist.author;
								expander.artwork = basePlaylist.artwork;
								expander.artist = basePlaylist.artist;
								playlist = expander.expand(
										files, titles, descriptions, expanderTrackTypes).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
					// Checked after the build, so a cancel during expansion discards the result
					// even if one was built.
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, base_id);
						return;
					} else if(playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The audio service receives the base playlist, while the broadcast below
						// carries the id of the expanded one.
						AudioService.onPlaylistExpanded(basePlaylist);
						if(playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_EXPANDED_ACTION);
							broadcast.addCategory(
									Intent.CATEGORY_DEFAULT);
							// Replacing the current playlist here means a later save action writes
							// the expanded playlist.
							currentPlaylist = playlist;
							broadcast.putExtra(ID_EXTRA,
									playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// The save runs on the same worker pass, after the expanded broadcast has
						// gone out.
						if(save) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, base_id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if(SAVE_PLAYLIST_ACTION.equals(action)) {
				// savePlaylist sets SAVING again or ERROR_SAVING for bad input; setting it here
				// first covers the read of currentPlaylist.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(FILENAME_EXTRA);
				savePlaylist(playlist, filename);
			} else if(CANCEL_ACTION.equals(action)) {
				// handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			if(CANCEL_ACTION.equals(action)) {
				cancelled = true;
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
