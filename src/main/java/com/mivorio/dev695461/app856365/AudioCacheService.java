/*
 * Keeps an in-memory audio cache map for one current file, restores and saves that map through
 * separate loader and saver services, and starts downloads of its items through a downloader
 * service. Four local broadcast receivers are registered in onCreate and unregistered in
 * onDestroy. They turn the replies of those services into changes to shared fields
 * (currentFilename, loadingFilename, savingFilename, nextFilename, pendingDownloads,
 * activeDownloads) and re-broadcast AudioCache events to listeners. A static filename-to-map
 * registry lets a map outlive a switch of current file so it can be reused or merged later. Status
 * changes and merges stamp changeTimestamp, and saveIfChanged only saves when that is newer than
 * saveTimestamp; the service stays in the foreground while activeDownloads is above zero.
 */
package com.mivorio.dev695461.app856365;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheController by delegating each item query or update to the current map in the
 * cache field, returning neutral values such as false, an empty path or CacheItem.empty() when no
 * map is held.
 */
public class AudioCacheService extends Service implements CacheController {
	/**
	 * Static, so it is shared by every instance and still holds maps after onDestroy; created
	 * lazily on first registration. ConcurrentHashMap rejects null values, which is why a null map
	 * removes the entry instead of storing it.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Null or empty filenames are ignored. A non-null map replaces any entry under that name, and
	 * a null map removes it, e.g. registerCacheMap("a", null) drops "a".
	 */
	public static void registerCacheMap(String filename, AudioCacheMap cache) {
		if (filename != null && filename.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (cacheMaps != null) {
				if (cache != null) {
					cacheMaps.put(filename, cache);
				} else {
					cacheMaps.remove(filename);
				}
			}
		}
	}

	/**
	 * Returns null both when the name is unknown and when the registry has never been created, so
	 * callers treat both cases as no map.
	 */
	public static AudioCacheMap getCacheMap(String filename) {
		if (filename != null && filename.length() > 0 && cacheMaps != null) {
			return cacheMaps.get(filename);
		} else {
			return null;
		}
	}

	/**
	 * Handles loader replies in two modes chosen by the MERGE_AND_DELETE extra. Merge mode,
	 * requested by load(), folds a stored file into the current map and then deletes that file.
	 * Normal mode, requested by startLoading, makes the loaded map current for its file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev695461.app856365.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String loadedFilename = intent.getStringExtra("com.mivorio.dev695461.app856365.extra.FILENAME");
				if (loadedFilename != null && loadedFilename.length() > 0) {
					if (intent.getBooleanExtra("com.mivorio.dev695461.app856365.extra.MERGE_AND_DELETE", false)) {
						// Merging only happens for a file other than the current one; a merge
						// reply for the current file is ignored.
						if (loadedFilename.length() > 0 && !loadedFilename.equals(currentFilename)) {
							AudioCacheMap oldCache = getCacheMap(loadedFilename);
							if (oldCache != null) {
								if (oldCache != null) {
									// The adopted map is rewired to this service's callbacks so
									// its deletions and status changes are reported here.
									oldCache.deleteCallback = cacheCallback;
									oldCache.statusListener = statusListener;
									// The current map is handed to merge on the loaded map unless
									// both are the same object, and the loaded map then becomes
									// current and is re-registered under currentFilename.
									if (oldCache != cache && cache != null) {
										oldCache.merge(cache);
									}
									cache = oldCache;
									registerCacheMap(currentFilename, cache);
								}
								// The source file is deleted asynchronously, and its delete result
								// is ignored.
								File fd = getFileStreamPath(loadedFilename);
								final String fn = fd.getAbsolutePath();
								if (fd.exists()) {
									AsyncFileDeleter deleter = new AsyncFileDeleter(new AsyncFileDeleter.DeleteResultCallback(){
										@Override
										public void onResult(boolean result) {}
									});
									deleter.execute(fn);
								}
								// Marking the source not found stops load() from requesting it
								// again, and removing its registry entry stops getCacheMap from
								// returning the adopted map under the old name.
								markNotFound(AudioCacheService.this, loadedFilename);
								if (loadedFilename.length() > 0 && cacheMaps != null) {
									cacheMaps.remove(loadedFilename);
								}
								// Stamping the change makes the next saveIfChanged write the
								// merged map under the current file.
								changeTimestamp = System.currentTimeMillis();
								broadcastLoaded(loadedFilename);
							}
						}
					} else {
						// A normal load is applied only if its file is still current. switchTo
						// re-reads the registry, so a map registered by the loader replaces the
						// current one, with the current map merged in because
						// clearPendingDownloads is true.
						if (loadedFilename.equals(currentFilename)) {
							switchTo(loadedFilename, true);
							if (loadedFilename.equals(nextFilename)) {
								nextFilename = "";
							}
							changeTimestamp = System.currentTimeMillis();
							broadcastLoaded(loadedFilename);
							// Clearing loadingFilename lets startLoading request this file again
							// later.
							loadingFilename = "";
						}
					}
				}
			} else if ("com.mivorio.dev695461.app856365.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String cancelledFilename = intent.getStringExtra("com.mivorio.dev695461.app856365.extra.FILENAME");
				// Replies are acted on only when they name the load in flight; stale replies for
				// other files are dropped.
				if (cancelledFilename != null && cancelledFilename.equals(loadingFilename)) {
					broadcastCancelled(cancelledFilename);
					loadingFilename = "";
				}
			} else if ("com.mivorio.dev695461.app856365.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev695461.app856365.extra.FILENAME");
				// In merge mode a missing file is only recorded in preferences, so later load()
				// calls skip it and no error is broadcast.
				if (intent.getBooleanExtra("com.mivorio.dev695461.app856365.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastLoadError();
						loadingFilename = "";
					}
				}
			} else if ("com.mivorio.dev695461.app856365.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev695461.app856365.extra.FILENAME");
				// Loader errors in merge mode are dropped without a broadcast; only errors for the
				// load in flight are reported.
				if (!intent.getBooleanExtra("com.mivorio.dev695461.app856365.extra.MERGE_AND_DELETE", false)) {
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastLoadError();
						loadingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles saver replies. Each outcome for the save in flight clears savingFilename and, if
	 * nextFilename holds a name, starts loading it, so a queued load waits until the save ends.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev695461.app856365.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String savedFilename = intent.getStringExtra("com.mivorio.dev695461.app856365.extra.FILENAME");
				if (savedFilename != null && savedFilename.equals(savingFilename)) {
					// Setting saveTimestamp to now makes hasChanges false until a later status
					// change or merge.
					saveTimestamp = System.currentTimeMillis();
					broadcastSaved(savedFilename);
					savingFilename = "";
					if (nextFilename != null && nextFilename.length() > 0) {
						startLoading(nextFilename);
						nextFilename = "";
					}
				}
			} else if ("com.mivorio.dev695461.app856365.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String cancelledFilename = intent.getStringExtra("com.mivorio.dev695461.app856365.extra.FILENAME");
				if (cancelledFilename != null && cancelledFilename.equals(savingFilename)) {
					broadcastCancelled(cancelledFilename);
					savingFilename = "";
					if (nextFilename != null && nextFilename.length() > 0) {
						startLoading(nextFilename);
						nextFilename = "";
					}
				}
			} else if ("com.mivorio.dev695461.app856365.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev695461.app856365.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					// Save failures use the same generic error broadcast as load failures.
					broadcastLoadError();
					savingFilename = "";
					if (nextFilename != null && nextFilename.length() > 0) {
						startLoading(nextFilename);
						nextFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles replies from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
	 * made for another cache file. Only keys still pending adjust activeDownloads; others are just
	 * re-broadcast.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev695461.app856365.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev695461.app856365.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.mivorio.dev695461.app856365.extra.PATH");
					// The autoplay intent is sent before any bookkeeping; a cancelled
					// PendingIntent is ignored.
					if (intent.getBooleanExtra("com.mivorio.dev695461.app856365.extra.AUTOPLAY", false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev695461.app856365.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
								// Ignored
							}
						}
					}
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(key, path);
						// The count is decremented and clamped at zero. For example, with two
						// pending downloads the first reply leaves 1 and the service stays in the
						// foreground; the second leaves 0, which saves if changed and calls
						// stopForeground(true), removing the notification.
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, path);
					}
				}
			} else if ("com.mivorio.dev695461.app856365.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev695461.app856365.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.mivorio.dev695461.app856365.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev695461.app856365.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Handles downloader broadcasts. A download counts as mine when its AUDIO_CACHE_FILENAME
	 * equals currentFilename; otherwise it is acted on only if the current map already holds the
	 * URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean downloadMine = false;
			String audioFilename = intent.getStringExtra("com.mivorio.dev695461.app856365.extra.AUDIO_CACHE_FILENAME");
			if (audioFilename != null && audioFilename.equals(currentFilename)) {
				downloadMine = true;
			}
			if ("com.mivorio.dev695461.app856365.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev695461.app856365.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					// A started download is marked DOWNLOADING, added to the pending set (a set,
					// so repeated reports add nothing) and re-broadcast.
					boolean exists = downloadMine || cache.contains(fromUri);
					if (exists) {
						String toPath = intent.getStringExtra("com.mivorio.dev695461.app856365.extra.TO_PATH");
						cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
						addPendingDownload(fromUri);
						broadcastDownloading(fromUri, toPath);
					}
				}
			}
			// A finished download is marked downloaded and DOWNLOADED, may trigger autoplay,
			// leaves the pending set and is re-broadcast.
			if ("com.mivorio.dev695461.app856365.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev695461.app856365.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					boolean exists = downloadMine || cache.contains(fromUri);
					if (exists) {
						String toPath = intent.getStringExtra("com.mivorio.dev695461.app856365.extra.TO_PATH");
						cache.setDownloaded(fromUri, true);
						cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

						if (intent.getBooleanExtra("com.mivorio.dev695461.app856365.extra.AUTOPLAY", false)) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev695461.app856365.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {
									// Ignored
								}
							}
						}
						// This is computed before the URI is removed from the pending set, because
						// afterwards isPending would return false and the count would not drop.
						boolean shouldDecrement = downloadMine || isPending(fromUri);
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(fromUri, toPath);
						if (shouldDecrement) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// When the download was started for a different cache file, the result is
					// forwarded to AudioCacheUpdater as a foreground service so that file's map
					// can be updated; the reply comes back through AudioCacheUpdaterReceiver.
					if (!downloadMine) {
						String path = intent.getStringExtra("com.mivorio.dev695461.app856365.extra.TO_PATH");
						if (audioFilename != null && audioFilename.length() > 0
								&& fromUri != null && fromUri.length() > 0
								&& path != null && path.length() > 0) {
							Intent updaterIntent = new Intent("com.mivorio.dev695461.app856365.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								// The original extras are copied first so the explicit filename,
								// key and path put afterwards override any extras with the same
								// names.
								updaterIntent.putExtras(intent.getExtras());
							}
							updaterIntent.putExtra("com.mivorio.dev695461.app856365.extra.AUDIO_CACHE_FILENAME", audioFilename);
							updaterIntent.putExtra("com.mivorio.dev695461.app856365.extra.KEY", fromUri);
							updaterIntent.putExtra("com.mivorio.dev695461.app856365.extra.PATH", path);
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			} else if ("com.mivorio.dev695461.app856365.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev695461.app856365.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					boolean exists = downloadMine || cache.contains(fromUri);
					if (exists) {
						// Missing byte counts default to 0, and both values are cast to int for
						// the progress bar.
						long progress = intent.getLongExtra("com.mivorio.dev695461.app856365.extra.PROGRESS_BYTES", 0);
						long length = intent.getLongExtra("com.mivorio.dev695461.app856365.extra.TOTAL_BYTES", 0);
						String text = "";
						String path = intent.getStringExtra("com.mivorio.dev695461.app856365.extra.TO_PATH");
						// Only the last path segment is shown. For example, "/x/cache/a.mp3" shows
						// "a.mp3", and "C:\d\b.ogg" has no slash, so the backslash is used and it
						// shows "b.ogg".
						if (path != null) {
							text = path;
							final char slash = '/';
							final char backslash = '\\';
							int sep = text.lastIndexOf(slash);
							if (sep < 0) {
								// Check to see if there's a backslash as a separator
								sep = text.lastIndexOf(backslash);
							}
							if (sep >= 0) {
								text = text.substring(sep + 1);
							}
						}
						Notification newNotification = getNotificationBuilder()
								.setContentText(text)
								.setProgress((int)length, (int)progress, false)
								.build();
						// Uses the same id as startForeground, so the foreground notification is
						// updated in place.
						notificationManager.notify(R.id.audio_download_notification, newNotification);
					}
				}
			} else if ("com.mivorio.dev695461.app856365.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev695461.app856365.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					boolean exists = downloadMine || cache.contains(fromUri);
					if (exists) {
						// The status is set whenever the URI is known, but the count only drops
						// for downloads that are mine or still pending.
						cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
						if (downloadMine || isPending(fromUri)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			} else if ("com.mivorio.dev695461.app856365.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev695461.app856365.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					boolean exists = downloadMine || cache.contains(fromUri);
					if (exists) {
						cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
						String errorMessage = intent.getStringExtra("com.mivorio.dev695461.app856365.extra.ERROR_MESSAGE");
						// A message from the downloader yields a file-specific error; otherwise a
						// generic error is broadcast.
						if (errorMessage != null && errorMessage.length() > 0) {
							broadcastFileError(fromUri, errorMessage);
						} else {
							broadcastLoadError();
						}
						if (downloadMine || isPending(fromUri)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Millisecond stamps compared by hasChanges; changeTimestamp moves on status changes and
	 * loader merges or loads, saveTimestamp on a successful save.
	 */
	private long changeTimestamp;
	private long saveTimestamp;
	/**
	 * The empty string means no current file yet, which setCurrentFile uses to decide whether to
	 * merge the unnamed map.
	 */
	private String currentFilename = "";
	/**
	 * A file to load once the current save ends; cleared when its load starts or completes.
	 */
	private String nextFilename = "";

	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	LocalBroadcastManager broadcaster;
	/**
	 * URIs handed to the downloader or reported as downloading; set back to null whenever it
	 * empties, so null means none.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Number of downloads started here that have not yet ended; never left below zero.
	 */
	private int activeDownloads;
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Name of the save in flight, or empty; startSaving refuses a second save of the same name
	 * while it is set.
	 */
	private String savingFilename;
	/**
	 * Name of the normal load in flight, or empty; startLoading refuses a duplicate request while
	 * it is set.
	 */
	private String loadingFilename;

	private void saveIfChanged() {
		if (hasChanges()) {
			saveCache(currentFilename);
		}
	}

	private boolean hasChanges() {
		return (changeTimestamp > saveTimestamp);
	}

	/**
	 * Requests a merge load of another stored file into the current map. filename must not be null
	 * because its length is read first; files marked not found in preferences and the current file
	 * are skipped.
	 */
	public void load(String filename) {
		if (filename.length() > 0) {
			boolean notFound = false;
			if (filename.length() > 0) {
				SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if (prefs != null) {
					notFound = prefs.getBoolean("notfound_" + filename, false);
				}
			}
			if (!notFound && !filename.equals(currentFilename)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.mivorio.dev695461.app856365.extra.FILENAME", filename);
				intent.putExtra("com.mivorio.dev695461.app856365.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	/**
	 * loadingFilename is set before the service starts so a second call for the same file is
	 * rejected. This load has no merge flag, so its reply takes the normal-load path.
	 */
	final void startLoading(String filename) {
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
			Intent i = new Intent(this, AudioCacheLoader.class);
			i.putExtra("com.mivorio.dev695461.app856365.extra.FILENAME", filename);
			loadingFilename = filename;
			startService(i);
			if (filename.equals(nextFilename)) {
				nextFilename = "";
			}
		}
	}

	/**
	 * Switching to the current file does nothing. A named previous file is registered and saved
	 * before the switch so its map can be reused from the registry. With no previous name,
	 * clearPendingDownloads lets the unnamed map be merged into the new file's existing map.
	 */
	public void setCurrentFile(String filename) {
		if (filename.length() > 0) {
			boolean clearPendingDownloads = false;
			if (cache != null) {
				if (filename.equals(currentFilename)) {
					return;
				}
				if (currentFilename != null && currentFilename.length() > 0) {
					registerCacheMap(currentFilename, cache);
					saveCache(currentFilename);
				} else {
					clearPendingDownloads = true;
				}
			}
			switchTo(filename, clearPendingDownloads);
		}
	}

	/**
	 * Without a registered map, a fresh one is registered and its file is loaded, and the loader's
	 * LOADED reply calls back here to adopt any map it registered. With a registered map, that map
	 * is rewired and reused, merging the current map in only when asked.
	 */
	private void switchTo(String filename, boolean clearPendingDownloads) {
		AudioCacheMap oldCache = getCacheMap(filename);
		if (oldCache == null) {
			cache = new AudioCacheMap(cacheCallback);
			cache.statusListener = statusListener;
			registerCacheMap(filename, cache);
			startLoading(filename);
		} else {
			oldCache.deleteCallback = cacheCallback;
			oldCache.statusListener = statusListener;
			if (clearPendingDownloads && cache != null && oldCache != cache) {
				oldCache.merge(cache);
			}
			cache = oldCache;
		}
		currentFilename = filename;
	}

	/**
	 * Records the file under the "notfound_" key prefix that load() checks; apply writes the
	 * preference asynchronously.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new ServiceBinder that holds this service.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		// Checks for existing receivers keep a repeated call from registering them twice. Each
		// registration also resets the matching in-flight name, so no load or save is considered
		// in progress.
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from Android O on; the channel id matches the one used
		// by getNotificationBuilder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelId = "audio_cache";
			String name = getString(R.string.audio_manager_notification_channel);
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
			mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			mChannel.setShowBadge(false);
			mChannel.enableLights(false);
			mChannel.enableVibration(false);
			notificationManager.createNotificationChannel(mChannel);
		}

		// A null field or the shared AudioCacheMap.empty instance is replaced by a new map, so
		// later updates change a map of this service's own.
		if (cache == null || cache == AudioCacheMap.empty) {
			cache = new AudioCacheMap(cacheCallback);
		}
		cache.statusListener = statusListener;

		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev695461.app856365.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev695461.app856365.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev695461.app856365.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev695461.app856365.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev695461.app856365.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcaster.registerReceiver(downloaderReceiver, filter);
			}
		}

		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev695461.app856365.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev695461.app856365.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev695461.app856365.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcaster.registerReceiver(saverReceiver, filter);
				savingFilename = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev695461.app856365.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev695461.app856365.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.mivorio.dev695461.app856365.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev695461.app856365.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcaster.registerReceiver(loaderReceiver, filter);
				loadingFilename = "";
			}
		}

		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev695461.app856365.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.mivorio.dev695461.app856365.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev695461.app856365.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcaster.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// intent and its action must be non-null since equals is called on the action. START and
		// SET_ITEM only make sure the service is running.
		String action = intent.getAction();
		if (action.equals("com.mivorio.dev695461.app856365.AudioCache.action.START")) {
		} else if (action.equals("com.mivorio.dev695461.app856365.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.dev695461.app856365.extra.FILENAME");
			// A missing or empty FILENAME falls back to the current file.
			if ((filename == null || filename.length() == 0)
					&& currentFilename != null
					&& currentFilename.length() > 0) {
				filename = currentFilename;
			}
			// With ONLY_IF_CHANGED the save happens only when a change is newer than the last
			// save.
			boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev695461.app856365.extra.ONLY_IF_CHANGED", false);
			if (!onlyIfChanged || hasChanges()) {
				saveCache(filename);
			}
		} else if (action.equals("com.mivorio.dev695461.app856365.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.dev695461.app856365.extra.FILENAME");
			if ((filename == null || filename.length() == 0)
					&& currentFilename != null
					&& currentFilename.length() > 0) {
				filename = currentFilename;
			}
			startLoading(filename);
		} else if (action.equals("com.mivorio.dev695461.app856365.AudioCache.action.SET_ITEM")) {
		} else if (action.equals("com.mivorio.dev695461.app856365.AudioCache.action.DOWNLOAD")) {
			download(
				intent.getStringExtra("com.mivorio.dev695461.app856365.extra.FROM_URI"),
				intent.getBooleanExtra("com.mivorio.dev695461.app856365.extra.OVERWRITE", false),
				intent.getBooleanExtra("com.mivorio.dev695461.app856365.extra.AUTOPLAY", false),
				(PendingIntent)intent.getParcelableExtra("com.mivorio.dev695461.app856365.extra.AUTOPLAY_INTENT"));
		} else if (action.equals("com.mivorio.dev695461.app856365.AudioCache.action.DELETE")) {
			deleteCached(
				intent.getStringExtra("com.mivorio.dev695461.app856365.extra.FROM_URI"));
		}
		// START_NOT_STICKY: the system does not restart the service after it is killed.
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when a client binds again.
		return true;
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered first so no reply can change state while the service shuts
		// down.
		if (downloaderReceiver != null) {
			broadcaster.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcaster.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			broadcaster.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			broadcaster.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Saving must come before the map is released, because saveCache passes the cache field to
		// the saver.
		saveIfChanged();

		// The registry may still hold this map, so its callbacks are cleared to stop it from
		// calling into the destroyed service.
		if (cache != null) {
			cache.statusListener = null;
			cache.deleteCallback = null;
		}
		cache = null;
		super.onDestroy();
	}

	/**
	 * Always saves the map in the cache field, under whatever name is given.
	 */
	private void saveCache(String filename) {
		startSaving(filename, cache);
	}

	private void startSaving(String filename, AudioCacheMap map) {
		// The map is registered under the filename before the saver starts, so it can be found by
		// name; a save already running for that name blocks a repeat.
		if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
			Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
			registerCacheMap(filename, map);
			intent.putExtra("com.mivorio.dev695461.app856365.extra.FILENAME", filename);
			savingFilename = filename;
			ContextCompat.startForegroundService(AudioCacheService.this, intent);
		}
	}

	/**
	 * Turns each file deletion the map reports into a DELETED broadcast or a file error naming the
	 * path.
	 */
	private AudioCacheMap.FileDeleteCallback cacheCallback = new AudioCacheMap.FileDeleteCallback() {
		@Override
		public void onFileDeleted(String key, String path, boolean wasDeleted) {
			if (wasDeleted) {
				broadcastDeleted(key, path);
			} else {
				broadcastFileError(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * The current map; it is replaced by switchTo and the loader receiver, and set to null in
	 * onDestroy.
	 */
	AudioCacheMap cache = new AudioCacheMap(cacheCallback);

	/**
	 * Optional extra listener that receives every status change after the broadcast; null means
	 * none.
	 */
	private CacheController.StatusListener listener;

	/**
	 * Every status change stamps changeTimestamp, so hasChanges becomes true and the next
	 * saveIfChanged saves.
	 */
	private CacheController.StatusListener statusListener = new CacheController.StatusListener() {
		@Override
		public void onStatusChanged(String key, CacheItem.CacheState status) {
			changeTimestamp = System.currentTimeMillis();
			broadcastStatusChange(key, status);
			if (listener != null) {
				listener.onStatusChanged(key, status);
			}
		}
	};

	private NotificationManager notificationManager;

	/**
	 * Built once and then reused, so text set by one caller stays until another sets it;
	 * only-alert-once keeps progress updates from alerting again.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	@SuppressWarnings("SameParameterValue")
	void broadcastDownloaded(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev695461.app856365.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev695461.app856365.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev695461.app856365.extra.TO_PATH", toPath);
		broadcaster.sendBroadcast(intent);
	}

	@SuppressWarnings("SameParameterValue")
	void broadcastDownloading(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev695461.app856365.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev695461.app856365.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev695461.app856365.extra.TO_PATH", toPath);
		broadcaster.sendBroadcast(intent);
	}

	@SuppressWarnings("SameParameterValue")
	void broadcastStatusChange(String key, CacheItem.CacheState status) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev695461.app856365.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev695461.app856365.extra.STATUS", status.name());
		intent.putExtra("com.mivorio.dev695461.app856365.extra.FILE", key);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Reports a cached file removed from disk.
	 */
	void broadcastDeleted(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev695461.app856365.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev695461.app856365.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev695461.app856365.extra.TO_PATH", toPath);
		broadcaster.sendBroadcast(intent);
	}

	@SuppressWarnings("SameParameterValue")
	void broadcastFileError(String key, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev695461.app856365.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev695461.app856365.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.mivorio.dev695461.app856365.extra.FILE", key);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Uses the same ERROR action as broadcastFileError but with no message and an empty FILE,
	 * signalling a failure not tied to one item.
	 */
	final void broadcastLoadError() {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev695461.app856365.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev695461.app856365.extra.FILE", "");
		broadcaster.sendBroadcast(intent);
	}

	@SuppressWarnings("SameParameterValue")
	private void broadcastSaved(String savedFilename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev695461.app856365.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev695461.app856365.extra.FILENAME", savedFilename);
		broadcaster.sendBroadcast(intent);
	}

	@SuppressWarnings("SameParameterValue")
	void broadcastLoaded(String loadedFilename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev695461.app856365.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev695461.app856365.extra.FILENAME", loadedFilename);
		broadcaster.sendBroadcast(intent);
	}

	@SuppressWarnings("SameParameterValue")
	void broadcastCancelled(String cancelledFilename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev695461.app856365.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev695461.app856365.extra.FILENAME", cancelledFilename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Creates the set on first use, matching the rule that null means no pending downloads.
	 */
	private void addPendingDownload(String fromUri) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(fromUri);
	}

	@Override
	public void setProgress2(String key, int progress) {
		if (cache != null) {
			cache.setProgress(key, progress);
		}
	}

	@Override
	public void setStatus(String key, CacheItem.CacheState status) {
		if (cache != null) {
			cache.setStatus(key, status);
		}
	}

	/**
	 * False for a null URI or an empty set.
	 */
	boolean isPending(String fromUri) {
		return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
	}

	@Override
	public void setDownloaded(String key, boolean downloaded) {
		if (cache != null) {
			cache.setDownloaded(key, downloaded);
		}
	}

	@Override
	public CacheItem getCacheItem(String key) {
		if (cache != null) {
			return cache.getItem(key);
		} else {
			return CacheItem.empty();
		}
	}

	@Override
	public boolean isLoaded(String key) {
		if (cache != null) {
			return cache.contains(key);
		} else {
			return false;
		}
	}

	@Override
	public boolean isInCache(String key) {
		if (cache != null) {
			return cache.isCached(key);
		} else {
			return false;
		}
	}

	@Override
	public String getCachePath(String key) {
		if (cache != null) {
			return cache.getPath(key);
		} else {
			return "";
		}
	}

	@Override
	public boolean enqueueDownload(String fromUri) {
		return download(fromUri, false, false, null);
	}

	@Override
	public boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		boolean result;
		if (isPending(fromUri)) {
			result = true;
		} else {
			result = false;
			if (cache != null) {
				if (fromUri != null && fromUri.length() > 0) {
					boolean download = false;

					// A cached item whose file is missing on disk is downloaded again.
					if (overwrite || !cache.isCached(fromUri)) {
						download = true;
					} else {
						String toPath = cache.getPath(fromUri);
						File dest = new File(toPath);
						if (dest.exists()) {
							cache.setStatus(fromUri, CacheItem.CacheState.READY);
							broadcastAlreadyInCache(fromUri, toPath);
							result = true;
						} else {
							download = true;
						}
					}

					if (download) {
						if (NetworkState.isDownloadAllowed()) {
							cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
							// The cache directory is created if missing, and a fresh destination
							// path is stored on the item before the downloader starts.
							File cacheDir = new File(cache.getDirectory());
							//noinspection ResultOfMethodCallIgnored
							cacheDir.mkdirs();
							String toPath = cache.createPath(fromUri);
							cache.setPath(fromUri, toPath);

							Intent intent = new Intent(this, FileDownloader.class);
							intent.putExtra("com.mivorio.dev695461.app856365.extra.FROM_URI", fromUri);
							intent.putExtra("com.mivorio.dev695461.app856365.extra.TO_PATH", cache.getPath(fromUri));
							intent.putExtra("com.mivorio.dev695461.app856365.extra.ACCEPT_HEADER", "audio/*");
							intent.putExtra("com.mivorio.dev695461.app856365.extra.AUTOPLAY", autoplay);
							intent.putExtra("com.mivorio.dev695461.app856365.extra.AUDIO_CACHE_FILENAME", currentFilename);
							intent.putExtra("com.mivorio.dev695461.app856365.extra.TIMESTAMP", System.currentTimeMillis());
							if (autoplayIntent != null) {
								intent.putExtra("com.mivorio.dev695461.app856365.extra.AUTOPLAY_INTENT", autoplayIntent);
							}
							// The downloader is always told not to overwrite, whatever the caller
							// passed; replies for text/html content are refused through
							// UNACCEPTABLE_MIME_TYPES.
							intent.putExtra("com.mivorio.dev695461.app856365.extra.OVERWRITE", false);
							ArrayList<String> unacceptableMime = new ArrayList<>();
							unacceptableMime.add("text/html");
							intent.putStringArrayListExtra("com.mivorio.dev695461.app856365.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMime);
							Notification n = getNotificationBuilder()
												 .setContentText("")
												 .build();
							// The count rises and the service enters the foreground before the
							// downloader starts; the receivers lower the count again when the
							// download ends.
							activeDownloads++;
							startForeground(R.id.audio_download_notification, n);
							startService(intent);
							addPendingDownload(fromUri);
							result = true;
						}
					}
				}
			}
		}
		return result;
	}

	private void broadcastAlreadyInCache(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev695461.app856365.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev695461.app856365.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev695461.app856365.extra.TO_PATH", toPath);
		broadcaster.sendBroadcast(intent);
	}

	@Override
	public void cancelDownload(String fromUri) {
		if (cache != null) {
			if (fromUri != null && fromUri.length() > 0) {
				CacheItem.CacheState status = cache.getStatus(fromUri);
				if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
					Intent localIntent = new Intent("com.mivorio.dev695461.app856365.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
					localIntent.putExtra("com.mivorio.dev695461.app856365.extra.FROM_URI", fromUri);
					localIntent.putExtra("com.mivorio.dev695461.app856365.extra.TIMESTAMP", System.currentTimeMillis());
					localIntent.putExtra("com.mivorio.dev695461.app856365.extra.AUDIO_CACHE_FILENAME", currentFilename);
					startService(localIntent);
				}
			}
		}
	}

	@Override
	public boolean deleteCached(String fromUri) {
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			if (cache.isCached(fromUri)) {
				final String path = cache.getPath(fromUri);
				if (path != null && path.length() > 0) {
					File fd = new File(path);
					if (fd.exists()) {
						AsyncFileDeleter deleter = new AsyncFileDeleter(new AsyncFileDeleter.DeleteResultCallback() {
							@Override
							public void onResult(boolean result) {
								if (result) {
									cache.setDownloaded(fromUri, false);
									cache.setStatus(fromUri, CacheItem.CacheState.READY);
									broadcastDeleted(fromUri, path);
								} else {
									broadcastFileError(fromUri, getString(R.string.unable_to_delete_file, path));
								}
							}
						});
						deleter.execute(path);
						return true;
					}
					cache.setDownloaded(fromUri, false);
					cache.setStatus(fromUri, CacheItem.CacheState.READY);
				}
				return true;
			}
		}
		return false;
	}
}
