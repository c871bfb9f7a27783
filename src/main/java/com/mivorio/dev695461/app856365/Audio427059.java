package com.mivorio.dev695461.app856365;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Music playlist user interface.
 */
public class Audio427059 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Name of the private SharedPreferences file that getPrefs opens for the persisted repeat and
     * shuffle modes; it is separate from the activity-keyed store returned by getPreferences,
     * which holds the list scroll position.
     */
    private static final String ACTIVITY_ID = "com.mivorio.dev695461.app856365.AudioActivity";

    /**
     * File name given to the playlist manager for every load, expand and save request and for the
     * load intent nested in download-then-play requests; all of these must name the same file, or
     * a list saved by one path would not be found by the others.
     */
    private static final String PLAYLIST_FILENAME = "Audio427059_playlist.json";

    /**
     * Set as the cache service's current file right after the cache connection is made.
     */
    private static final String CACHE_FILENAME = "Audio427059_cache.dat";

    /**
     * Read from the launching intent only when there is no saved state, so a recreated activity
     * does not start the track again; -1 means no track was asked for.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    /**
     * These keys carry the status text, a pending refresh spinner, the refresh menu availability
     * and the expandable flag through onSaveInstanceState into onCreate, so a recreated screen has
     * them before it chooses how to get its playlist.
     */
    private static final String EXTRA_STATUS_TEXT = "StatusText";
    private static final String EXTRA_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String EXTRA_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String EXTRA_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * The stored values are enum constant names that getShuffleMode and getRepeatMode read back
     * with valueOf, so renaming a ShuffleMode or RepeatMode constant would stop values already
     * saved from parsing.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Keys in the activity-keyed preferences written by savePlaylistState on pause and on refresh;
     * refreshList reads listIndex back and scrolls to that row.
     */
    private static final String VIEW_LIST_INDEX = "listIndex";
    private static final String VIEW_PLAYER_STATE = "playerState";
    private static final String VIEW_CURRENT_TRACK = "currentTrack";

    /**
     * Ids for the managed showDialog mechanism: onCreateDialog builds each dialog once, and
     * onPrepareDialog refills it on every showDialog call, which is also where the track info
     * fetch starts.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_FETCHING_INFO = 3;

    /**
     * Used as the menu group id when the entry is added and as the case value when it is selected;
     * the item id of every context entry carries the track index, and group ids 1 to 3 double as
     * the permission request codes for ringtone, notification and alarm.
     */
    private static final int CONTEXT_TRACK_INFO = 6;

    /**
     * Request code for the system write settings screen; onActivityResult matches it to continue
     * the pending sound request.
     */
    private static final int WRITE_SYSTEM_SETTINGS_REQUEST = 50;
    
    private static boolean loggingEnabled = true;
    
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    /**
     * Task for bringing the cache states in line with the playlist and the player.
     */
    final class CacheSyncTask extends AsyncTask {

        /** Host activity. */
        Audio427059 activity;

        /**
         * Runs off the UI thread and walks the playlist, bringing each cached entry's download
         * flag and state in line with the files on disk and, when the audio service is bound, with
         * what that service is playing. It reads the activity's fields directly and returns a
         * Boolean that tells onPostExecute whether any row changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {

            final Playlist playlist = activity.playlist;
            boolean changed = false;

            // Both the playlist and a connected cache service are required; otherwise nothing is
            // touched and false is returned.
            if (playlist != null && activity.audioCacheService != null) {
                final AudioCacheService audioCacheService = activity.audioCacheService;
                // Read once per run: the first flag decides whether a downloaded flag may stay
                // set, the second whether queued entries go back into the download queue.
                final boolean cacheCellular = NetworkState.isCacheAllowed();
                final boolean deleteCellular = NetworkState.isDownloadAllowed();
                AudioItem currentItem = null;

                // Play states are reconciled only while the audio service is bound; the branch
                // below checks downloads alone.
                if (activity.audioService != null) {
                    // Are we playing the specified playlist?
                    boolean playingThisList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, rows are compared with an empty item
                    // instead of the service's current track, so no row of this list takes on the
                    // other list's playing state.
                    AudioItem playingItem = playingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // Checking isCancelled on every pass lets the cancel(true) in onStop end a
                    // long scan early; rows already updated stay updated.
                    for (int count = activity.playlist.size(), i = 0; i < count
                            && !isCancelled(); i++) {
                        currentItem = activity.playlist.getItem(i);
                        if (currentItem != null) {
                            final String url = currentItem.url;
                            final boolean nowPlaying = currentItem.isSameAs(playingItem);

                            // Only URLs the cache service holds state for are reconciled; other
                            // rows are left alone.
                            if (audioCacheService.isLoaded(url)) {
                                // Get the state of this item in the cache.
                                final CacheItem item = audioCacheService.getCacheItem(url);
                                // A downloaded flag stays set only when caching is allowed and the
                                // entry names a nonempty file that exists under the cache path; a
                                // missing file or disallowed caching clears the flag and marks the
                                // list changed.
                                if (item.downloaded) {
                                    if (cacheCellular && (audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(audioCacheService.getCachePath(item.fileName)).exists())) {
                                        // The cached file is still there, nothing to do.
                                    } else {
                                        audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An entry in the DOWNLOADED state without the flag is
                                    // repaired either way: the flag is set when its file passes
                                    // the same checks, otherwise the state falls back to NONE, and
                                    // the list counts as changed in both cases.
                                    if (cacheCellular && (audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(audioCacheService.getCachePath(item.fileName)).exists())) {
                                        audioCacheService
                                                .setDownloaded(url, true);
                                    } else {
                                        // It's not on the device.
                                        // Reset the cache state to none.
                                        audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // This state chooses between putting a queued entry back into the
                                // download queue and demoting a stale playing or streaming mark to
                                // STOPPED.
                                final CacheItem.CacheState cacheState = item.state;

                                // Queued entries are re-enqueued only when downloads are allowed
                                // and the item is downloadable and not a live stream; the else
                                // branch marks STOPPED any row still flagged PLAYING or STREAMING
                                // that is not the service's current track of this list.
                                if (deleteCellular && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
                                        // Only do it for remote items.
                                        audioCacheService
                                                .enqueueDownload(currentItem.url);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playingThisList || !nowPlaying)) {
                                    // Marked as now playing, but no longer is.
                                    // Set state to Stopped.
                                    audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Is this the current track?
                            if (playingThisList && nowPlaying) {
                                // The row the service is on gets STREAMING or PLAYING while the
                                // service plays and PAUSED while it is paused; in any other
                                // service state the row keeps what the checks above left.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        audioCacheService.setStatus(
                                                url,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService
                                                .setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    audioCacheService
                                            .setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Not playing, just update the local cache status.

                    for (int count = activity.playlist.size(), i = 0; i < count
                            && !isCancelled(); i++) {
                        // Without a bound audio service only the download flag and the DOWNLOADED
                        // state are reconciled, with the same file checks as above; play states
                        // are left as they are.
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.url;
                            if (audioCacheService.isLoaded(url)) {
                                // Get the state of this item in the cache.
                                final CacheItem cacheItem = audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    if (cacheCellular && (audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCacheService.getCachePath(cacheItem.fileName)).exists())) {
                                        // The cached file is still there, nothing to do.
                                    } else {
                                        audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheCellular && (audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCacheService.getCachePath(cacheItem.fileName)).exists())) {
                                        audioCacheService.setDownloaded(url, true);
                                    } else {
                                        // It's not on the device.
                                        // Reset the cache state to none.
                                        audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    final AudioCacheService audioCacheService = activity.audioCacheService;
                }
            }

            // Boxed so the untyped AsyncTask can hand it to onPostExecute, which unboxes it.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            final Boolean changedResult = (Boolean) result;

            // The list is redrawn only when the task was not cancelled, something changed and the
            // RecyclerView exists; notifyDataSetChanged rebinds every row so each one shows its
            // new cache state.
            if (!isCancelled() && changedResult && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receiver class for AudioService broadcast intents.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Every broadcast is ignored unless the service's playlist is the same as this screen's,
         * so playback of another list never moves these controls; the rest dispatches on the
         * action string.
         */
        @Override
        public void onReceive(Context arg0, Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                // Not the playlist we're playing.
                return;
            }

            if ("com.mivorio.dev695461.app856365.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent
                        .getStringExtra("com.mivorio.dev695461.app856365.extra.STATE");
                intent.getIntExtra("com.mivorio.dev695461.app856365.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the name of a PlayerState constant, because valueOf
                // throws for a null or unknown name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);

                switch (state) {
                    // A track is starting: the title comes from the service, the pause button
                    // shows, blinking stops, and the seek bar and time go back to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // The seek bar is looked up again because onStop clears the field; the title
                    // is blanked unless it already shows the no-track text, which is kept.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // updateSeekAndButtons reloads duration and position and schedules
                    // progressUpdater, which then ticks once a second while the service plays.
                    case Playing:
                        updateSeekAndButtons();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // While paused, the current time view blinks until a Preparing, Stopped or
                    // Playing state calls stopBlinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        final BlinkTimer blinkTimer = Audio427059.this.blinkTimer;
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }

                // Every state change also rebinds all rows, so their state indicators follow the
                // player.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev695461.app856365.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts move the seek bar and the time text together; a missing
                // extra reads as 0.
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.mivorio.dev695461.app856365.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.mivorio.dev695461.app856365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent
                        .getStringExtra("com.mivorio.dev695461.app856365.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no-track string. Real text arriving while the
                // service is stopped blanks the title unless the title currently shows the
                // no-track string; for example, "Song A" arriving after a stop over an old title
                // "Song B" leaves the title empty.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    final AudioService.PlayerState state = audioService.getPlayerState();
                    if (state == AudioService.PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev695461.app856365.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev695461.app856365.broadcast.ERROR".equals(action)) {
                // Errors replace the title text; a broadcast without a message changes nothing.
                final String error = intent
                        .getStringExtra("com.mivorio.dev695461.app856365.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Receiver class for PlaylistManager service broadcast intents.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Handles the playlist manager's replies to the load, expand and save requests sent by
         * startPlaylistLoad, expandPlaylist and savePlaylist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev695461.app856365.Audio427059.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced, because it must compare the
                // service's list with the list this screen showed until now; a service with no
                // list counts as the same.
                final boolean currentListSameAsLoadedList;

                if (audioService != null) {
                    // Is the audio service's list the same one as ours?
                    currentListSameAsLoadedList = (audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(
                            playlist);
                } else {
                    currentListSameAsLoadedList = false;
                }

                // The stored modes are read first and forced onto the new list, so a loaded list
                // cannot bring back a mode the user has since changed.
                Playlist.RepeatMode repeatMode = Audio427059.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio427059.this.getShuffleMode();
                // The new list comes through the manager's static current playlist rather than in
                // the intent; a null there leaves the screen unchanged.
                final Playlist newPlaylist = Audio427059_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Runs after the field is set: it lines the service's list up with the new
                    // one, moving the current index to the track still playing, and hands the new
                    // list to the service.
                    adoptServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Saves the loaded list back through the manager at once.
                    savePlaylist();

                    if (currentListSameAsLoadedList) {
                        // The audio service plays the same list, so hand it the loaded one.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Controls are refreshed for the new list, and the time blink restarts when
                    // the service is paused on this list.
                    updateSeekAndButtons();
                    final BlinkTimer blinkTimer2 = blinkTimer;
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (blinkTimer2 != null) {
                            blinkTimer2.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev695461.app856365.Audio427059.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist could be loaded, so expand it.
                expandPlaylist();
            } else if ("com.mivorio.dev695461.app856365.Audio427059.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, except that nothing is saved here, because the expand
                // request asked the manager to save after expanding; the refresh spinner stops
                // even when no list came back.
                final boolean currentListSameAsLoadedList;

                if (audioService != null) {
                    // Is the audio service's list the same one as ours?
                    currentListSameAsLoadedList = (audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(
                            playlist);
                } else {
                    currentListSameAsLoadedList = false;
                }

                Playlist.RepeatMode repeatMode = Audio427059.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio427059.this.getShuffleMode();
                final Playlist newPlaylist = Audio427059_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    adoptServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (currentListSameAsLoadedList) {
                        // The audio service plays the same list, so hand it the expanded one.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.mivorio.dev695461.app856365.Audio427059.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev695461.app856365.Audio427059.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra is parsed with valueOf, so it must be a PlaylistStatus name;
                // only a failed expansion has a visible effect, which is stopping the spinner
                // started by expandPlaylist.
                final String stateName = intent
                        .getStringExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.STATUS");
                if (stateName != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(stateName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receiver class for AudioCacheService broadcast intents.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context arg0, Intent intent) {

        }
    }

    /**
     * Receiver class for SetRingtone service broadcast intents.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        /**
         * Registered in onStart for the SetRingtoneService results that setAsSound triggers; both
         * outcomes are consumed without feedback.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev695461.app856365.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // No feedback is shown.
            } else if ("com.mivorio.dev695461.app856365.SetRingtoneService.ERROR".equals(action)) {
                // No feedback is shown.
            }
        }
    }

    /**
     * Handler for posting work to the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Runnable for updating the progress while playing a file.
     */
    private Runnable progressUpdater = new Runnable() {

        // Polls the service for its position, shows it on the seek bar and as text, and posts
        // itself again one second later only while the service is still playing. The loop
        // therefore ends by itself on pause or stop, and updateSeekAndButtons starts it again.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int currentPosition = audioService.getPosition();
                    // -1 means the service reports no position; the text then shows 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Check back in another second.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Rotation of the default screen. One of Surface.ROTATION_0, Surface.ROTATION_90,
     * Surface.ROTATION_180 or Surface.ROTATION_270.
     */
    private int rotation = -1;

    /**
     * The current playlist.
     */
    private Playlist playlist;

    /**
     * Ask for permission to write to the external storage, or set the sound if it is already granted.
     *
     * @param requestType Request code for the sound type (1 ringtone, 2 notification, 3 alarm).
     * @param trackIndex Index of the track within the playlist.
     */
    private void ensureStoragePermission(final int requestType,
    	    final int trackIndex) {
    	// Stored before asking, because onRequestPermissionsResult receives only the request code;
    	// the request type itself serves as that code, so 1, 2 and 3 map back to ringtone,
    	// notification and alarm there.
    	pendingPermissionRequest = requestType;
    	pendingPermissionSound = trackIndex;
    	// Without storage access the sound is set later from onRequestPermissionsResult, and if
    	// the user has refused before, an explanation dialog comes first and the system request
    	// follows only its positive button; with access already held the sound is set below at
    	// once.
    	if (ContextCompat.checkSelfPermission(this,
    		    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
    		// Should we show an explanation?
    		if (ActivityCompat.shouldShowRequestPermissionRationale(this,
    			    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
    		    // Show an explanation first, then request the permission if the user agrees.
    		    final DialogInterface.OnClickListener onDismissListener = new DialogInterface.OnClickListener() {

    			    @Override
    			    public void onClick(final DialogInterface dialog,
    				    final int which) {
    				    // The default label falls through to the negative case, so any button
    				    // except the positive one drops the pending request.
    				    switch (which) {
    					    default:
    					    case DialogInterface.BUTTON_NEGATIVE:
    						    pendingPermissionRequest = -1;
    						    pendingPermissionSound = -1;
    						    break;
    					    case DialogInterface.BUTTON_POSITIVE:
    						    // pendingPermissionRequest still holds requestType here, so the
    						    // result comes back under the same code.
    						    ActivityCompat
    							    .requestPermissions(
    								    Audio427059.this,
    								    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
    								    pendingPermissionRequest);
    						    break;
    				    }
    			    }
    		    };
    		    // Dismissing the explanation without pressing a button also drops the pending
    		    // request.
    		    final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

    			    @Override
    			    public void onCancel(final DialogInterface dialog) {
    				    pendingPermissionRequest = -1;
    				    pendingPermissionSound = -1;
    			    }
    		    };
    		    // Both buttons share one click listener, which tells them apart by the which
    		    // argument.
    		    showPermissionDialog(
    			    getString(R.string.file_save_permission_request),
    			    onDismissListener, onCancelListener);
    		} else {
    		    // No explanation needed, we can request the permission.
    		    ActivityCompat.requestPermissions(this,
    			    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
    			    requestType);
    		}
    	} else {
    		// Permission has already been granted
    		switch (requestType) {
    			// Access already held: the request type maps to a RingtoneManager type and the
    			// sound is set now; an unknown type does nothing, and the pending values are
    			// cleared either way.
    			case 1:
    				setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
    				break;
    			case 2:
    				setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
    				break;
    			case 3:
    				setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
    				break;
    			default:
    				break;
    		}
    		pendingPermissionRequest = -1;
    		pendingPermissionSound = -1;
    	}
    }

    /**
     * Request the WRITE_SETTINGS permission.
     * @param permissionType Type of permission this pertains to.
     * @param trackIndex Index of the track within the playlist.
     */
    private void requestWriteSettingsPermission(final int permissionType, final int trackIndex) {
        // Saved so onActivityResult can continue once the user returns from the system screen,
        // leading on to ensureStoragePermission with the same type and track. For example, asking
        // for track 4 as the ringtone stores 1 and 4, and after both grants setAsSound(4,
        // TYPE_RINGTONE) runs.
        pendingPermissionRequest = permissionType;
        pendingPermissionSound = trackIndex;
        
        final DialogInterface.OnClickListener onDismissListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // As in ensureStoragePermission, any button except the positive one clears the
                // pending request.
                switch (which) {
                    default:
                        case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingPermissionSound = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // Start the system activity for doing this.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings screen on this app's own entry, and
                        // WRITE_SYSTEM_SETTINGS_REQUEST lets onActivityResult recognise the
                        // return.
                        intent.setData(Uri.parse("package:com.mivorio.dev695461.app856365"));
                        startActivityForResult(intent, WRITE_SYSTEM_SETTINGS_REQUEST);
                        break;
                    }
                }
            }
        };
        final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(final DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionSound = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), onDismissListener, onCancelListener);
    }
    
    /**
     * Whether a permission request is in progress, and if so what type.
     */
    private int pendingPermissionRequest = -1;

    /**
     * Track index waiting for the permission result.
     */
    private int pendingPermissionSound = -1;

    /**
     * Text currently shown as the track title.
     */
    private String statusText;

    /**
     * Toast to use for displaying messages.
     */
    private Toast toast = null;

    /**
     * Item whose track info is being fetched.
     */
    AudioItem pendingItem;

    /**
     * Toolbar background color.
     */
    private int toolbarColor;

    /**
     * Color of normal icons.
     */
    private int normalIconColor = 0xDFFFFFFF;

    /**
     * Color of dimmed icons.
     */
    private int accentIconColor = 0xDFFFFFFF;

    /**
     * Current time text view.
     */
    private TextView currentTimeView;

    /**
     * Total time text view.
     */
    private TextView totalTimeView;

    /**
     * Current track title text view.
     */
    private TextView trackTitleView;

    /**
     * Seek bar for the current track.
     */
    private SeekBar seekBar;

    /**
     * Play button.
     */
    private ImageButton playButton;

    /**
     * Pause button.
     */
    private ImageButton pauseButton;

    /**
     * Value passed to AppInfo when building the default share text.
     */
    int activityColor = -1;

    /**
     * Type of stream files to play.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Whether we've got the audio service connection.
     */
    private boolean serviceBound = false;

    /**
     * Connection to the player service.
     */
    private AudioService audioService;

    /**
     * Receiver for audio service broadcasts.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Receiver for playlist manager broadcasts.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Receiver for SetRingtoneService broadcasts.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Whether we've got the cache service connection.
     */
    private boolean cacheBound;

    /**
     * Connection to the audio cache service.
     */
    private AudioCacheService audioCacheService;

    /**
     * Whether a connection to the audio service has been requested.
     */
    private boolean serviceBinding = false;

    /**
     * Blinks the current time view while paused.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick applies the current phase and then flips it, so the view alternates between
        // visible and invisible; stopBlinking stops the timer and forces the view visible so it is
        // not left hidden.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Local broadcast manager.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Task for fetching track info.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Whether tracks can be set as the ringtone.
     */
    private boolean ringtoneEnabled = false;

    /**
     * Whether tracks can be set as the notification sound.
     */
    private boolean notificationEnabled = false;

    /**
     * Whether tracks can be set as the alarm sound.
     */
    private boolean alarmEnabled = false;

    /**
     * Task for syncing the cache states.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Last address for which fetching track info failed.
     */
    volatile String lastBadHtml;

    /**
     * Whether the share icon is visible in the action bar.
     */
    private boolean shareMenuVisible = true;

    /**
     * Whether the share operation is enabled.
     */
    private boolean shareEnabled = true;

    /**
     * RecyclerView for our audio items.
     */
    protected RecyclerView recyclerView;

    /**
     * LayoutManager for our audio item recyclerView.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Whether we're currently showing the dialog about current track info.
     */
    boolean showingTrackInfo;

    /**
     * Whether we're retaining our instance state for a configuration change.
     */
    private boolean retainingInstance;

    /**
     * Track scroll position for track info.
     */
    int trackInfoScrollY;

    /**
     * Item to automatically play on startup.
     */
    private int autoPlayTrack = -1;

    /**
     * Whether we should automatically start playing when the list is ready.
     */
    private boolean autoPlayPending;

    /**
     * Current phase of the time view blink.
     */
    private boolean blinkVisible = false;

    /**
     * Refresh option menu item.
     */
    private MenuItem refreshItem;

    /**
     * Track info shown in the track info dialog.
     */
    String trackInfoTitle;
    /**
     * These strings, together with trackInfoTitle, are set by the tag callback or showTrackInfo,
     * read by onPrepareDialog, and saved and restored with the instance state so the dialog
     * content survives recreation.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set when the spinner is requested before the refresh menu item exists; onCreateOptionsMenu
     * then starts it. It is also kept in the instance state.
     */
    private boolean refreshSpinning;
    /**
     * Whether the refresh menu item is kept; it becomes true once the playlist is found to be
     * expandable.
     */
    private boolean refreshAvailable;
    /**
     * Chooses the load or expand path in onCreate and onRestart, and whether onStop saves the
     * list.
     */
    private boolean playlistExpandable;
    /**
     * Bound in onStart and in playTrackAt, and unbound in onStop.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            // The binder hands out a reference to the service; the null checks that follow allow
            // for that reference being empty.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Change button image and visibility according to current state
            updateSeekAndButtons();
            
            // On connecting while the service is paused on this list, the time blink restarts.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // Reconciles the two lists. A service with no list or an empty one takes this list
            // without autoplay; a service already on the same list keeps its own object, which
            // this screen and its adapter then share so the current index and order stay in step.
            if (playlist != null && audioService != null) {
                // Get audio service's playlist.
                final Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    // No current list, set it to our list.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSameAs(audioPlaylist)) {
                        // The two lists are the same; use the audio service's one.
                        playlist = audioPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        final PlaylistAdapter theAdapter = ((PlaylistAdapter) recyclerView
                                .getAdapter());
                        if (theAdapter != null) {
                            theAdapter.setPlaylist(audioPlaylist);
                        }
                    }
                }
                // If there's a pending autoplay track,
                // this is where we try playing it.
                if (autoPlayTrack >= 0) {
                    // A pending autoplay runs now that the service exists. autoPlayTrack takes
                    // priority over autoPlayPending, and both are cleared so a later reconnect
                    // does not start playback again.
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Select the first track.
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            
            // The indicators follow the stored modes on every connection.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService field keeps its reference until
            // onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            // Same binder pattern as the playback connection; the cache state is loaded before the
            // current file is set.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.load("audio_cache.dat");
            audioCacheService.setCurrentFile(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Disconnection also drops the cache controller.
            cacheBound = false;
            playlistLoadTask = null;
        }
    };

    /**
     * Cache controller, cleared when the cache service disconnects.
     */
    private CacheController playlistLoadTask;

    /**
     * Inflated in onCreateDialog; onPrepareDialog fills it, and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;

    /**
     * The share item is pinned to the action bar with its icon or removed entirely. The refresh
     * item is kept only when the playlist is expandable, and a spinner requested before the menu
     * existed starts now that refreshItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshAvailable) {
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Each time the menu opens, the submenu entries matching the stored modes are ticked.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                final MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                // Any repeat mode other than ONE_TRACK and ALL_TRACKS ticks the off entry.
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                final MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items handled here return true. The shuffle entries are applied but leave handled false, so
     * super also sees them, and unknown items go to super alone.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Stop goes to the service as an intent carrying its stop action, whatever list it
            // plays; with no bound service nothing is sent.
            case R.id.stop:
                // Is anything playing?
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is saved before expanding, so refreshList can scroll back to it
            // when the expanded list arrives.
            case R.id.refresh:
                // Save our state so we can restore it after looking for
                // whatever's new.
                savePlaylistState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Builds the share text. With a service track it is the now-playing text wrapped in
            // listening_to, plus the item's URL when it is a web link; otherwise it is this list's
            // current item through describeItem; an empty result falls back to listening_to with
            // the app name.
            case R.id.share: {
                String status = "";

                // Is someone playing something?
                if (audioService != null && audioService.hasTrack()) {
                    String text = audioService.getNowPlayingText();
                    if ((text != null && text.length() > 0)
                            && !text.equals(getString(R.string.no_track))) {
                        status = getString(R.string.listening_to, text);
                    }

                    // Does it have a URL?
                    final AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null) {
                        if (item2.isWebLink()) {
                            if (status.length() > 0) {
                                status += " ";
                            }
                            status += item2.url;
                        }
                    }
                } else {
                    // A current index of -1 means no track is selected, which leaves status empty
                    // and leads to the app-name text.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem item2 = playlist.getCurrentItem();
                        status = describeItem(item2);
                    }

                }

                if (status.length() == 0) {
                    status = getString(R.string.listening_to, AppInfo.getAppName(
                            this, activityColor));
                }

                // Shared as plain text through ACTION_SEND, so the user picks the receiving app.
                final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, status);
                startActivity(sendIntent);

                handled = true;
                break;
            }
            // Repeat entries need a playlist; without one they count as unhandled and fall through
            // to super.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            default:
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Only an expandable list is reconsidered on restart. An EXPANDED status triggers a fresh
     * expansion, and a SAVED status a load of the saved list no older than 86,400,000 ms, which is
     * 24 hours.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads are resumed before the playlist work begins.
        if (playlistExpandable) {
            AdManager.resume();
            final PlaylistStatus status = Audio427059_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write settings screen continues the pending sound request only when
        // the permission is now held and both pending values are set; otherwise the request is
        // dropped.
        if (requestCode == WRITE_SYSTEM_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionSound != -1) {
                    ensureStoragePermission(pendingPermissionRequest, pendingPermissionSound);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionSound = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns "audio_event": the lowercased type name followed by "_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();

            // With a bound service, play first hands this screen's list to the service, so
            // pressing play switches the service to this list and starts at its current index, or
            // at 0 when there is no list.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    final Intent intent = new Intent(
                            audioService.getPlayAction(), null, this, audioService
                            .getClass());
                    intent.putExtra("com.mivorio.dev695461.app856365.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev695461.app856365.extra.PLAYER_TYPE",
                            0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause and stop are sent to the service whichever list it plays.
                if (audioService != null) {
                    final Intent intent = new Intent(
                            audioService.getPauseAction(), null, this, audioService
                            .getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(
                            audioService.getStopAction(), null, this, audioService
                            .getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // With this list in the service, previous and next go to the service; otherwise
                // only this list's current index moves and the rows are redrawn, without starting
                // playback.
                if (isPlayingCurrentPlaylist()) {
                    final Intent intent = new Intent(
                            audioService.getPreviousAction(), null, this, audioService
                            .getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter theAdapter = recyclerView
                                .getAdapter();
                        if (theAdapter != null) {
                            theAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // Is the current playlist active in the audio service?
                if (isPlayingCurrentPlaylist()) {
                    final Intent intent = new Intent(
                            audioService.getNextAction(), null, this, audioService
                            .getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter theAdapter = recyclerView
                                .getAdapter();
                        if (theAdapter != null) {
                            theAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles shuffle and shows a toast naming the new mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onItemClick(int trackIndex) {
        // Negative indexes are ignored.
        if (trackIndex < 0) {
            return;
        }

        playTrackAt(trackIndex);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the "material" key.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio427059_activity_title);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // The content ad is loaded into the same layout used in onCreate.
        final LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A background of -1 means no swatch, so the controls keep their background; the
        // foreground colour is applied either way, and -1 there means the toolbar theme's colour.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(foregroundColor);
    }

    /**
     * Builds "title (album, artist, year)" from the parts that are present, followed by a space
     * and the URL for web links; without a title it uses the URL alone. For example, title
     * "Intro", album "Live", artist "Band" and no year give "Intro (Live, Band)", and the result
     * is wrapped in listening_to.
     */
    private String describeItem(AudioItem browserItem) {
        String status = "";
        if (browserItem != null) {
            String origStatus = browserItem.title;
            if (origStatus != null && origStatus.length() > 0) {
                status = origStatus;
                final String album = browserItem.album;
                final String artist = browserItem.artist;
                final String year = browserItem.year;
                String detail = "";
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // The bracket is added only when at least one of the three parts is nonempty, and
                // commas go only between parts that are present.
                if (hasAlbum || hasArtist || hasYear) {
                    detail += " (";
                    if (hasAlbum) {
                        detail += album;
                        if (hasArtist) {
                            detail += ", " + artist;
                        }
                        if (hasYear) {
                            detail += ", " + year;
                        }
                    } else if (hasArtist) {
                        detail += artist;
                        if (hasYear) {
                            detail += ", " + year;
                        }
                    } else if (hasYear) {
                        detail += year;
                    }
                    detail += ")";
                }
                status += detail;
                // Does it have a URL worth sharing?
                if (browserItem.isWebLink()) {
                    if (status.length() > 0) {
                        status += " ";
                    }
                    status += browserItem.url;
                }
            } else {
                final String url = browserItem.url;
                if (url != null && url.length() > 0) {
                    status = browserItem.url;
                }
            }
        }

        // The result is wrapped in the listening_to string, unless it is empty.
        return status.length() > 0 ? getString(R.string.listening_to, status) : "";
    }

    private void setTrackTitle(final String description) {
        // statusText is kept even when the view is missing, because other code compares it with
        // the no-track text and saves it in the instance state.
        statusText = description;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(description);
        }
    }

    /**
     * The views are looked up lazily and cached; onStop and playTrackAt clear some of these
     * caches, so a lookup can happen again later.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }

    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * The seek bar is looked up fresh on each call. When this list is the service's, the bar is
     * enabled with the track duration as its maximum, position and times are shown, polling is
     * scheduled while playing, and a seek listener is installed; otherwise every control returns
     * to the no-track state and the rows are redrawn.
     */
    private void updateSeekAndButtons() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Are we currently playing?
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    final int duration = audioService
                            .getDuration();
                    // The maximum is the track duration, in the same units as getPosition
                    // and seekTo.
                    seekBar.setMax(duration);

                    // The title is taken from the service only when none has been set or it still
                    // shows the no-track text, so a blanked or error title stays.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // update progress and time
                    final int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // A duration of -1 shows as 0:00.
                    final int duration2 = audioService
                            .getDuration();
                    setTotalTimeText(duration2 != -1 ? TimeFormat
                            .format(duration2) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar
                        .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                                    @Override
                                    public void onStopTrackingTouch(
                                            SeekBar seekBar) {
                                        // Do nothing.
                                    }

                                    @Override
                                    public void onStartTrackingTouch(
                                            SeekBar seekBar) {
                                        // Do nothing.
                                    }

                                    @Override
                                    public void onProgressChanged(
                                            SeekBar seekBar, int progress,
                                            boolean fromUser) {
                                        // Only drags by the user seek, and only when this list is
                                        // playing, so the setProgress calls from the receivers and
                                        // the poller never feed back into the service; the time
                                        // text follows the thumb either way.
                                        if (fromUser) {
                                            if (audioService != null) {
                                                // Only seek if our playlist is the one playing.
                                                if (isPlayingCurrentPlaylist()) {
                                                    audioService
                                                            .seekTo(progress);
                                                }

                                                // Update display to current
                                                // position.
                                                setCurrentTimeText(TimeFormat
                                                        .format(progress));
                                            }
                                        }
                                    }
                                });

                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                // We're not playing anything.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                final RecyclerView.Adapter adapter = recyclerView
                        .getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // A playing state counts only when the service plays this list; the play and pause buttons
        // are shown one at a time.
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void stopBlinking() {
        if (blinkTimer != null) {
            // Nothing happens until the time view has been looked up; forcing it visible undoes a
            // blink phase that left it hidden.
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void startRefreshSpinner() {
        // Before the menu exists, the request is remembered in refreshSpinning and applied in
        // onCreateOptionsMenu; once it is applied the flag is cleared.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            // Removing the action view brings back the plain refresh icon; the pending flag is
            // cleared even without a menu item.
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
        }
        refreshSpinning = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set while a configuration change retains the instance; onPause clears it again.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onDestroy() {
        // A running info fetch is cancelled and dropped along with the pending item.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;
        audioService = null;

        // The blink timer is stopped before the activity goes away.
        blinkTimer.stop();

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The scroll position, player state and current track are saved on every pause.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // streamType is refreshed from the podcast preferences on each start.
        streamType = PodcastPreferences.getPlayerType(this);

        // serviceBinding prevents a second bind while one is still pending; BIND_AUTO_CREATE also
        // creates the service when it is not running.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // Start the service if it isn't already running
            final Intent intent = new Intent("com.mivorio.dev695461.app856365.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev695461.app856365.extra.PLAYER_TYPE",
                    0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created and registered on each start because onStop unregisters and nulls
        // them; they use the local broadcast manager from onCreate, so only broadcasts sent inside
        // the app arrive.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev695461.app856365.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev695461.app856365.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev695461.app856365.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev695461.app856365.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev695461.app856365.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager
                        .registerReceiver(audioServiceReceiver,
                                filter);
            }
        }

        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev695461.app856365.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev695461.app856365.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager
                        .registerReceiver(setRingtoneReceiver,
                                filter);
            }
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev695461.app856365.Audio427059.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev695461.app856365.Audio427059.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev695461.app856365.Audio427059.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev695461.app856365.Audio427059.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev695461.app856365.Audio427059.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager
                        .registerReceiver(playlistManagerReceiver,
                                filter);
            }
        }

        // Controls are brought in line with the current state before the connection callback
        // arrives.
        updateSeekAndButtons();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // A fetch still in progress is saved as a parcel, so onCreate can treat the track info as
        // being restored.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo",
                    pendingItem);
        }

        // The last failed address is kept so a recreated screen still skips it.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo",
                showingTrackInfo);
        // The scroll offset is captured only while the track info dialog is open.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY",
                        trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle",
                trackInfoTitle);
        outState.putString("TrackInfoAlbum",
                trackInfoAlbum);
        outState.putString("TrackInfoArtist",
                trackInfoArtist);
        outState.putString("TrackInfoYear",
                trackInfoYear);
        outState.putString(
                "TrackInfoShoutcast",
                trackInfoShoutcast);
        outState.putString("TrackInfoDescription",
                trackInfoDescription);
        outState.putBoolean(EXTRA_START_PROGRESS_WHEN_ACTION_READY,
                refreshSpinning);
        outState.putBoolean(EXTRA_NEED_REFRESH_ACTION,
                refreshAvailable);
        outState.putBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE,
                playlistExpandable);
        outState.putString(EXTRA_STATUS_TEXT,
                statusText);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved for next time unless the manager is already saving or
        // expanding.
        if (playlistExpandable) {
            // Save the list for next time.
            if (!Audio427059_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // And terminate whatever background tasks we've got running.
        if (cacheSyncTask != null) {
            // The cache sync task is cancelled so it stops scanning once the screen is no longer
            // visible.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds whether the connection completed or is still pending, matching the bind in
        // onStart or playTrackAt.
        if (serviceBound || serviceBinding) {
            // Detach our existing connection.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These view caches are cleared so they are looked up again after the next start.
        trackTitleView = null;

        seekBar = null;

        // The spinner is removed here, since the receiver that would stop it on PLAYLIST_EXPANDED
        // has just been unregistered.
        stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio427059_activity_title);

        // The music controls layout is inflated into the stub; NO_ID keeps the inflated root's own
        // id, and the stub is hidden if nothing was inflated.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Every control button routes to onClick, which dispatches on the view id.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        final ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The adapter is attached later by refreshList.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // activityColor is filled once from AppInfo and later passed back when the fallback share
        // text is built.
        if (activityColor == -1) {
            activityColor = AppInfo.getAppNameId(this);
        }

        // True when the dialog was open or a fetch was in progress; the playlist load below then
        // passes a maximum age of 0 instead of 86,400,000 ms.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // Do we have a pending track info operation?
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString(EXTRA_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean(EXTRA_START_PROGRESS_WHEN_ACTION_READY);

            refreshAvailable = savedInstanceState.getBoolean(EXTRA_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE);
        }

        // Autoplay comes from the intent only on a fresh start.
        final Intent initialIntent = getIntent();
        if (initialIntent != null && savedInstanceState == null) {
            autoPlayTrack = initialIntent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);

            initialIntent.getBooleanExtra("fromNotification", false);
        }

        // autoPlayPending starts false on each creation.
        autoPlayPending = false;

        // Is the playlist manager already loading or expanding the playlist?
        if (!Audio427059_PlaylistManager.isLoadingOrExpanding(this)) {
            // If it's expandable, try to read the saved one first.
            playlistExpandable = (Playlist.isExpandable(this, R.array.Audio427059_track_types, R.array.Audio427059_track_files));
            if (playlistExpandable) {
                refreshAvailable = true;
                final long maxAgeMillis = (!showingTrackInfo && !restoringTrackInfo) ? 86400000L
                        : 0L;
                // Try to load one we may have saved earlier.
                startPlaylistLoad(maxAgeMillis);
            } else {
                // Get our initial list.
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // A fixed list is built at once from the four resource arrays, with the stored
                // modes and the class name as its id, and then shown.
                builder.path = "Audio427059/playlist_856365_695461_427059";
                final Playlist.PlaylistExpander filledBuilder = builder.addTracks(this,
                        R.array.Audio427059_track_files,
                        R.array.Audio427059_track_titles,
                        R.array.Audio427059_track_descriptions,
                        R.array.Audio427059_track_types);
                filledBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                filledBuilder.shuffleMode = getShuffleMode();
                filledBuilder.repeatMode = getRepeatMode();
                filledBuilder.id = getClass().getName();
                playlist = filledBuilder.build();
                refreshList();
            }
        } else {
            // Just waiting for it to come in.
            if (savedInstanceState == null) {
                // On a fresh start the flags are computed here; after recreation they came from
                // the saved state.
                refreshAvailable = playlistExpandable = Playlist.isExpandable(this, R.array.Audio427059_track_types, R.array.Audio427059_track_files);
            }

            // A running expansion shows the spinner, which is held back until the menu exists.
            if (Audio427059_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        // Get our rotation.
        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Applies the theme colours before any toolbar swatch arrives.
        applyToolbarColors(-1);
    }

    /**
     * Apply the toolbar foreground color to the music controls.
     *
     * @param color The foreground color, or -1 to take it from the toolbar theme.
     */
    private void applyToolbarColors(int color) {
        // -1 takes the primary colour of the toolbar theme, and normalIconColor stays unchanged
        // when the theme attribute is missing. The accent starts equal to it and becomes the
        // theme's secondary text colour when a theme exists; transport icons and text use the
        // normal colour, and the shuffle and repeat indicators use the accent.
        if (color == -1) {
            final int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                normalIconColor = color;
            }
        } else {
            normalIconColor = color;
        }
        accentIconColor = normalIconColor;
        final int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), normalIconColor);
        }
        final ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(normalIconColor);
        }
        final TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(normalIconColor);
        }
        final ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(normalIconColor);
        }
    }

    /**
     * Needs the RecyclerView. The first call attaches a PlaylistAdapter and later calls swap its
     * playlist; then the saved scroll index is restored and a pending autoplay is tried once with
     * a bound service.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio427059));
        } else {
            final PlaylistAdapter theAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (theAdapter != null) {
                theAdapter.setPlaylist(playlist);
            }
        }

        // Key it to our activity.
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // With nothing saved, the list scrolls to row 0.
            final int listIndex = prefs.getInt(VIEW_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Do we need to autoplay?
        if (playlist != null && audioService != null) {
            // A requested track starts only if the service is stopped, or is paused on another
            // list; for example, autoPlayTrack 3 with a stopped service plays track 3. The request
            // is cleared whether or not it started.
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSameAs(audioService
                        .getPlaylist());
                // Start it if the player is stopped, or paused on another list.
                if (audioService.isStopped()
                        || (audioService.isPaused() && !sameList)) {
                    playTrackAt(autoPlayTrack);
                }

                // We only get one chance to try this.
                autoPlayTrack = -1;
            } else {
                // With nothing pending the method returns before clearing anything; otherwise the
                // first track starts under the same stopped-or-paused rule.
                if (!autoPlayPending) {
                    return;
                }
                boolean sameList = playlist.isSameAs(audioService
                        .getPlaylist());
                // Start it if the player is stopped, or paused on another list.
                if (audioService.isStopped()
                        || (audioService.isPaused() && !sameList)) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // The layout manager returns -1 when no row is fully visible, and that is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            // Key it to our activity.
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt(VIEW_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        // The player state is stored by its enum name.
                        prefsEditor.putString(VIEW_PLAYER_STATE, playlist.playerState.name());
                        prefsEditor.putInt(VIEW_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before the caller
                    // continues.
                    prefsEditor.commit();
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Each creation inflates a fresh view and keeps it in trackInfoView for
                // onPrepareDialog; OK and cancel both clear showingTrackInfo, so the dialog is not
                // saved as open.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            }
            case DIALOG_FETCHING_INFO: {
                // Cancelling the progress dialog cancels the fetch and drops the pending item;
                // removeDialog discards the dialog so the next showDialog builds it anew and
                // onPrepareDialog starts a new fetch.
                ProgressDialog workingDialog = new ProgressDialog(this);
                workingDialog.setMessage(getString(R.string.getting_track_info));
                workingDialog.setIndeterminate(true);
                workingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;

                            removeDialog(DIALOG_FETCHING_INFO);
                        }
                    }
                });
                dialog = workingDialog;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        // Runs on every showDialog. The info dialog is filled from the trackInfo fields, and the
        // progress dialog starts the fetch for pendingItem.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    // Set title.
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty or missing title shows the track_has_no_title text.
                        titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Set artist.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistUnderline = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // The artist, album, year, Shoutcast and description sections follow one rule:
                    // for nonempty text the heading, line and text are shown together, otherwise
                    // all three are hidden.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistUnderline != null) {
                            artistUnderline.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistUnderline != null) {
                            artistUnderline.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    // Set album.
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumUnderline = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumUnderline != null) {
                            albumUnderline.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumUnderline != null) {
                            albumUnderline.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    // Set year.
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearUnderline = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearUnderline != null) {
                            yearUnderline.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearUnderline != null) {
                            yearUnderline.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    // Set Shoutcast.
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastUnderline = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastUnderline != null) {
                            shoutcastUnderline.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastUnderline != null) {
                            shoutcastUnderline.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    // Set description.
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionUnderline = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionUnderline != null) {
                            descriptionUnderline.setVisibility(View.VISIBLE);
                        }

                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                // Posted so the saved scroll offset is applied after the new text
                                // is in place; the offset is reset to 0 for each new fetch.
                                sv.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionUnderline != null) {
                            descriptionUnderline.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_FETCHING_INFO:
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams query the remote metadata, except for the address that failed
                    // last, which goes straight to an empty result so the request is not repeated.
                    if (item.type.isLiveStream()) {
                        // Live stream: fetch the Shoutcast metadata, unless that address failed before.
                        if (isNewHtml(item.url)) {
                            pendingItem = item;
                            final RemoteInfoTask.LoadCallback callback = new RemoteInfoTask.LoadCallback() {

                                @Override
                                public void onShoutcastInfo(ShoutcastInfo result
                                                        ) {
                                    showTrackInfo(item, result);
                                }

                                @Override
                                public void onError(String html, int code) {
                                    // The failing address is remembered so the next request for it
                                    // skips the network.
                                    lastBadHtml = item.url;
                                    showTrackInfo(item, ShoutcastInfo.empty());
                                }
                            };
                            // Kept in trackInfoTask so cancelling the progress dialog or onDestroy
                            // can cancel it.
                            final RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]
                                    {item.url});
                        } else {
                            // Show it like the page was found but had no metadata.
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        final TrackInfoCallback callback = new TrackInfoCallback() {

                            @Override
                            public void onTrackInfo(TrackInfo result) {
                                // A null or FAILED result goes through the error path.
                                if (result == null || result.result == TrackInfo.TagReadResult.FAILED) {
                                    error(null);
                                } else {
                                    // The tag tasks report on the main thread, so the read tags
                                    // are shown at once.
                                    trackInfoTask = null;
                                    // On success the fetch state is cleared, the progress dialog
                                    // removed, and the tags combined with the item's own title and
                                    // description before the info dialog opens scrolled to the
                                    // top.
                                    pendingItem = null;
                                    removeDialog(DIALOG_FETCHING_INFO);
                                    trackInfoTitle = item.title;
                                    trackInfoArtist = result.artist;
                                    trackInfoAlbum = result.album;
                                    trackInfoYear = result.year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            }

                            
                            // Clears the fetch state and posts the dialog removal and the error
                            // toast to the UI thread through handler.
                            public void error(String html) {
                                trackInfoTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_FETCHING_INFO);
                                            Toast.makeText(Audio427059.this,
                                                    getString(R.string.error_unable_to_get_track_info, item.title),
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        };

                        // Asset tracks are read through an asset file descriptor; with a folder
                        // the path becomes folder, a slash and the url, so folder "music" and url
                        // "a.mp3" open "music/a.mp3".
                        if (item.isAsset()) {
                            final AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                final String fileName = item.url;
                                final String folder = playlist != null ? playlist.folder : null;
                                // Use file name with folder name.
                                final String fileNameWithFolder = folder != null && !"".equals(folder)
                                        ? folder + "/" + fileName : fileName;
                                assetTask.execute(new AssetFileDescriptor[]
                                        {getAssets().openFd(fileNameWithFolder)});
                            } catch (IOException e) {
                                // A missing asset takes the same error path as a failed read.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_FETCHING_INFO);
                                            Toast
                                                    .makeText(
                                                            Audio427059.this,
                                                            getString(R.string.error_unable_to_get_track_info, item.title),
                                                            Toast.LENGTH_LONG)
                                                    .show();
                                        }
                                    });
                                }
                            }
                        } else {
                            // Stream.
                            final StreamInfoTask streamTask = new StreamInfoTask(callback);
                            // Other tracks are read as streams from their URL.
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]
                                    {item.url});
                        }
                    }
                } else {
                    // This dialog can only happen after a context menu
                    // selection is made.
                    if (handler != null) {
                        // Without a pending item the progress dialog is removed and an error toast
                        // shown with an empty title.
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                removeDialog(DIALOG_FETCHING_INFO);
                                Toast
                                        .makeText(
                                                Audio427059.this,
                                                getString(R.string.error_unable_to_get_track_info, ""),
                                                Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * When the request completes, set the pending sound if the permission was granted.
     *
     * @param requestCode  The request code passed in requestPermissions(android.app.Activity, String[], int).
     * @param permissions  The requested permissions.
     * @param grantResults The grant results for the corresponding permissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from ensureStoragePermission and map to the three sound types; the
        // stored track is used because the result carries only the code. A denial does nothing,
        // and the pending values are cleared for every code.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionSound, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionSound, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionSound, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionSound = -1;
    }

    /**
     * Set the item at the given position as the sound of a given type.
     *
     * @param position  Position of the item to set.
     * @param soundType Type to set. One of RingtoneManager.TYPE_RINGTONE,
     *                  RingtoneManager.TYPE_NOTIFICATION or RingtoneManager.TYPE_ALARM.
     */
    private void setAsSound(final int position, final int soundType) {
        // Requires mounted external storage, a playlist and a valid index. Live streams, and
        // ringtones on devices without phone service, are refused with a toast; otherwise the
        // item, folder and sound type go to SetRingtoneService, whose result arrives in
        // SetRingtoneReceiver.
        if (Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState())) {
            if (playlist != null) {
                final AudioItem item;

                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this,
                            SetRingtoneService.class);
                    intent
                            .putExtra(
                                    "com.mivorio.dev695461.app856365.SetRingtoneService.AUDIO_ITEM",
                                    item);
                    intent
                            .putExtra(
                                    "com.mivorio.dev695461.app856365.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                    intent
                            .putExtra(
                                    "com.mivorio.dev695461.app856365.SetRingtoneService.RINGTONE_TYPE",
                                    soundType);

                    startService(intent);
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Use the current activity to describe the given sound type.
     *
     * @param soundType The sound type use.
     * @return The string describing the sound type.
     */
    private String getSoundTypeName(int soundType) {
        // Only the three RingtoneManager types are accepted; any other value throws, so callers
        // must pass one of them.
        int resourceId;
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(resourceId);
    }

    /**
     * Entries are added only for a valid index. Each uses the action as its group id and the track
     * index as its item id, which onContextItemSelected reads back, and the ringtone entry also
     * needs phone service.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // Is it a valid track in the playlist?
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            final AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Determine whether the device has telephony service.
     *
     * @return true if the device is a phone.
     */
    private boolean hasPhoneService() {
        // A missing TelephonyManager counts as phone service; otherwise any phone type except
        // PHONE_TYPE_NONE does.
        TelephonyManager tmgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tmgr == null || tmgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The item id holds the track index and the group id the action; handled groups return true,
     * and unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // Get the ID of the selected menu item.
        final int position = item.getItemId();

        // Do we have a context menu active?
        if (position != -1) {
            final int groupId = item.getGroupId();
            switch (groupId) {
                // Groups 14 and 15 both play the track.
                case 14:
                case 15:
                    playTrackAt(position);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Deletes the cached file through the bound cache service, or through a DELETE
                // intent to that service when it is not bound.
                case 19:
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(selectedItem.url);
                            } else {
                                final Intent intent = new Intent(
                                        "com.mivorio.dev695461.app856365.AudioCache.action.DELETE", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev695461.app856365.extra.FROM_URI",
                                        selectedItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Queues a download without autoplay for downloadable, non-live items, either
                // directly or by intent.
                case 12:
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            if (selectedItem.isDownloadable()) {
                                if (!selectedItem.type.isLiveStream()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.enqueueDownload(selectedItem.url);
                                    } else {
                                        // Download without autoplay.
                                        final Intent intent = new Intent("com.mivorio.dev695461.app856365.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev695461.app856365.extra.FROM_URI",
                                                selectedItem.url);
                                        intent.putExtra("com.mivorio.dev695461.app856365.extra.AUTOPLAY",
                                                false);
                                        startService(intent);
                                    }
                                }
                            }
                        }
                    }
                    break;
                // Downloads the track for playing afterwards. A PLAY intent for the audio service
                // carries the track index, playlist id, manager prefix and title, plus a nested
                // PendingIntent that asks the manager to load the saved playlist file.
                case 11:
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            if (selectedItem.isDownloadable()) {
                                if (!selectedItem.type.isLiveStream()) {
                                    // Fresh request codes from IdGenerator keep these
                                    // PendingIntents from matching earlier ones, since Android
                                    // treats PendingIntents with equal intents and request codes
                                    // as the same.
                                    final int requestCode = IdGenerator.next();
                                    final Playlist pl = playlist;
                                    final String title = selectedItem.title;

                                    // Intent that plays the track once it has been downloaded.
                                    final Intent playIntent = new Intent(
                                            "com.mivorio.dev695461.app856365.audio.action.PLAY",
                                            null,
                                            this,
                                            AudioService.class);
                                    playIntent.putExtra("com.mivorio.dev695461.app856365.extra.TRACK_INDEX",
                                            position);
                                    playIntent.putExtra("com.mivorio.dev695461.app856365.extra.PLAYER_TYPE",
                                            0);
                                    if (pl != null) {
                                        playIntent.putExtra("com.mivorio.dev695461.app856365.extra.PLAYLIST_ID",
                                                pl.id);
                                    }
                                    playIntent.putExtra("com.mivorio.dev695461.app856365.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio427059_PlaylistManager.getActionPrefix());
                                    if (title != null && !title.isEmpty()) {
                                        playIntent.putExtra("com.mivorio.dev695461.app856365.extra.TITLE", title);
                                    }

                                    // Put this PendingIntent in the play intent
                                    // so the playlist can be loaded.
                                    Intent loadPlaylistIntent = Audio427059_PlaylistManager.buildLoadIntent(this, PLAYLIST_FILENAME);
                                    playIntent.putExtra("com.mivorio.dev695461.app856365.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this,
                                                    IdGenerator.next(),
                                                    loadPlaylistIntent,
                                                    0));

                                    // A null PendingIntent shows an error toast; otherwise it goes
                                    // to the cache service as the autoplay intent, directly or
                                    // inside a DOWNLOAD intent.
                                    final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                                    if (pendingIntent != null) {
                                        if (audioCacheService != null) {
                                            audioCacheService.download(selectedItem.url, false, true, pendingIntent);
                                        } else {
                                            // Set it to autoplay the file.
                                            final Intent intent = new Intent("com.mivorio.dev695461.app856365.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("com.mivorio.dev695461.app856365.extra.FROM_URI",
                                                    selectedItem.url);
                                            intent.putExtra("com.mivorio.dev695461.app856365.extra.AUTOPLAY",
                                                    true);
                                            intent.putExtra("com.mivorio.dev695461.app856365.extra.AUTOPLAY_INTENT",
                                                    pendingIntent);

                                            startService(intent);
                                        }

                                        getAnalyticsEventName();
                                        getActivityTitleForAnalytics();
                                    } else {
                                        Toast.makeText(this,
                                                R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                    break;
                // Pauses only when the service is on this same list and the row is its current
                // track; other rows do nothing.
                case 16:
                    if (audioService != null && playlist != null) {
                        // Is it the current track of this list?
                        boolean currentItem = playlist
                                .isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position);
                        if (currentItem) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            final Intent resumeIntent = new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(resumeIntent);
                        }
                    }

                    break;
                // The same check as pause, sending stop instead.
                case 17:
                    if (audioService != null && playlist != null) {
                        // Is it the current track of this list?
                        boolean currentItem = playlist
                                .isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position);
                        if (currentItem) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            final Intent stopIntent = new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(stopIntent);
                        }
                    }

                    break;
                // Resets the stored progress to 0, and on the current track of this list also
                // seeks the service to 0; the rows are redrawn only when something was reset.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        // Is it the current track of this list?
                        if (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUrl(position), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUrl(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Cancelling a download needs the bound cache service.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        final AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.url);
                        }
                    }
                    break;
                // The item is stored before showDialog because onPrepareDialog reads pendingItem
                // to start the fetch.
                case CONTEXT_TRACK_INFO:
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            selectedItem.type.isLiveStream();
                            pendingItem = selectedItem;
                            showDialog(DIALOG_FETCHING_INFO);
                        }
                    }
                    break;
                // Each sound type first needs write settings access and then storage access; the
                // group id is passed on as the request type.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                }
                // Shares the selected row through describeItem with the app-name fallback, and
                // returns as soon as the send activity is started.
                case 4: {
                    Intent shareIntent = null;
                    if (shareEnabled) {
                        String status = "";
                        if (playlist != null) {
                            final AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                status = describeItem(selectedItem);

                                if (status.length() == 0) {
                                    status = getString(R.string.listening_to, AppInfo.getAppName(this, activityColor));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, status);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Bring the audio service's playlist in line with a newly loaded playlist and hand it over.
     *
     * @param newPlaylist The newly loaded playlist.
     */
    private void adoptServicePlaylist(final Playlist newPlaylist) {
        // Callers assign the playlist field before calling, so playlist and newPlaylist are the
        // same list here. A service list with a different identity keeps playing its own and
        // nothing is handed over; one with the same identity but unequal content has its stale or
        // -1 index re-found in the new list by item, then by URL. For example, a playing track
        // that moved to position 5 makes 5 current, and the player state is then copied before the
        // handover.
        if (audioService != null && newPlaylist != null) {
            final Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.checkState();

                if (!audioServicePlaylist.isEqualTo(playlist)) {
                    if (!audioServicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentTrack = audioServicePlaylist.getCurrentIndex();
                    if (currentTrack == -1
                            || !AudioItem.areSame(
                            audioServicePlaylist.getItem(currentTrack),
                            audioService.getCurrentItem())) {
                        // The index may be out of date; find the playing track in the new playlist.
                        final AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            // First try to match the item, then the URL.
                            currentTrack = newPlaylist.indexOf(playingItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist
                                        .indexOf(playingItem.url);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }

                // Update the player state of the newly loaded list.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Ask the playlist manager to load the saved playlist.
     *
     * @param maxAgeMillis Maximum age of the saved playlist.
     */
    private void startPlaylistLoad(final long maxAgeMillis) {
        // The reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to
        // expandPlaylist.
        final Intent intent = new Intent(
                "com.mivorio.dev695461.app856365.Audio427059.PlaylistManager.action.LOAD",
                null,
                this,
                Audio427059_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Ask the playlist manager to expand the playlist from the track resources.
     */
    private void expandPlaylist() {
        // The built list is placed in the manager's static current playlist before the EXPAND
        // intent carrying the four resource array ids is sent; the manager saves after expanding,
        // and the spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
        final Intent intent = new Intent(
                "com.mivorio.dev695461.app856365.Audio427059.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio427059_PlaylistManager.class);
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio427059/playlist_856365_695461_427059";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio427059_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio427059_track_files);
        intent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio427059_track_titles);
        intent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio427059_track_descriptions);
        intent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio427059_track_types);
        intent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Ask the playlist manager to save the current playlist.
     */
    private void savePlaylist() {
        // The list travels through the manager's static current playlist, which is set before
        // startService so the request sees this list.
        final Intent intent = new Intent(
                "com.mivorio.dev695461.app856365.Audio427059.PlaylistManager.action.SAVE",
                null,
                this,
                Audio427059_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio427059_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The index is marked in the playlist first so the adapter highlights it. The item is looked
     * up through the adapter, and with no item or no service nothing plays; when the service was
     * not bound, the same intent binds it and the controls update from onServiceConnected instead.
     */
    private void playTrackAt(int trackIndex) {
        // Mark track as current in playlist.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        final PlaylistAdapter myAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem currentItem = myAdapter != null ? myAdapter.getItem(trackIndex) : null;
        if (currentItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev695461.app856365.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // The title view cache is dropped so the next title update looks it up again.
            trackTitleView = null;

            // Do we need to bind to the audio service?
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekAndButtons();
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * True only with a bound service and a playlist that is the same as the service's list; most
     * controls and broadcasts are gated by it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Called from background callbacks, so everything after the fetch state is cleared is posted
     * to the UI thread. With metadata, the title gains the song after a blank line and the status
     * lists online state, listeners, peak, maximum and bitrate; for example "Station" with song
     * "Tune" shows "Station", a blank line, then "Tune".
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(DIALOG_FETCHING_INFO);
                    String currentStatus = "";
                    String newline = System.getProperty("line.separator");

                    if (info != null && info != ShoutcastInfo.empty()) {
                        trackInfoTitle = info.getSongTitle().length() > 0 ? (item.title + newline + newline + info
                                .getSongTitle())
                                : item.title;
                        // A nonzero online value counts as online.
                        currentStatus += getString(info.online != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        currentStatus += newline
                                + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);
                        currentStatus += newline
                                + getString(R.string.metadata_peak_listeners,
                                info.peakListeners);
                        currentStatus += newline
                                + getString(R.string.metadata_max_listeners,
                                info.maxListeners);
                        currentStatus += newline
                                + getString(R.string.metadata_bitrate,
                                info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = currentStatus;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.url);
                }
            });
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(ACTIVITY_ID, Context.MODE_PRIVATE);
    }

    /**
     * Retrieve the user's last selected repeat mode.
     *
     * @return The selected mode, or the default mode if not found in preferences.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Reads the stored name with OFF as the default; the fallbacks to the playlist, the
        // service and then OFF apply only when no preferences object comes back.
        Playlist.RepeatMode mode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final String modeName = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                // Return the hard coded default.
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Retrieve the user's last selected shuffle mode.
     *
     * @return The selected mode, or the default mode if not found in preferences.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Reads the stored name with SEQUENTIAL as the default; the fallbacks to the playlist, the
        // service and then SEQUENTIAL apply only when no preferences object comes back.
        Playlist.ShuffleMode mode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final String modeName = prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                // Return the hard coded default.
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Apply and save the user's preference for the repeat mode.
     *
     * @param mode     Desired new mode.
     * @param message  Optional feedback to display about the new mode.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        // Applies the mode to the service and the playlist, updates the indicator, stores the
        // name, and then shows the optional message.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_REPEAT_MODE, mode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Repeat-all and repeat-one get their own icons in the normal colour; off and any other mode
     * use the plain repeat icon in the accent colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorView != null) {
            switch (mode) {
                case ALL_TRACKS:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicatorView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Apply and save the user's preference for the shuffle mode.
     *
     * @param mode Desired new mode.
     * @param message Optional feedback to display about the new mode.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
        // This list is shuffled first; the service's list is shuffled separately only when it is
        // not already in the same order as this one.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            final Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                audioPlaylist.shuffleMode = mode;
                if (mode == Playlist.ShuffleMode.SHUFFLE
                        && (playlist == null || !audioPlaylist.hasSameOrder(playlist))) {
                    audioPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_PLAYLIST_MODE, mode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shuffle on only recolours the button with the normal colour; sequential and any other mode
     * set the shuffle icon in the accent colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorButton != null) {
            switch (mode) {
                case SHUFFLE:
                    indicatorButton.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorButton.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorButton.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Display a message to the user.
     *
     * @param message The message to display.
     */
    private void showToast(final String message) {
        // One Toast is created lazily and reused with new text, rather than a new one being made
        // for each message.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Whether the given address differs from the last one that failed.
     *
     * @param html The address to check.
     * @return True if it is not null and not the last failed one.
     */
    private boolean isNewHtml(final String html) {
        // A null address counts as not new, so no fetch starts for it.
        return html != null && !html.equals(lastBadHtml);
    }
    
    /**
     * Before Android M there is no runtime check, so the permission counts as held.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }
    
    /**
     * Show a dialog explaining why a permission is needed.
     *
     * @param message The explanation to show.
     * @param onDismissListener Called when a button is pressed.
     * @param onCancelListener Called when the dialog is cancelled.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener onDismissListener, final DialogInterface.OnCancelListener onCancelListener) {
        // One listener serves both buttons and tells them apart by the which argument; cancelling
        // the dialog goes to the separate cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, onDismissListener)
                .setNegativeButton(android.R.string.cancel, onDismissListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }
}
