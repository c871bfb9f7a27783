/*
 * Shows a playlist of audio tracks in a RecyclerView and drives their playback through a bound
 * AudioService. onCreate either builds the playlist straight from resource arrays or asks
 * Audio427058_PlaylistManager to load or expand it. The manager answers with local broadcasts, and
 * PlaylistManagerReceiver then installs the new playlist, hands it to the service and redraws the
 * list. onStart binds the service and registers three receivers, and onStop undoes all of it, so
 * the receivers exist only between those two calls. Ringtone, sharing, cache and track-info
 * actions come from the per-row context menu; permission results return asynchronously through
 * pendingPermissionRequest and pendingTrackIndex.
 */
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
 * Activity that lists the tracks of a playlist and controls their playback.
 */
public class Audio427058 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    private static boolean active = true;
    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable passes
     * it this activity and the "material" key.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    /**
     * Vibrant swatch colour from onToolbarSwatchReady, used as the background of the music
     * controls bar.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, stored even when the title view is missing. It is saved
     * across recreation and compared with the no_track placeholder to decide whether a new
     * now-playing text may replace it.
     */
    private String statusText;
    /**
     * Set by playerConnection once the bind completes and cleared only in onDestroy, so it can be
     * null before the first connection; most methods check it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Tracks whether cacheConnection is connected; audioCacheService below is the instance it
     * handed over.
     */
    private boolean cacheConnected;
    /**
     * When null, the cache actions in onContextItemSelected fall back to starting
     * AudioCacheService with an intent carrying the track URL instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background reconciler of cache states; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root of the track-info dialog layout, inflated in onCreateDialog(2) and filled in
     * onPrepareDialog(2); onSaveInstanceState reads its scroll view offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog, restored by a post on the scroll view after the
     * description text is set.
     */
    int trackInfoScrollY;
    /**
     * Texts for the track-info dialog sections. All are written to the saved state, so a recreated
     * activity can prepare the dialog again with the same content; an empty or null section is
     * hidden.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while the progress dialog (id 3) is up. onPrepareDialog(3)
     * reads it to choose a loader, and it is saved as a parcelable so a recreated activity resumes
     * the fetch.
     */
    AudioItem pendingTrackItem;
    /**
     * Loader started by onPrepareDialog(3); cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last live stream whose metadata lookup gave no info; isDifferentFromLastBad uses
     * it to skip a repeat network lookup of that URL.
     */
    volatile String lastBadUrl;
    /**
     * True when Playlist.isExpandable says the resource arrays must be expanded by the playlist
     * manager. It enables the refresh action, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the service are present;
     * onServiceConnected and refreshTrackList consume it.
     */
    private boolean pendingAutoPlay;
    /**
     * Set by onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView trackList;
    protected LinearLayoutManager trackLayoutManager;

    /**
     * Non-null only after onCreateOptionsMenu has kept the refresh item; the spinner helpers use
     * it to swap the action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner start requested before the options menu existed, so onCreateOptionsMenu
     * can start it; it is also saved across recreation.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists.
     */
    private boolean needsRefreshAction;
    /**
     * True while the track-info dialog is shown; its OK button and cancel listener reset it.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list. PlaylistManagerReceiver may replace it, and isSameAs
     * compares it with the service's playlist to decide whether the player controls belong to it.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheController pendingConnectTask;

    /**
     * Views looked up lazily by findViewById; onStop nulls seekBar and trackTitleView so they are
     * looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means not resolved yet; onCreate fills it from AppInfo once, and the share fallbacks use
     * it for the app name.
     */
    int appId = -1;
    /**
     * Pending ringtone action, -1 for none. Codes 1, 2 and 3 stand for ringtone, notification and
     * alarm sound, and are also the permission request codes. Every grant, refusal or cancel path
     * resets it together with pendingTrackIndex.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist index the pending ringtone action applies to, -1 for none.
     */
    private int pendingTrackIndex = -1;
    /**
     * Player type read from PodcastPreferences in each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so each new message replaces the text of the toast already on
     * screen.
     */
    private Toast statusToast = null;

    /**
     * ARGB colours with alpha 0xDF, used until applyToolbarTheme computes the theme's accent and
     * inactive colours.
     */
    private int accentColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * serviceBound follows the connection callbacks. serviceBinding marks a bind in flight, so
     * onStart does not bind twice and onStop unbinds even before the connection has arrived.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Capability flags that gate the context menu entries and their handlers; ringtone,
     * notification and alarm start disabled, sharing enabled.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = true;
    private boolean showShareAction = true;
    /**
     * Visibility to apply at the next blink tick; flipped after each tick.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created on the thread that builds the activity, the main thread, so runnables posted from
     * loader callbacks touch the views on that thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation recorded in onCreate, -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track to start after launch, read from the "AutoPlayTrack" extra only on a fresh start; -1
     * means none. The first place that can honour it resets it so it is used once.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Connection to AudioService. On connect it takes the service instance, refreshes the
     * controls, reconciles the service's playlist with this activity's, and then runs any pending
     * auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder must be a ServiceBinder; the service instance is read through its
            // serviceRef.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlayerUi();
            // Resumes the time blink when the service is paused on this playlist, as the Paused
            // broadcast would.
            if (audioService != null && isPlayingPlaylist() &&
                    audioService.getPlayerState() == AudioService.PlayerState.Paused)
            {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // If the service already holds a non-empty playlist equal to ours, the activity
                // adopts the service's instance so both share one current index and state. If it
                // holds none or an empty one, ours is handed over. A different non-empty playlist
                // is left untouched.
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        // Clears the service's start position and auto-play flag when taking over
                        // the list, before any explicit play request below.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // A launch-time track index wins over the generic auto-play of track 0; both flags
                // are cleared after one use, so later reconnects do not restart playback.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }
            // Indicators are refreshed from the stored preferences, which getShuffleMode and
            // getRepeatMode read first.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; audioService keeps the last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. On connect it stores the instance and tells it which files
     * to use; on disconnect it clears the flag and the pending connect task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheConnected = true;
            // Sets the current cache file name before loading the activity's own cache file, in
            // that order.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.load("Audio427058_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            cacheConnected = false;
            pendingConnectTask = null;
        }
    };

    // Toggles the current time view while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run()
        {
            if (currentTimeView != null) {
                // Worked sequence: with titleBlinkVisible false the first tick hides the time and
                // flips the flag to true, so the next tick shows it again, alternating for as long
                // as the timer runs.
                int blinkVisibility = titleBlinkVisible ?  View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(blinkVisibility);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and current time along while the service plays. It reposts itself every
     * 1000 ms only while isPlaying is true, so the loop ends by itself on pause or stop.
     * updatePlayerUi starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position, and the label then shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String timeText = TimeFormat.format(position);
                        setCurrentTimeText(timeText);
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Posting through the seek bar keeps the next update on the UI thread; once
                    // onStop nulls seekBar, the next run skips the update and does not repost.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Saves an expandable playlist, cancels the cache sync, unbinds the player and unregisters all
     * three receivers, so no broadcast reaches this activity while it is stopped.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Skips the save when the manager is already saving or expanding, so a second save does
        // not overlap that work.
        if (playlistExpandable && !Audio427058_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Also covers a bind that has not connected yet, since onStart sets serviceBinding before
        // calling bindService.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Disconnect AudioService broadcast receiver
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these views forces fresh lookups after restart, and a null seekBar stops
        // progressUpdater from rescheduling.
        trackTitleView = null;
        seekBar = null;

        // Also clears progressPending, so a menu recreated later does not restart the spinner.
        this.stopRefreshSpinner();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Stores the first visible row, the playlist's player state and its current track in the
        // activity's private preferences; refreshTrackList scrolls back to that row.
        this.saveListPosition();
        this.retainingInstance = false;
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Re-read on each start, so a preference change made elsewhere takes effect when the user
        // returns.
        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            // Set before bindService so that an onStop arriving before the connection still
            // unbinds.
            serviceBinding = true;

            Intent startIntent = new Intent("com.mivorio.dev695461.app856365.audio.action.START", null,
                    this, AudioService.class);
            // The START action and player type 0 only label the intent; bindService with
            // BIND_AUTO_CREATE creates the service if needed but does not deliver the intent to
            // onStartCommand.
            startIntent.putExtra("com.mivorio.dev695461.app856365.extra.PLAYER_TYPE", 0);

            this.bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Listens for state, now-playing text, position, track change and error broadcasts
            // from the service; AudioServiceReceiver ignores them unless the service plays this
            // playlist.
            IntentFilter audioServiceEventFilter = new IntentFilter("com.mivorio.dev695461.app856365.broadcast.STATE_CHANGED");
            audioServiceEventFilter.addAction("com.mivorio.dev695461.app856365.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceEventFilter.addAction("com.mivorio.dev695461.app856365.broadcast.POSITION_CHANGED");
            audioServiceEventFilter.addAction("com.mivorio.dev695461.app856365.broadcast.TRACK_CHANGED");
            audioServiceEventFilter.addAction("com.mivorio.dev695461.app856365.broadcast.ERROR");
            audioServiceEventFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceEventFilter);
            }
        }

        if (ringtoneReceiver == null) {
            // Receives the results of SetRingtoneService, success or error.
            IntentFilter ringtoneEventFilter = new IntentFilter("com.mivorio.dev695461.app856365.SetRingtoneService.RINGTONE_SET");
            ringtoneEventFilter.addAction("com.mivorio.dev695461.app856365.SetRingtoneService.ERROR");
            ringtoneEventFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneEventFilter);
            }
        }

        if (playlistReceiver == null) {
            // Receives the playlist manager's results: loaded, not loaded, saved, expanded and
            // error.
            IntentFilter playlistEventFilter = new IntentFilter("com.mivorio.dev695461.app856365.Audio427058.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistEventFilter.addAction("com.mivorio.dev695461.app856365.Audio427058.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistEventFilter.addAction("com.mivorio.dev695461.app856365.Audio427058.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistEventFilter.addAction("com.mivorio.dev695461.app856365.Audio427058.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistEventFilter.addAction("com.mivorio.dev695461.app856365.Audio427058.PlaylistManager.broadcast.ERROR");
            playlistEventFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistEventFilter);
            }
        }

        // Refreshes the controls right away with whatever audioService reference remains from an
        // earlier connection; the new connection refreshes them again.
        this.updatePlayerUi();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set when the framework collects non-configuration state, which happens while the
        // activity is recreated for a configuration change.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onDestroy()
    {
        // Stops any info loader and releases the item and service references before the blink
        // timer stops, so no delayed callback works on a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are re-checked on return. A manager status of EXPANDED
        // triggers a fresh expansion; SAVED reloads the stored playlist with a maximum age of
        // 24*60*60*1000 = 86,400,000 ms, one day.
        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Audio427058_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                refreshPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The fetch target is saved only while a fetch is pending; onCreate treats its presence as
        // an active track-info dialog.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        // Stored under the key "LastBad7Html" as written; onCreate reads it back with the same
        // key.
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the dialog shows; otherwise the key is absent, and
        // onCreate restores 0 by default.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // Saves the spinner, refresh-action and expandable flags so the menu and the playlist
        // loading logic resume in the same mode.
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needsRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Loads a content ad into contentAdLayout again once the base class reports a delayed ad
        // load.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Obtained first because onStart, which always follows onCreate, registers the receivers
        // with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Audio427058_activity_title);

        // Inflates the music controls into the stub. View.NO_ID keeps the id declared in the
        // inflated layout instead of replacing it; if inflation yields nothing, the stub is
        // hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Every control routes to this activity's onClick, which tells them apart by view id.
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        trackList = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of itself when adapter contents change.
        trackList.setHasFixedSize(true);

        trackLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(trackLayoutManager);

        if (appId == -1) {
            appId = AppInfo.getAppNameId(this);
        }

        // Set when the track info dialog was showing or loading before the activity was recreated
        boolean trackInfoActive;

        // trackInfoActive ends up true when the info dialog was showing, or when a fetch target
        // was saved, meaning the progress dialog was up.
        if (savedInstanceState != null) {
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoActive = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved title back into the controls bar; null means none had been set.
            if (statusText != null) {
                this.setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoActive = false;
        }
        Intent startIntent = getIntent();
        // Read only on a fresh launch; after recreation the index has already been used and must
        // not restart playback.
        if (startIntent != null && savedInstanceState == null) {
            autoPlayTrackIndex = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // When the manager is idle, the playlist is either loaded through it (expandable) or built
        // here at once. When it is busy, its pending broadcast will deliver the playlist instead.
        if (!Audio427058_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio427058_track_types, R.array.Audio427058_track_files);
            if (playlistExpandable) {
                needsRefreshAction = true;
                // Reload the cached playlist right away while the track info dialog is active
                refreshPlaylist(!showingTrackInfo && !trackInfoActive ? 24 * 60 * 60 * 1000L : 0L);
            } else {
                // Non-expandable playlists come straight from the resource arrays, using the
                // stored shuffle and repeat modes and the class name as id, and the list is shown
                // immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio427058/playlist_856365_695461_427058";
                Playlist.PlaylistExpander tracksExpander = expander.addTracks(this,
                        R.array.Audio427058_track_files, R.array.Audio427058_track_titles,
                        R.array.Audio427058_track_descriptions, R.array.Audio427058_track_types);
                tracksExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.id = getClass().getName();
                playlist = tracksExpander.build();
                refreshTrackList();
            }
        } else {
            // On recreation the saved expandable flag is kept; only a fresh start recomputes it
            // while the manager is busy.
            if (savedInstanceState == null) {
                needsRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio427058_track_types, R.array.Audio427058_track_files);
            }
            if (Audio427058_PlaylistManager.isExpanding(this)) {
                // Make sure the progress spinner is started.
                this.startRefreshSpinner();
            }
        }

        // Volume keys then adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        // Save current orientation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Stored in displayRotation; -1 is kept if no display is returned.
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take the theme's primary colour until onToolbarSwatchReady
        // supplies a swatch colour.
        this.applyToolbarTheme(-1);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static helper with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    private static String getAudioEventName()
    {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service.
     * Everything is live only when the service plays this playlist; otherwise the controls are
     * reset to a disabled, "no track" state. Nothing happens if the layout has no seek bar.
     */
    private void updatePlayerUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only if no title view is
                    // cached, no title was set, or the placeholder is showing, so a title already
                    // set by a broadcast stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String timeString;
                    // A position of -1 means unknown; the bar goes to 0 and the label to "0:00".
                    // Otherwise, for example, 65000 goes through TimeFormat.format.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeString = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTimeText(timeString);

                    int duration = audioService.getDuration();
                    // The same -1 rule applies to the total time label.
                    timeString = duration != -1 ? TimeFormat.format(duration) : "0:00";
                    setTotalTimeText(timeString);

                    // Starts the one-second progress loop only during playback; paused or stopped
                    // players keep a static position.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Replaced on every call. Drags seek the service only while it plays this
                // playlist, but the time label follows the thumb either way; programmatic changes
                // are ignored through fromUser.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String timeString = TimeFormat.format(progress);
                            setCurrentTimeText(timeString);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                // audioService is known non-null here because this branch requires
                // isPlayingPlaylist.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();

                // Redraws the rows so that no row keeps a playing or paused look.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio427058_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView()
    {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int primaryColor)
    {
        // -1 means no vibrant swatch; the controls bar then keeps its current background.
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        this.applyToolbarTheme(primaryColor);
    }

    /**
     * Derives the accent colour (a given colour, or the theme's primary when -1) and an inactive
     * colour from it, then tints the controls. Transport buttons, title and times get the accent;
     * the shuffle and repeat indicators get the inactive colour until their update methods
     * recolour them.
     */
    private void applyToolbarTheme(int toolbarColor)
    {
        if (toolbarColor == -1) {
            int themeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeRes));
            }
        } else {
            accentColor = toolbarColor;
        }

        inactiveColor = accentColor;
        int themeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            // The secondary text colour is derived from the themed context and the accent; without
            // a toolbar theme the inactive colour equals the accent.
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeRes), accentColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        playIcon = (ImageView) findViewById(R.id.pause);
        if (playIcon != null) {
            playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textIcon = (TextView) findViewById(R.id.track_title);
        if (textIcon != null) {
            textIcon.setTextColor(accentColor);
        }
        textIcon = (TextView) findViewById(R.id.time_current);
        if (textIcon != null) {
            textIcon.setTextColor(accentColor);
        }
        playIcon = (ImageView) findViewById(R.id.prev);
        if (playIcon != null) {
            playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        playIcon = (ImageView) findViewById(R.id.next);
        if (playIcon != null) {
            playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorIcon != null) {
            indicatorIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        indicatorIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorIcon != null) {
            indicatorIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textIcon = (TextView) findViewById(R.id.time_total);
        if (textIcon != null) {
            textIcon.setTextColor(accentColor);
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data)
    {
        // Request 50 is the system write-settings screen opened by requestWriteSettingsPermission.
        // If access is now granted and an action is pending, the flow moves on to the storage
        // permission step; otherwise the pending action is dropped.
        if (request == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(request, result, data);
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] permissions, int[] grantResults)
    {
        // Request codes 1, 2 and 3 come from setRingtoneWithPermission and map to ringtone,
        // notification and alarm. pendingTrackIndex must be read before the reset that follows the
        // switch.
        switch (request) {
            case 1:
                // The grant array is empty when the request was interrupted, so the length check
                // must come before reading the first entry.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(request, permissions, grantResults);
                break;
        }
        // Cleared for every request code, including ones passed to the superclass, so no stale
        // ringtone action survives.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced into the action bar with its icon when enabled; otherwise it is
        // removed.
        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when a refresh is possible; a spinner start requested
        // earlier is applied now that the item exists.
        if (needsRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                this.startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Check the shuffle and repeat menu items for the current settings.
        MenuItem modeMenu = menu.findItem(R.id.shuffle_mode);
        // Marks the submenu entries for the stored modes. Example: repeat ALL_TRACKS checks
        // repeat_mode_all, and shuffle SEQUENTIAL checks shuffle_mode_off.
        if (modeMenu != null) {
            SubMenu modeSubMenu = modeMenu.getSubMenu();
            if (modeSubMenu != null) {
                int resId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = modeSubMenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        modeMenu = menu.findItem(R.id.repeat_mode);
        if (modeMenu != null) {
            SubMenu modeSubMenu = modeMenu.getSubMenu();
            if (modeSubMenu != null) {
                int resId = R.id.repeat_mode_off;
                switch (this.getRepeatMode()) {
                    case ONE_TRACK: resId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: resId = R.id.repeat_mode_all; break;
                    default: break;
                }
                MenuItem item = modeSubMenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Shuffle entries leave handled false, so the superclass also receives them after the mode
        // changes. Repeat entries count as handled only when a playlist exists.
        int menuItemId = item.getItemId();
        boolean handled = false;
        switch (menuItemId) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Stop is sent as a start command with the service's own stop action, so it
                    // works through onStartCommand rather than a direct call.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.share:
                // Share text is built in order of preference: the service's now-playing text, plus
                // the URL for a web-link item; else the playlist's current item; else "listening
                // to" with the app name. Example: the title "Song" on a web link gives the
                // listening_to string for "Song", a space, and the item's URL.
                String listeningText = "";
                AudioItem audioItem;
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, title);
                    }
                    audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isWebLink()) {
                        if (listeningText.length() > 0) {
                            listeningText += " ";
                        }
                        listeningText += audioItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (listeningText.length() == 0) {
                    listeningText = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);

                startActivity(shareIntent);

                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before expanding, so the rebuilt list can scroll back
                // to the same row.
                this.saveListPosition();
                this.expandPlaylist();
                getAudioEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        return !handled ? super.onOptionsItemSelected(item) : true;
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getAudioEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // The group id encodes the action and the item id encodes the track position;
        // onContextItemSelected decodes both. Group 6 is track info; groups 1 to 4 are ringtone,
        // notification, alarm and share. Ringtone also requires a phone radio.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (canSetRingtone && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotificationSound) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarmSound) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Item id -1 carries no track position, so the superclass handles it.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        Intent shareIntent = null;
        // Dispatches on the group id set when the menu was built; every case reads the track
        // position from itemId.
        switch (item.getGroupId()) {
            case 6: // Track info handler
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // The item must be stored before showDialog(3), because onPrepareDialog(3)
                        // reads pendingTrackItem to choose and start the info loader.
                        pendingTrackItem = audioItem;
                        this.showDialog(3);
                    }
                }
                break;

            case 1: // Ringtone
                // Each sound type needs two grants in order: write-settings access (API 23 and
                // later), then storage permission inside setRingtoneWithPermission.
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;

            case 2: // Notification sound
                if (canSetNotificationSound) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;

            case 3: // Alarm sound
                if (canSetAlarmSound) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;

            case 4: // Share
                if (canShare) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String listeningTo = buildNowPlayingText(audioItem);
                            if (listeningTo.length() == 0) {
                                listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case 11: // Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Separate IdGenerator codes keep the play and load PendingIntents
                        // distinct; PendingIntents with equal intents and the same request code
                        // would otherwise share one token.
                        int requestCode = IdGenerator.next();

                        Playlist tempPlaylist = playlist;
                        String trackTitle = audioItem.title;

                        // The play request is prepared now and wrapped in a PendingIntent for the
                        // cache service to fire after the download, with the track index, playlist
                        // id, manager prefix and title.
                        Intent playIntent = new Intent("com.mivorio.dev695461.app856365.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev695461.app856365.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev695461.app856365.extra.PLAYER_TYPE", 0);
                        if (tempPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev695461.app856365.extra.PLAYLIST_ID", tempPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev695461.app856365.extra.PLAYLIST_MANAGER_PREFIX", Audio427058_PlaylistManager.getPackagePrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev695461.app856365.extra.TITLE", trackTitle);
                        }

                        // A PendingIntent to reload the stored playlist travels with the play
                        // request, so the service can restore the list when it fires.
                        Intent loadIntent = Audio427058_PlaylistManager.createLoadIntent(this, "Audio427058_playlist.json");
                        playIntent.putExtra("com.mivorio.dev695461.app856365.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingPlayIntent != null) {
                            // A bound cache service takes the download call directly; otherwise a
                            // DOWNLOAD intent carries the URL, the auto-play flag and the pending
                            // play intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url, false, true, pendingPlayIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev695461.app856365.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);

                                cacheIntent.putExtra("com.mivorio.dev695461.app856365.extra.FROM_URI", audioItem.url);
                                cacheIntent.putExtra("com.mivorio.dev695461.app856365.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev695461.app856365.extra.AUTOPLAY_INTENT", pendingPlayIntent);

                                this.startService(cacheIntent);
                            }
                            getAudioEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        // Reached only when the PendingIntent could not be created; the menu event
                        // still counts as handled.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;

            case 12: // Queue
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    // Queuing is limited to downloadable items that are not live streams, as for
                    // Download; with no bound service a DOWNLOAD intent with auto-play false is
                    // sent.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(audioItem.url);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev695461.app856365.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);

                            cacheIntent.putExtra("com.mivorio.dev695461.app856365.extra.FROM_URI", audioItem.url);
                            cacheIntent.putExtra("com.mivorio.dev695461.app856365.extra.AUTOPLAY", false);

                            this.startService(cacheIntent);
                        }
                        return true;
                    }
                }
                break;

            case 13: // Cancel
                // Cancelling needs the bound cache service; without it the event falls through as
                // handled with no effect.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                        return true;
                    }
                }
                break;

            case 14: // Play
            case 15: // Play (after downloading)
                playTrackAt(itemId);
                getAudioEventName();
                getActivityTitleForAnalytics();
                return true;

            case 16: // Pause
                // Pause and Stop act only when the service plays this playlist and the chosen row
                // is its current track, so a row menu cannot pause some other track.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    shareIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    this.startService(shareIntent);
                    return true;
                }
                break;

            case 17: // Stop
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    shareIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(shareIntent);
                    return true;
                }
                break;

            case 18: // Jump to start
                if (audioService != null && playlist != null) {
                    // For the current track the player seeks to 0 and the saved progress is reset;
                    // for any other track only the saved progress in the cache is reset. Rows are
                    // redrawn when something changed.
                    boolean hasUpdate = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUrl(itemId), 0);
                        }
                        hasUpdate = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUrl(itemId), 0);
                        hasUpdate = true;
                    }
                    if (hasUpdate) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            case 19: // Remove cached files
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // Deletes the cached file through the bound service, or sends a DELETE
                        // intent carrying the URL when no service is bound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.url);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev695461.app856365.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);

                            cacheIntent.putExtra("com.mivorio.dev695461.app856365.extra.FROM_URI", audioItem.url);

                            this.startService(cacheIntent);
                        }
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    private String buildNowPlayingText(AudioItem audioItem)
    {
        // Example: title "Song", album "A", artist "B" gives "Song (A, B)". Title "Song" with only
        // artist "B" gives "Song (B)". Without a title the URL alone is used. The result is wrapped in
        // the listening_to string, unless it is empty.
        String listeningToTemplate = "";
        // A null item or one with neither title nor URL yields "", which callers replace with the
        // app-name fallback.
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackAlbum = audioItem.album;
                String trackArtist = audioItem.artist;
                String trackYear = audioItem.year;

                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    trackTitle += " (";
                    if (hasAlbum) {
                        trackTitle += trackAlbum;
                        if (hasArtist) {
                            trackTitle += ", " + trackArtist;
                        }
                        if (hasYear) {
                            trackTitle += ", " + trackYear;
                        }
                    } else if (hasArtist) {
                        trackTitle += trackArtist;
                        if (hasYear) {
                            trackTitle += ", " + trackYear;
                        }
                    } else if (hasYear) {
                        trackTitle += trackYear;
                    }
                    trackTitle += ")";
                }
                listeningToTemplate = trackTitle;
                // A web link appends its URL after a space, for example title "Song" with artist
                // "B" becomes "Song (B)" followed by the item's URL.
                if (audioItem.isWebLink()) {
                    if (listeningToTemplate.length() > 0) {
                        listeningToTemplate += " ";
                    }
                    listeningToTemplate += audioItem.url;
                }
            } else {
                String trackUrl = audioItem.url;
                if (trackUrl != null && trackUrl.length() > 0) {
                    listeningToTemplate = audioItem.url;
                }
            }
        }
        return listeningToTemplate.length() > 0 ? getString(R.string.listening_to, listeningToTemplate) : "";
    }

    private void setRingtoneWithPermission(int ringtoneType, final int itemIndex)
    {
        // Recorded first, because the permission request and the rationale dialog finish
        // asynchronously and their callbacks read these fields.
        this.pendingPermissionRequest = ringtoneType;
        this.pendingTrackIndex = itemIndex;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the OK button requests storage permission using
            // pendingPermissionRequest as the request code. Otherwise the request goes out
            // directly with ringtoneType, which is the same 1, 2 or 3 code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String message = this.getString(R.string.file_save_permission_request);
                this.showConfirmDialog(message, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dlg, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio427058.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface arg0)
                    {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            // With permission already granted, the request codes become RingtoneManager types: 1
            // to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION, 3 to TYPE_ALARM (whose value is 4). The
            // pending pair is then cleared.
            switch (ringtoneType) {
                case 1:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            this.pendingPermissionRequest = -1;
            this.pendingTrackIndex = -1;
        }
    }

    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        // Before API 23 (M) write-settings access is granted at install time, so the check only
        // applies from M onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private void requestWriteSettingsPermission(int ringtoneType, final int itemIndex)
    {
        // The pending pair survives the trip to the system settings screen; onActivityResult with
        // request 50 resumes the flow.
        pendingPermissionRequest = ringtoneType;
        pendingTrackIndex = itemIndex;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface arg0, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI opens the write-settings page for this
                                // application.
                                intent.setData(Uri.parse("package:com.mivorio.dev695461.app856365"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0)
                    {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Set a ringtone.
     */
    private void setRingtoneFromItem(int trackIndex, int ringtoneType)
    {
        // Requires mounted external storage and a valid index. Live streams are refused, and the
        // phone ringtone type also requires a phone radio. Otherwise SetRingtoneService receives
        // the item, the playlist folder and the RingtoneManager type. Each refusal shows a toast
        // naming the reason.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(trackIndex)
                        ? playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String resultString = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, resultString, Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        // Send track info to service and start it
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev695461.app856365.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev695461.app856365.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev695461.app856365.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    } else {
                        String resultString = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, resultString, Toast.LENGTH_LONG).show();
                    }
                } else {
                    String resultString = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, resultString, Toast.LENGTH_LONG).show();
                }
            } else {
                String resultString = getString(R.string.error_no_playlist);
                Toast.makeText(this, resultString, Toast.LENGTH_LONG).show();
            }
        } else {
            String resultString = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, resultString, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only RingtoneManager types; callers must convert request code 3 to TYPE_ALARM (value
     * 4) first, since any other value throws IllegalArgumentException.
     */
    @SuppressWarnings("ResourceType")
    private String getRingtoneTypeName(int ringtoneType)
    {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: // 1
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION: // 2
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM: // 4
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    private boolean hasTelephony()
    {
        // Defaults to true when no TelephonyManager is returned; a device reporting
        // PHONE_TYPE_NONE, such as a tablet without a radio, gives false.
        boolean hasTelephony = true;

        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            int phoneType = telephony.getPhoneType();
            hasTelephony = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasTelephony;
    }

    @Override
    public void onClick(View view)
    {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands the service this playlist and starts it at the playlist's current
                // index, or 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev695461.app856365.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev695461.app856365.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist, Previous and Next go to the service.
                // Otherwise only the local current index moves and the rows are redrawn, without
                // starting playback.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Move to the previous track
                    playlist.previous();

                    // Rebind the adapter to its data source indicate the new play position.
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String resultString = getString(R.string.error_no_playlist);
                    Toast.makeText(this, resultString, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Advance to the next track.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    // Rebind the adapter to its data source indicate the new play position.
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String resultString = getString(R.string.error_no_playlist);
                    Toast.makeText(this, resultString, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between two modes; repeat cycles OFF, ONE_TRACK, ALL_TRACKS,
                // then back to OFF, each change with a toast.
                Playlist.ShuffleMode shuffle = getShuffleMode();
                if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeat = getRepeatMode();
                switch (repeat) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String displayMessage)
    {
        // Applies the mode to the service and the local playlist, updates the indicator, then
        // stores it under "REPEAT_MODE"; commit writes synchronously, so getRepeatMode sees the
        // new value at once.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (displayMessage != null && displayMessage.length() > 0) {
            showToast(displayMessage);
        }
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        // Get settings from app prefs
        SharedPreferences prefs = getPlayerPreferences();
        // Stored preferences win, defaulting to OFF. The name must match a RepeatMode constant, or
        // valueOf throws. The playlist, service and OFF fallbacks below apply only when no
        // preferences object is returned.
        if (prefs != null) {
            String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(value);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            // ONE_TRACK and ALL_TRACKS are drawn in the accent colour and OFF in the inactive
            // colour; the last colour filter set is the one that shows.
            switch (mode) {
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String displayMessage)
    {
        // Shuffles the activity's playlist first, so the service's list can be compared with the
        // result.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffle the new playlist
                playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffle the service's playlist unless it matches the activity's one
                boolean needsShuffle = playlist != null ? !audioServicePlaylist.hasSameOrder(playlist) : true;
                if (needsShuffle) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // Stored under "PLAYLIST_MODE", the key getShuffleMode reads.
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        if (displayMessage != null && displayMessage.length() > 0) {
            showToast(displayMessage);
        }
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;

        // Get settings from app prefs
        SharedPreferences prefs = this.getPlayerPreferences();
        // Same lookup order as getRepeatMode, defaulting to SEQUENTIAL; a stored name must match a
        // ShuffleMode constant.
        if (prefs != null) {
            String value = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(value);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            // SHUFFLE only recolours with the accent; SEQUENTIAL also resets the drawable and uses
            // the inactive colour.
            switch (mode) {
                case SHUFFLE:
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private SharedPreferences getPlayerPreferences()
    {
        // A private preferences file named for the activity holds the shuffle and repeat modes; it
        // is separate from the per-activity preferences used for the list position.
        return getSharedPreferences("com.mivorio.dev695461.app856365.AudioActivity",
                Context.MODE_PRIVATE);
    }

    private void saveListPosition()
    {
        if (trackLayoutManager != null) {
            // NO_POSITION (-1), when no row is fully visible, is stored as 0.
            int firstVisiblePosition = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    private boolean isPlayingPlaylist()
    {
        // True only when a service is bound and it holds a playlist that isSameAs reports equal to
        // ours; the playback controls and broadcasts follow the service only in that case.
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Shows exactly one of play and pause; the pause button appears only while playback of
        // this playlist is reported.
        isPlaying = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            int visibility = isPlaying ? View.GONE : View.VISIBLE;
            playButton.setVisibility(visibility);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            int visibility = isPlaying ? View.VISIBLE : View.GONE;
            pauseButton.setVisibility(visibility);
        }
    }

    private void playTrackAt(int index)
    {
        if (this.playlist != null) {
            // Sets the playlist's current index before the service receives the playlist, so the
            // service sees the chosen track.
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        // The adapter confirms the position holds an item; without an adapter, item or service
        // nothing is sent.
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev695461.app856365.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Dropping the cached title view makes updatePlayerUi treat the title as unset and
            // load the service's now-playing text.
            trackTitleView = null;

            // Binds with the play intent if no connection exists yet; onServiceConnected then
            // refreshes the controls instead of the direct call below.
            if (!serviceBound) {
                serviceBinding = true;
                this.bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updatePlayerUi();
            }
        }
    }

    private void refreshPlaylist(long orderExpiry)
    {
        // Asks the manager to load the stored playlist file if it is no older than orderExpiry
        // milliseconds; the answer arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which
        // triggers expandPlaylist.
        Intent playlistIntent = new Intent("com.mivorio.dev695461.app856365.Audio427058.PlaylistManager.action.LOAD", null, this, Audio427058_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.FILENAME", "Audio427058_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.MAX_AGE_MILLISECS", orderExpiry);
        startService(playlistIntent);
    }

    private void expandPlaylist()
    {
        // The manager is given a seed playlist (path, modes, id) through its static current
        // playlist, plus the resource array ids to expand. It saves the result afterwards, and
        // PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops the spinner.
        Intent playlistIntent = new Intent("com.mivorio.dev695461.app856365.Audio427058.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio427058_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio427058/playlist_856365_695461_427058";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();

        // Must be set before startService, because the manager takes the playlist from this shared
        // slot rather than from the intent.
        Audio427058_PlaylistManager.setCurrentPlaylist(expander.build());

        playlistIntent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.FILES_RES_ID", R.array.Audio427058_track_files);
        playlistIntent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio427058_track_titles);
        playlistIntent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio427058_track_descriptions);
        playlistIntent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio427058_track_types);
        playlistIntent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.FILENAME", "Audio427058_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(playlistIntent);
        this.startRefreshSpinner();
    }

    private void savePlaylist()
    {
        Intent playlistIntent = new Intent("com.mivorio.dev695461.app856365.Audio427058.PlaylistManager.action.SAVE", null, this, Audio427058_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.FILENAME", "Audio427058_playlist.json");
        // The manager reads the playlist to save from its static slot, so it is set just before
        // the SAVE request.
        Audio427058_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    private void refreshTrackList()
    {
        if (this.trackList == null) {
            return;
        }

        // Creates the adapter on first use, with this activity as click and context-menu listener;
        // later calls swap in the current playlist.
        RecyclerView.Adapter adapter = trackList.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio427058);
            trackList.setAdapter(adapter);
        } else {
            PlaylistAdapter listAdapter = (PlaylistAdapter) trackList.getAdapter();
            if (listAdapter != null) {
                listAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls to the row stored by saveListPosition, 0 if none was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (trackLayoutManager != null) {
                trackLayoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // Auto-play fires only when the service is stopped, or paused on another list, so an
            // ongoing playback of this list is not restarted. The index is consumed either way.
            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (pendingAutoPlay) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            } else {
                return;
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track selected.
     */
    private void applyPlaylistToService(Playlist newPlaylist)
    {
        // Carries the service's selected track over to the new playlist when the service plays the
        // same logical list. Its own current index is kept if it still points at the service's
        // current item; otherwise the item is searched in the new list, first by item, then by
        // URL. The player state is copied before the list is installed.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // Compared against the activity's playlist field; when the service list is
                // unrelated to the new one, the method returns without installing it.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new playlist's
                    // current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private boolean cachedFileExists(String filename)
    {
        // Needs a bound cache service and a non-empty name; the file is looked up at the path the
        // service gives for that name.
        return audioCacheService != null && filename != null && filename.length() > 0 &&
                new File(audioCacheService.getCachePath(filename)).exists();
    }

    /**
     * Synchronizes the cache states of the playlist tracks with the cached files and the player.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be assigned before execute, since doInBackground reads every field through it on a
         * background thread.
         */
        Audio427058 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist trackPlaylist = activity.playlist;
            boolean updateRequired = false;

            // With no playlist or no cache service, the task only reports that no update is
            // needed.
            if (trackPlaylist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = NetworkState.isCacheAllowed();
                boolean downloadEnabled = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    // Check cache items against current playlist track
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    // If the service plays another playlist, AudioItem.empty() is the comparison
                    // item, so no row counts as current.
                    AudioItem audioItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem audioItem1 = activity.playlist.getItem(i);
                        if (audioItem1 != null) {
                            String itemUrl = audioItem1.url;
                            boolean isCurrent = audioItem1.isSameAs(audioItem);

                            if (activity.audioCacheService.isLoaded(itemUrl)) {
                                // Check that cached files still exist
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUrl);
                                // A downloaded item whose file is gone, or whose caching is now
                                // disallowed, loses its downloaded flag. A DOWNLOADED state
                                // without the flag gets the flag when the file exists, otherwise
                                // the state is set to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(itemUrl, false);
                                        updateRequired = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(itemUrl, true);
                                    } else {
                                        activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                    updateRequired = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are passed to the download queue again when
                                // downloading is allowed; live streams and items that cannot be
                                // downloaded are not.
                                if (downloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem1.isDownloadable() && !audioItem1.type.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(audioItem1.url);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!samePlaylist || !isCurrent))
                                {
                                    activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                    updateRequired = true;
                                }
                            }

                            // The current track mirrors the service: STREAMING or PLAYING while
                            // playing, PAUSED while paused. A stopped service changes nothing
                            // here.
                            if (samePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.PLAYING);
                                    }
                                    updateRequired = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.PAUSED);
                                    updateRequired = true;
                                }
                            }
                        }
                    }
                } else {
                    // Check cache items against current playlist track
                    int trackCount = activity.playlist.size();
                    // Without a service only file states are reconciled; rows that need no change
                    // skip ahead, so updateRequired is set only when a state really changes.
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem audioItem1 = activity.playlist.getItem(i);
                        if (audioItem1 != null) {
                            String itemUrl = audioItem1.url;
                            if (activity.audioCacheService.isLoaded(itemUrl)) {
                                // Check that cached files still exist
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUrl);
                                if (cacheItem.downloaded) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(itemUrl, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(itemUrl, true);
                                    } else {
                                        activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                updateRequired = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(updateRequired);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean updateRequired = (Boolean) result;
            // Runs on the UI thread; the rows are redrawn only when the task was not cancelled and
            // some state changed.
            if (!isCancelled() && updateRequired && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    private boolean isDifferentFromLastBad(String url)
    {
        // A null URL gives false, so no remote lookup is started for it.
        return url != null && !url.equals(lastBadUrl);
    }

    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        // May be called from a loader callback off the UI thread; the fields are cleared here and
        // the dialog work is posted to uiHandler.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    // With real info the title gets the current song after a blank line, and the
                    // Shoutcast section lists status, listeners, peak, maximum and bitrate on
                    // separate lines. Otherwise only the item title and description are shown.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String separator = System.getProperty("line.separator");
                        String description = info.getSongTitle();
                        if (description.length() > 0) {
                            trackInfoTitle = item.title + separator + separator + description;
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero online value selects the online status text.
                        String statusString = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoShoutcast = statusString + separator +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + separator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // An empty result records the URL as the last bad one, so the next request for
                    // the same stream skips the network and shows the basic dialog.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        lastBadUrl = item.url;
                    }
                }
            });
        }
    }

    private void showBasicTrackInfo(AudioItem item)
    {
        // Runs on the UI thread; it replaces the progress dialog with the info dialog filled from
        // the item's own tags and no Shoutcast section.
        removeDialog(3);
        trackInfoTitle = item.title;
        trackInfoArtist = item.artist;
        trackInfoAlbum = item.album;
        trackInfoYear = item.year;
        trackInfoShoutcast = "";
        trackInfoDescription = item.description;
        trackInfoScrollY = 0;
        showingTrackInfo = true;
        showDialog(2);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Dialog 2 is filled from the trackInfo fields, hiding the heading, divider and text of
        // each empty section. Dialog 3 starts the loader that matches the pending item.
        super.onPrepareDialog(id, dialog);
        TextView textView;
        if (id == 2) {
            // trackInfoView comes from onCreateDialog(2); without it the dialog is shown as it
            // stands.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                View itemView;
                textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                String titleText = this.trackInfoTitle;
                if (textView != null) {
                    textView.setText(titleText != null && titleText.length() > 0 ? titleText : this.getString(R.string.track_has_no_title));
                }

                itemView = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                titleText = this.trackInfoArtist;
                if (titleText != null && titleText.length() > 0) {
                    if (itemView != null) {
                        itemView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(titleText);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (itemView != null) {
                        itemView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                itemView = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                titleText = this.trackInfoAlbum;
                if (titleText != null && titleText.length() > 0) {
                    if (itemView != null) {
                        itemView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(titleText);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (itemView != null) {
                        itemView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                itemView = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                titleText = this.trackInfoYear;
                if (titleText != null && titleText.length() > 0) {
                    if (itemView != null) {
                        itemView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(titleText);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (itemView != null) {
                        itemView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                itemView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                titleText = this.trackInfoShoutcast;
                if (titleText != null && titleText.length() > 0) {
                    if (itemView != null) {
                        itemView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(titleText);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (itemView != null) {
                        itemView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                itemView = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                titleText = this.trackInfoDescription;
                if (titleText != null && titleText.length() > 0) {
                    if (itemView != null) {
                        itemView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(titleText);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll restore is posted so it runs after the new text has been laid
                        // out; earlier, the scroll view would not yet have its full height.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (itemView != null) {
                        itemView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem audioItem = this.pendingTrackItem;
            if (audioItem != null) {
                // Live streams use a remote Shoutcast lookup unless their URL is the last one that
                // returned nothing; then an empty result is shown at once.
                if (audioItem.type.isLiveStream()) {
                    if (isDifferentFromLastBad(audioItem.url)) {
                        pendingTrackItem = audioItem;
                        RemoteInfoTask remoteTask = new RemoteInfoTask(new RemoteInfoTask.LoadCallback()
                        {
                            @Override
                            public void onShoutcastInfo(ShoutcastInfo info)
                            {
                                showTrackInfo(audioItem, info);
                            }
                        });
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{audioItem.url});
                        return;
                    }
                    showTrackInfo(audioItem, ShoutcastInfo.empty());
                    return;
                }
                pendingTrackItem = audioItem;
                // Assets and streams report through the same callback object, which receives this
                // activity and the item.
                TrackInfoCallback trackInfoCallback = new Audio427058TrackInfoCallback(this, audioItem);
                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(trackInfoCallback);
                    trackInfoTask = assetTask;
                    try {
                        String uri = audioItem.url;
                        String assetPath = this.playlist != null ? this.playlist.folder : null;
                        // Example: playlist folder "music" and item URL "a.mp3" open the asset
                        // "music/a.mp3"; a null or empty folder opens "a.mp3".
                        String assetName = assetPath != null && !"".equals(assetPath) ?
                                assetPath + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetName)});
                        return;
                    } catch (IOException ex) {
                        // If the asset cannot be opened, the task and pending item are cleared and
                        // the basic tag-only dialog is posted instead.
                        ex.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    showBasicTrackInfo(audioItem);
                                }
                            });
                        }
                        return;
                    }
                }
                StreamInfoTask streamTask = new StreamInfoTask(trackInfoCallback);
                trackInfoTask = streamTask;
                streamTask.execute(new String[]{audioItem.url});
                return;
            }
            // With no pending item, as after recreation without a fetch, the progress dialog is
            // removed on the next loop turn.
            if (uiHandler != null) {
                uiHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is stored so that onPrepareDialog and onSaveInstanceState can
                // reach its fields and scroll view.
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Both closing paths clear the flag, so a saved state after
                                // closing does not restore the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                String message = this.getString(R.string.getting_track_info);
                dialog.setMessage(message);
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface arg0)
                    {
                        // Cancelling stops the loader and removes the managed dialog, so the next
                        // request builds a fresh one; without a running loader the cancel does
                        // nothing more.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev695461.app856365.Audio427058.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares the service with the
                // old list. It is true when a service exists and holds either no playlist or one
                // equal to the old list.
                boolean serviceUsesPlaylist = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                final Playlist newPlaylist = Audio427058_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The new playlist takes the stored repeat and shuffle modes, is handed to the
                    // service, shown, and saved back through the manager.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    applyPlaylistToService(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    // A service that was playing the old list is pointed at the new one and
                    // restarts at position 0.
                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlayerUi();
                    if (audioService != null && isPlayingPlaylist() &&
                        audioService.getPlayerState() == AudioService.PlayerState.Paused)
                    {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
                return;
            }
            if ("com.mivorio.dev695461.app856365.Audio427058.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable stored playlist exists, so it is rebuilt from the resource arrays.
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev695461.app856365.Audio427058.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED but without saving, because the expansion request
                // asked the manager to save afterwards. The spinner stops even if no playlist
                // arrived.
                boolean serviceUsesPlaylist = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                final Playlist newPlaylist = Audio427058_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    applyPlaylistToService(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshSpinner();
                return;
            }
            // Only ERROR broadcasts are inspected here; an ERROR_EXPANDING status stops the
            // spinner. The status must be a PlaylistStatus name, or valueOf throws.
            if (!"com.mivorio.dev695461.app856365.Audio427058.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev695461.app856365.Audio427058.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: stopRefreshSpinner(); break;
                        default: break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivorio.dev695461.app856365.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev695461.app856365.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service plays this playlist, so another list's
            // events never change these controls.
            if (action != null && isPlayingPlaylist()) {
                if (action.equals("com.mivorio.dev695461.app856365.broadcast.STATE_CHANGED")) {
                    String stateText = intent.getStringExtra("com.mivorio.dev695461.app856365.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev695461.app856365.extra.PLAYER_TYPE", 0);
                    // The STATE extra must hold a PlayerState name; valueOf throws on null or
                    // unknown text.
                    AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateText);
                    switch (playerState) {
                        // Preparing shows the new title and the pause button before audio starts,
                        // and resets the progress to zero.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopTimeBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            updatePlayerUi();
                            updatePlayPauseButtons(true);
                            stopTimeBlink();
                            break;
                        // Paused keeps the position and starts the blinking time display.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            stopTimeBlink();
                            // Stopped blanks the title unless the placeholder is already showing.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // Each state change redraws the rows, since their look depends on the player
                    // state.
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if (action.equals("com.mivorio.dev695461.app856365.broadcast.POSITION_CHANGED")) {
                    if (seekBar != null) {
                        // Missing position extras count as 0.
                        int position = intent.getIntExtra("com.mivorio.dev695461.app856365.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        String timeText = TimeFormat.format(position);
                        setCurrentTimeText(timeText);
                    }
                } else if (action.equals("com.mivorio.dev695461.app856365.broadcast.NOW_PLAYING_TEXT_CHANGED")) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev695461.app856365.extra.NOW_PLAYING_TEXT");
                    // Empty text shows the placeholder. While the service is stopped and a real
                    // title is showing, new text blanks the title instead.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if (action.equals("com.mivorio.dev695461.app856365.broadcast.TRACK_CHANGED")) {
                } else if (action.equals("com.mivorio.dev695461.app856365.broadcast.ERROR")) {
                    // Errors take the place of the title; a null message leaves the title
                    // unchanged.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev695461.app856365.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    private void setTotalTimeText(String timeText)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void stopTimeBlink()
    {
        // Only acts once the current time view is known; it makes the view visible so a blink
        // cannot leave it hidden.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setTrackTitle(String titleText) {
        // statusText is updated even when the view is missing, so onSaveInstanceState still stores
        // the latest title.
        statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    private void setCurrentTimeText(String timeText)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Show a toast
     */
    private void showToast(String message)
    {
        // Empty or null messages are ignored; the single toast is created on first use and reused
        // afterwards.
        if (message != null && message.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    private void showConfirmDialog(String msg, DialogInterface.OnClickListener clicker, DialogInterface.OnCancelListener canceller)
    {
        // The same click listener serves OK and Cancel and tells them apart by its which argument;
        // back press or outside touch goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, clicker)
                .setNegativeButton(android.R.string.cancel, clicker)
                .setOnCancelListener(canceller)
                .create().show();
    }

    private void startRefreshSpinner()
    {
        // Without the menu item, the request is remembered in progressPending and applied by
        // onCreateOptionsMenu.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void stopRefreshSpinner()
    {
        if (this.refreshMenuItem != null) {
            // Removing the action view restores the normal refresh icon; progressPending is
            // cleared in every case.
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (android.view.View) null);
        }

        progressPending = false;
    }
}
