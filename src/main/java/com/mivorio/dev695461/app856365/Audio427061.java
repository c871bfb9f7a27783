/*
 * Shows one playlist in a RecyclerView and drives playback through a bound AudioService. It keeps
 * the seek bar, times, title and play/pause buttons in step with the service through local
 * broadcasts. On first start the playlist is either built at once from resource arrays or
 * requested from Audio427061_PlaylistManager. The manager's load/expand broadcasts swap in the new
 * playlist, sync it into the service and redraw the list. onStart binds the service and registers
 * the receivers, and onStop saves the playlist, unbinds and unregisters them. Shuffle and repeat
 * modes live in app preferences, and per-row context actions cover sound settings, sharing, track
 * info and cache downloads.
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
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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
 * The activity handles transport-button clicks itself and passes itself to PlaylistAdapter (see
 * refreshPlaylistView) to receive row clicks and build row context menus.
 */
public class Audio427061 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached, passing "material".
     */
    private static ActivityHelper parentChecker = new ActivityHelper();

    /**
     * -1 means not yet set. onCreate fills it from AppInfo.getAppNameId, and the value is passed
     * to AppInfo.getAppName when share text falls back to the app's name.
     */
    int themeColor = -1;
    /**
     * The sound action (1 ringtone, 2 notification, 3 alarm) waiting on a permission step, paired
     * with pendingTrackIndex. Both hold -1 when nothing is pending and are reset after each grant,
     * refusal or cancel.
     */
    private int pendingRequestCode = -1;
    /**
     * Track index for pendingRequestCode. onRequestPermissionsResult reads it here because the
     * permission result carries no track.
     */
    private int pendingTrackIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;

    /**
     * Starting tint; applyColors replaces this and secondaryColor during onCreate, and again when
     * the toolbar swatch arrives.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Background colour copied from the toolbar swatch onto the music controls strip in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;

    /**
     * True once playerConnection has connected. It is set back to false on disconnect and in
     * onStop.
     */
    private boolean serviceBound = false;
    /**
     * True from the moment bindService is issued. onStart checks it together with serviceBound so
     * a second bind is not started while one is in flight, and onStop unbinds if either flag is
     * set.
     */
    private boolean serviceBinding = false;
    private boolean cacheBound;

    /**
     * These flags gate the context-menu entries added in onCreateItemContextMenu and the matching
     * branches of onContextItemSelected. As initialised, only sharing is on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Flipped on each blink tick. When it is false the current-time view is hidden, and when true
     * it is shown.
     */
    private boolean titleBlinkVisible = false;

    private final Handler handler = new Handler();

    /**
     * Last text put in the title view. It is kept even when the view is missing, saved across
     * recreation, and compared with the no_track string to decide whether later updates may
     * overwrite it.
     */
    private String statusText;

    private AudioService audioService;
    private CacheController serviceHolder;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheTask;
    private LocalBroadcastManager localBroadcastManager;

    private SeekBar seekBar;
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog. It is captured in onSaveInstanceState and reapplied
     * when the dialog is prepared again.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings are the contents of dialog 2. They are filled by showTrackInfo or the
     * asset fallback, saved in onSaveInstanceState, and an empty or null value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private MenuItem refreshItem;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private Playlist playlist;
    /**
     * Index from the launching intent's "AutoPlayTrack" extra, with -1 meaning none. Whichever of
     * playerConnection and refreshPlaylistView first has both a playlist and a service plays it
     * and resets this to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * True while dialog 2 is meant to be visible. OK and cancel clear it, and onCreate restores it
     * so the dialog reappears after rotation.
     */
    boolean showingTrackInfo;
    /**
     * True when the track arrays need the playlist manager to expand them. Only expandable
     * playlists get the refresh action, the onRestart reload and the onStop save.
     */
    private boolean playlistExpandable;
    /**
     * Set when a refresh spin was requested before the refresh menu item existed.
     * onCreateOptionsMenu starts the spin once the item is created.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    private boolean restoreTrackPending;
    private boolean retainingInstance;
    /**
     * Item whose info dialog 3 is fetching; null when no fetch is pending. It is saved as a
     * Parcelable, so a recreated activity sees a pending fetch and onPrepareDialog starts it
     * again.
     */
    AudioItem trackInfoItem;
    /**
     * The running info task. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared by showTrackInfo.
     */
    TrackInfoTask infoTask;
    /**
     * Url of the last live stream whose info came back empty. isNewHtml compares against it so the
     * same stream is not fetched again.
     */
    volatile String lastBadHtml;

    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Reconciles the activity's playlist with the service's on connect. It gives the service ours
     * when it has none, and adopts the service's instance when both hold the same tracks. It then
     * plays any pending auto-play track.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            // Later code checks audioService for null before use, so a binder whose reference
            // yields null leaves the screen in its idle state.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // The UI is refreshed first so the seek bar, times and title reflect the service
            // before any playlist hand-off below.
            refreshPlayerUi();
            // A service already paused on this playlist restarts the blinking time, as the Paused
            // broadcast would have done had the activity been listening.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            // Both a loaded playlist and a live service are needed. Without a playlist the manager
            // broadcast handles syncing later, through syncServicePlaylist.
            if (playlist != null && audioService != null) {
                Playlist playlist2 = audioService.getPlaylist();
                // If the service holds a non-empty playlist with different tracks, nothing is
                // changed, so the service keeps playing its own list.
                if (playlist2 != null && playlist2.size() != 0) {
                    // check to see if what was saved/expanded is the same as the service's playlist
                    if (playlist.isSameAs(playlist2)) {
                        // same exact tracks, just use it
                        playlist = playlist2;
                        // startPosition 0 and auto-play off mean binding alone does not start or
                        // resume playback.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(playlist2);
                        }
                    }
                } else {
                    // the service has no tracks, so hand it this playlist
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // An explicit auto-play index takes priority over restoring. Both markers are
                // cleared so refreshPlaylistView does not play the track a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    restoreTrackPending = false;
                } else {
                    if (restoreTrackPending) {
                        playTrack(0);
                        restoreTrackPending = false;
                    }
                }
            }

            // Icons follow the saved preferences rather than the service's playlist, since those
            // are what the menu and toggles read.
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect it points the cache service at its data files and loads saved cache state. The
     * controller holder is dropped on disconnect.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.load("Audio427061_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            serviceHolder = null;
        }
    };

    // blinks the current time while playback is paused
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        // Each tick shows or hides the current-time view and then flips the flag. Starting from
        // false, the first tick hides the time, the second shows it, and so on.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Pushes the service position into the seek bar and time label once a second. It posts itself
     * again only while the service reports playing, so the loop ends by itself on pause or stop.
     * refreshPlayerUi starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @SuppressWarnings("ConstantConditions")
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int pos = audioService.getPosition();
                // A position of -1 means the service has none. The label then shows "0:00" instead
                // of a formatted time.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormat.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Reachability is decided by parentChecker for the "material" style.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio427061_activity_title);
    }

    /**
     * Lowercases the activity type, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Overridden without calling super, so leaving through the home button triggers nothing here.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means the swatch carries no background colour, and the controls strip keeps its
        // current background.
        if (backgroundColor != -1) {
            // use background color as toolbar color (for music controls)
            toolbarColor = backgroundColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        // use text color for primary color
        applyColors(textColor);
    }

    /**
     * Sets primaryColor from the argument, or from the toolbar theme when it is -1. secondaryColor
     * is the theme's secondary text colour derived from primary, and equals primary when the theme
     * attribute is missing. Transport icons and time labels get primary, while shuffle and repeat
     * start with secondary and turn primary once updateShuffleIcon or updateRepeatIcon marks them
     * active.
     */
    private void applyColors(int color) {
        if (color == -1) {
            int resourceId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (resourceId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resourceId));
            }
        } else {
            primaryColor = color;
        }

        // Primary is the fallback here so secondary has a value even when the theme lookup below
        // finds no resource.
        secondaryColor = primaryColor;

        int resourceId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (resourceId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, resourceId), primaryColor);
        }

        // set colors on main screen items
        ImageView play = (ImageView) this.findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) this.findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView currentTrackView = (TextView) this.findViewById(R.id.track_title);
        if (currentTrackView != null) {
            currentTrackView.setTextColor(primaryColor);
        }
        TextView currentTimeIndicator = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeIndicator != null) {
            currentTimeIndicator.setTextColor(primaryColor);
        }
        ImageView skipBack = (ImageView) this.findViewById(R.id.prev);
        if (skipBack != null) {
            skipBack.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView skipFwd = (ImageView) this.findViewById(R.id.next);
        if (skipFwd != null) {
            skipFwd.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeIndicator = (TextView) this.findViewById(R.id.time_total);
        if (totalTimeIndicator != null) {
            totalTimeIndicator.setTextColor(primaryColor);
        }
    }

    /**
     * The order of steps matters. The controls stub is inflated before its buttons are looked up,
     * the RecyclerView and layout manager exist before a playlist is shown, and saved state is
     * read before deciding how the playlist is loaded.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio427061_activity_title);

        // The stub is replaced by the music_controls layout. With NO_ID the inflated root keeps
        // the id from its own layout rather than taking a new one.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View theItemView = musicControls.inflate();
            if (theItemView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons toggles their
        // visibility on every state change.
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
        ImageButton skipBack = (ImageButton) findViewById(R.id.prev);
        if (skipBack != null) {
            skipBack.setOnClickListener(this);
        }
        ImageButton skipFwd = (ImageButton) findViewById(R.id.next);
        if (skipFwd != null) {
            skipFwd.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // improve performance if you know that changes in content
        // do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // refreshPlaylistView scrolls this manager back to the saved row, and savePlaybackState
        // reads the first fully visible row from it.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1) {
            themeColor = AppInfo.getAppNameId(this);
        }

        // get the state restored
        boolean gettingTrackInfo;
        // Restores the dialog contents, status text and menu flags written in onSaveInstanceState.
        if (savedInstanceState != null) {
            // gettingTrackInfo ends up true when the info dialog was showing or a fetch was
            // pending. It is used below to choose the playlist load age.
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        // Intent extras are read only on a fresh start, so a rotation does not replay the
        // auto-play track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        restoreTrackPending = false;
        // When the manager is not busy, a playlist that needs no expansion is built right away
        // from resource arrays, and an expandable one is loaded from its saved JSON. When the
        // manager is busy, its broadcast will deliver the playlist. A fresh start then only works
        // out whether the refresh action is needed and, if expanding, starts the spin.
        if (!Audio427061_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio427061_track_types, R.array.Audio427061_track_files);
            if (!playlistExpandable) {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio427061/playlist_856365_695461_427061";
                playlistExpander = playlistExpander
                        .addTracks(this, R.array.Audio427061_track_files, R.array.Audio427061_track_titles, R.array.Audio427061_track_descriptions, R.array.Audio427061_track_types);
                playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // The saved shuffle and repeat modes are applied at build time so the first list
                // shown matches the toggles.
                playlistExpander.shuffleMode = loadShuffleMode();
                playlistExpander.repeatMode = loadRepeatMode();
                // The class name serves as the playlist id. expandPlaylist sets the same id, so
                // both paths produce comparable playlists.
                playlistExpander.id = getClass().getName();
                playlist = playlistExpander.build();
                refreshPlaylistView();
            } else {
                needRefreshAction = true;
                // With the info dialog involved, the load is asked with a maximum age of 0 instead
                // of one day.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L); // one day of millis
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio427061_track_types, R.array.Audio427061_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio427061_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Theme colours are applied now and replaced when onToolbarSwatchReady delivers a swatch.
        applyColors(-1);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause lets refreshPlaylistView scroll back to the same row next time.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Asks the manager to load the saved playlist file no older than maxAgeMillis. The answer
     * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to playlistReceiver, and the
     * second case leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // load playlist using Playlist Manager
        Intent intent = new Intent("com.mivorio.dev695461.app856365.Audio427061.PlaylistManager.action.LOAD", null, this, Audio427061_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.FILENAME", "Audio427061_playlist.json");
        intent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Binding and receiver registration each run only when not already done. onStop unbinds and
     * nulls the receivers, so every onStart after an onStop sets them up again.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is reread on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev695461.app856365.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev695461.app856365.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // One receiver covers state, now-playing text, position, track change and error
        // broadcasts. It ignores them unless the service is playing this playlist.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev695461.app856365.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev695461.app856365.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev695461.app856365.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev695461.app856365.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev695461.app856365.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev695461.app856365.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev695461.app856365.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev695461.app856365.Audio427061.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev695461.app856365.Audio427061.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev695461.app856365.Audio427061.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev695461.app856365.Audio427061.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev695461.app856365.Audio427061.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Brings the controls up to date right away instead of waiting for the next broadcast.
        refreshPlayerUi();
    }

    /**
     * Writes to activity-private preferences the first fully visible row as "listIndex" (0 when no
     * row is fully visible), along with the playlist's player state name and current index. commit
     * writes synchronously before returning.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int currentPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentPosition == -1) {
                currentPosition = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Only for expandable playlists. If the manager reports an expanded result it expands again;
     * if it reports a saved playlist it reloads the file with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio427061_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L); // one day of milliseconds
            }
        }
    }

    /**
     * Managed dialogs: 2 shows track info and 3 is the progress dialog shown while info is
     * fetched. onPrepareDialog fills or starts each one every time showDialog is called.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Clearing the flag stops onSaveInstanceState from reopening the
                                // dialog after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                return dialog;
            }
            case 3: {
                // return dialog to display when retrieving track info
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling drops the task and the pending item, so a saved state will
                        // not restart the fetch. removeDialog discards the managed instance.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Runs on each showDialog, so showing dialog 3 starts a new fetch every time, including when
     * the restored state shows it again after rotation.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // prepare info dialog
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or null title falls back to the track_has_no_title string.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after layout, when the
                                // description's height is known and the saved offset can be
                                // reached.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: {
                // There are three sources. Live streams fetch remote info unless the url matches
                // the last empty result, bundled assets are read from the asset file, and other
                // tracks are read from their url. Results come back through showTrackInfo or the
                // track-info callback.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // information from Shoutcast URL
                        // do we have a different URL from the last time we got this information?
                        if (isNewHtml(item.url)) {
                            // Kept non-null while the task runs, so a saved state carries the
                            // pending fetch.
                            trackInfoItem = item;
                            RemoteInfoTask.LoadCallback listener = new RemoteInfoTask.LoadCallback() {
                                @Override
                                public void onShoutcastInfo(ShoutcastInfo info) {
                                    showTrackInfo(item, info);
                                }
                            };
                            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                            infoTask = remoteTask;
                            remoteTask.execute(item.url);
                        } else {
                            // we have a duplicate from last time, so don't "get" it again
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        TrackInfoCallback listener = new Audio427061TrackInfoCallback(this, item);

                        if (item.isAsset()) {
                            // read the info from the bundled asset file
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            infoTask = assetTask;
                            try {
                                // Bundled assets sit under the playlist's folder when one is
                                // set. For example, folder "audio" and url "a.mp3" open
                                // "audio/a.mp3".
                                String filename = item.url;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }

                                // openFd throws IOException when the asset cannot be opened, which
                                // is handled by the fallback below.
                                assetTask.execute(getAssets().openFd(filename));
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                trackInfoItem = null;
                                // On failure the dialog still opens, showing the item's title and
                                // description with the other sections emptied. The progress dialog
                                // is closed first.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            String description = item.description;
                                            if (description == null) {
                                                description = "";
                                            }
                                            trackInfoTitle = item.title;
                                            trackInfoShoutcast = "";
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoDescription = description;
                                            trackInfoScrollY = 0;

                                            showingTrackInfo = true;
                                            removeDialog(3);
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            // read the info from the track's address
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            infoTask = streamTask;
                            streamTask.execute(item.url);
                        }
                    }
                } else {
                    // With no item there is nothing to fetch, so the progress dialog is removed on
                    // a later pass of the main loop.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * False for a null url or the url recorded in lastBadHtml. For example, lastBadHtml "u" and
     * url "u" give false, so the info is not fetched again.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * May be called from a task callback. It clears the task and item at once and posts the dialog
     * work to the main thread, where it closes the progress dialog, fills the fields and opens
     * dialog 2.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String shoutcast = "";

                    removeDialog(3);

                    // The check is by reference against ShoutcastInfo.empty(), or null. In that
                    // case only the item title is used.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        String newLine = System.getProperty("line.separator");
                        if (info.getSongTitle().length() == 0) {
                            trackInfoTitle = item.title;
                        } else {
                            // The song title goes below the item title after a blank line. For
                            // example, title "T" and song "S" give "T", an empty line, then "S".
                            trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                        }
                        // Stream details are built as five lines: online or offline, current and
                        // unique listeners, peak, maximum and bitrate.
                        shoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine + getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine + getString(R.string.metadata_max_listeners, info.maxListeners) + newLine + getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    // An empty result for a live stream records its url, so the next info request
                    // for the same stream skips the fetch.
                    if (item.type.isLiveStream() && (info == null || info == ShoutcastInfo.empty())) {
                        lastBadHtml = item.url;
                    }
                }
            });
        }
    }

    /**
     * Checks the radio items that match the saved modes. SEQUENTIAL maps to "shuffle off", and any
     * repeat mode other than ONE_TRACK or ALL_TRACKS leaves "repeat off" checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeGroupMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeGroupMenuItem != null) {
            SubMenu shuffleModeGroupSubMenu = shuffleModeGroupMenuItem.getSubMenu();
            if (shuffleModeGroupSubMenu != null) {
                MenuItem item = shuffleModeGroupSubMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatModeGroupMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeGroupMenuItem != null) {
            SubMenu repeatModeGroupSubMenu = repeatModeGroupMenuItem.getSubMenu();
            if (repeatModeGroupSubMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int activeRepeatModeResourceId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        activeRepeatModeResourceId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        activeRepeatModeResourceId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = repeatModeGroupSubMenu.findItem(activeRepeatModeResourceId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            final MenuItem shareMenuItem = menu.findItem(R.id.share);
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
        // The refresh item exists only when the playlist is expandable. A spin requested before
        // the menu existed is started now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshSpin();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share:
                handled = true;
                String shareText = "";
                // Share text prefers the service's now-playing text, skipping the no_track
                // placeholder, and appends the url for web links. For example, now-playing "X"
                // with a web-link url "u" gives listening_to("X") followed by " u".
                if (audioService != null && audioService.hasTrack()) {
                    String shareArtist = audioService.getNowPlayingText();
                    if (shareArtist != null && shareArtist.length() > 0 && !shareArtist.equals(getString(R.string.no_track))) {
                        shareText += getString(R.string.listening_to, shareArtist);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isWebLink()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += item1.url;
                    }
                } else {
                    // With no active service track, the playlist's current item is described
                    // instead.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText += describeTrack(playlist.getCurrentItem());
                    }
                }
                // With nothing to describe, the text becomes listening_to with the app's name.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(share);
                break;
            case R.id.refresh:
                handled = true;
                // The row position is saved before expanding, so the list can scroll back to it
                // once the new playlist arrives.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.goto_current_track:
                handled = true;
                // This entry only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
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
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // display contentAdLayout and load the ad
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Context items carry the track index as the item id and the action as the group id, as set by
     * onCreateItemContextMenu. Groups: 1–3 set a sound, 4 shares, 6 shows info, 11 downloads and plays,
     * 12 queues a download, 13 cancels one, 14–15 play, 16 pauses, 17 stops, 18 resets the saved
     * position, 19 deletes the cached file. Unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index; -1 marks an entry that is not tied to a track.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        boolean logEvent = false;

        switch (item.getGroupId()) {
            case 1:
                // When system settings can already be written, the flow goes straight to the
                // storage permission step; otherwise the user is first sent to the write-settings
                // screen and onActivityResult resumes the flow.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String shareText = describeTrack(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(trackIndex);
                    if (item1 != null) {
                        item1.type.isLiveStream();
                        trackInfoItem = item1;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Fresh request codes keep this PendingIntent and the load PendingIntent
                        // distinct. Android treats PendingIntents with the same request code and
                        // an equal intent as one, and extras do not count towards that equality.
                        int requestCode = IdGenerator.next();
                        Playlist playlistToUse = playlist;
                        String title = audioItem.title;
                        // The PLAY intent is wrapped for the cache service to fire once the
                        // download finishes. The playlist id, manager prefix and a PendingIntent
                        // that loads the saved playlist file let the service rebuild the playlist
                        // if it is not active.
                        Intent caching = new Intent("com.mivorio.dev695461.app856365.audio.action.PLAY", null, this, AudioService.class);
                        caching.putExtra("com.mivorio.dev695461.app856365.extra.TRACK_INDEX", trackIndex);
                        caching.putExtra("com.mivorio.dev695461.app856365.extra.PLAYER_TYPE", 0);
                        if (playlistToUse != null) {
                            caching.putExtra("com.mivorio.dev695461.app856365.extra.PLAYLIST_ID", playlistToUse.id);
                        }

                        // if playlist isn't active when this intent is triggered,
                        // then send the ID of a playlist to be loaded along with the intent
                        caching.putExtra("com.mivorio.dev695461.app856365.extra.PLAYLIST_MANAGER_PREFIX", Audio427061_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            caching.putExtra("com.mivorio.dev695461.app856365.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio427061_PlaylistManager.createLoadIntent(this, "Audio427061_playlist.json");
                        caching.putExtra("com.mivorio.dev695461.app856365.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent startCacheIntent = PendingIntent.getService(this, requestCode, caching, 0);
                        if (startCacheIntent != null) {
                            // send the service the intent that will start the playlist
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url, false, true, startCacheIntent);
                            } else {
                                Intent intent2 = new Intent("com.mivorio.dev695461.app856365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent2.putExtra("com.mivorio.dev695461.app856365.extra.FROM_URI", audioItem.url);
                                intent2.putExtra("com.mivorio.dev695461.app856365.extra.AUTOPLAY", true);
                                // pass the pending intent to the downloader and let it know to start it
                                intent2.putExtra("com.mivorio.dev695461.app856365.extra.AUTOPLAY_INTENT", startCacheIntent);
                                startService(intent2);
                            }
                            logEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            // Returns before logging, since nothing was started.
                            return true;
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Queues the download without auto-play, directly or through a DOWNLOAD
                        // intent with AUTOPLAY false.
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(audioItem.url);
                        } else {
                            Intent intent2 = new Intent("com.mivorio.dev695461.app856365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent2.putExtra("com.mivorio.dev695461.app856365.extra.FROM_URI", audioItem.url);
                            intent2.putExtra("com.mivorio.dev695461.app856365.extra.AUTOPLAY", false);
                            startService(intent2);
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(trackIndex);
                logEvent = true;
                break;
            case 16:
                // Pause and stop act only when the service holds this playlist's tracks and the
                // row is its current track.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass())); // PAUSE
                }
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass())); // STOP
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    // For the track now playing, the service seeks to 0 and the cache progress is
                    // cleared. For other tracks only the cache progress is cleared, which needs a
                    // bound cache service. The list is then redrawn so position indicators update.
                    boolean isPlayingAlbum = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    boolean resetCache = false;

                    if (isPlayingAlbum) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUrl(trackIndex), 0);
                        }
                        resetCache = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUrl(trackIndex), 0);
                        resetCache = true;
                    }
                    if (resetCache) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // remove from cache
                        if (audioCacheService != null) {
                            // Deletes the cached copy directly, or through a DELETE intent when
                            // the cache service is not bound.
                            audioCacheService.deleteCached(audioItem.url);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev695461.app856365.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev695461.app856365.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        if (logEvent) {
            getEventName();
            getActivityTitleForAnalytics();
        }

        return true;
    }

    /**
     * Maps the three RingtoneManager types to display names used in error toasts. Any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int nameResourceId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameResourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameResourceId);
    }

    /**
     * From API 23, writing system settings needs a separate user grant; earlier versions need
     * none.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Remembers the pending action and asks for confirmation. OK opens the system write-settings
     * screen for this package with request code 50, which onActivityResult handles. Any other
     * button, or cancelling, drops the pending action.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface v, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev695461.app856365"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    case DialogInterface.BUTTON_NEUTRAL:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Checks storage permission and applies the sound right away when it is granted. Otherwise it
     * asks, showing a rationale first if needed, and uses the sound action number as the request
     * code. For example, alarm on track 5 stores 3 and 5, the result arrives with code 3, and
     * setAsRingtone(5, TYPE_ALARM) runs.
     */
    private void requestRingtonePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface v, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode is read when OK is pressed, so it must still
                                // hold the action set above.
                                ActivityCompat.requestPermissions(Audio427061.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            case DialogInterface.BUTTON_NEUTRAL:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, permissions, requestCode);
            }
        } else {
            // Permission is already held, so the sound is set at once and the pending values are
            // cleared.
            switch (requestCode) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Codes 1 to 3 map to ringtone, notification and alarm for the remembered track. A denied or
     * empty result does nothing, and the pending values are cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen continues to the storage permission step only
        // if the grant was given and an action is still pending.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The same listener handles OK and cancel and tells them apart by the button argument.
     * Cancelling through back or outside touch goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener) {
        Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onCancelListener)
                .create();
        dialog.show();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys here must match those read in onCreate, including "LastBad7Html".
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // previously stored value is kept.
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

        // save variables used by the menu
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity is kept across a configuration change, and cleared again in
        // onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands the service this playlist and starts its current index, or 0 when
                // there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev695461.app856365.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev695461.app856365.extra.PLAYER_TYPE", 0);

                startService(intent); // PLAY
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass())); // PAUSE
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass())); // STOP
            }
        } else if (id == R.id.prev) {
            // When the service plays this playlist, previous and next are forwarded to it.
            // Otherwise only the local playlist cursor moves and the list is redrawn, with no
            // playback.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass())); // PREVIOUS
            } else if (playlist != null) {
                // just move the playlist back
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass())); // NEXT
            } else if (playlist != null) {
                // just advance the playlist
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = loadShuffleMode();
            // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the saved mode, not on the
            // playlist's field.
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = loadRepeatMode();
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
            // the new mode.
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
        } else {
            return;
        }
    }

    @Override
    public void onItemClick(int trackIndex) {
        // Negative indexes, which mark rows that are not tracks, are ignored.
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // The group id holds the action and the item id the track, as onContextItemSelected
        // expects. The info entry is added only for rows with an item, and the ringtone entry only
        // on devices with phone hardware.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhone()) {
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

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable) {
            if (!Audio427061_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also covers a bind still in flight, since serviceBinding is included in the
        // check.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Receivers are nulled after unregistering so the next onStart registers them again.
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

        // Dropping the cached views makes setTrackTitle and refreshPlayerUi look them up again. A
        // null titleView also lets refreshPlayerUi overwrite the title.
        titleView = null;
        seekBar = null;

        stopRefreshSpin();
    }

    @Override
    protected void onDestroy() {
        // A running info fetch is cancelled so it does not post into a destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;

        audioService = null;
        titleBlinker.stop();
        super.onDestroy();
    }

    /**
     * Builds "title (album, artist, year)" from only the non-empty parts, adds the uri for web
     * links, and wraps the result in the listening_to string. For example, title "T", empty album,
     * artist "B" and year "C" give "T (B, C)". Without a title only the uri is used; with neither,
     * the result is empty.
     */
    private String describeTrack (AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                // The third bracketed part is the item's year.
                String shoutcast = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasShoutcast = shoutcast != null && shoutcast.length() > 0;

                if (hasAlbum || hasArtist || hasShoutcast) {
                    title += " (";
                    if (hasAlbum) {
                        title = title + album;
                        if (hasArtist) {
                            title = title + ", " + artist;
                        }
                        if (hasShoutcast) {
                            title = title + ", " + shoutcast;
                        }
                    } else {
                        if (hasArtist) {
                            title = title + artist;
                            if (hasShoutcast) {
                                title = title + ", " + shoutcast;
                            }
                        } else {
                            if (hasShoutcast) {
                                title = title + shoutcast;
                            }
                        }
                    }
                    title += ")";
                }
                boolean hasLink = item.isWebLink();
                if (hasLink) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }
                description = title;
            } else {
                // Without a title, the url alone is used when it is non-empty.
                title = item.url;
                if (title != null && title.length() > 0) {
                    description = item.url;
                }
            }
        }
        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    /**
     * True when the service's playlist holds the same tracks as this one, checked with isSameAs
     * rather than by identity.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Hands newPlaylist to the service. If the service holds a different playlist than the
     * activity's and its tracks differ from newPlaylist, it returns and leaves the service alone.
     * If the tracks match, the service's current track is carried over, for example a current item
     * found at index 5 of the new list sets index 5. The service's player state is copied onto
     * newPlaylist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.checkState();
                // Compares against the activity's playlist before the caller replaced it.
                if (!current.isEqualTo(playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    // carry the service's current track over to the new playlist
                    int index = current.getCurrentIndex();
                    // The service's own index is used only when the item at that index is the item
                    // the service reports as current. Otherwise the current item is looked up in
                    // the new playlist, first as an item and then by url. -1 means it was not
                    // found.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOf(item.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new playlist's own
                    // current index.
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

    /**
     * The playlist travels to the manager through its static setter, and the intent carries only
     * the file name.
     */
    private void savePlaylist() {
        // save playlist using Playlist Manager
        Intent intent = new Intent("com.mivorio.dev695461.app856365.Audio427061.PlaylistManager.action.SAVE", null, this, Audio427061_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.FILENAME", "Audio427061_playlist.json");
        Audio427061_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Sends the manager an empty template playlist with this screen's mode settings, plus the
     * resource ids of the track arrays to expand. The manager saves the result to the JSON file
     * and broadcasts PLAYLIST_EXPANDED, where the spin stops.
     */
    private void expandPlaylist() {
        // expand playlist using Playlist Manager
        Intent intent = new Intent("com.mivorio.dev695461.app856365.Audio427061.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio427061_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio427061/playlist_856365_695461_427061";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.id = this.getClass().getName();

        // first, set the playlist in a static field
        Audio427061_PlaylistManager.setCurrentPlaylist(expander.build());

        // next, set the args of the expansion action being sent to the playlist manager
        intent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.FILES_RES_ID", R.array.Audio427061_track_files);
        intent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio427061_track_titles);
        intent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio427061_track_descriptions);
        intent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio427061_track_types);

        intent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.FILENAME", "Audio427061_playlist.json");
        intent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpin();
    }

    /**
     * Creates the adapter the first time and swaps the playlist in after that. It then scrolls to
     * the saved row and plays any pending auto-play track.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio427061);
            recyclerView.setAdapter(playlistAdapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int positionToRestore = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(positionToRestore);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // does the service's playlist exactly match?
                boolean restore = playlist.isSameAs(audioService.getPlaylist());
                // Reads as stopped, or paused on a different playlist. For example, a service
                // paused on this same playlist is not restarted.
                if (audioService.isStopped() || audioService.isPaused() && !restore) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!restoreTrackPending) {
                    return;
                }
                // does the service's playlist exactly match?
                boolean restore = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !restore) {
                    playTrack(0);
                }
            }
            restoreTrackPending = false;
        }
    }

    /**
     * Stores the text before touching the view, so a missing view still leaves statusText right
     * for saving.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Moves the local cursor, then looks the item up through the adapter. With both an item and a
     * service, it hands over the playlist and sends PLAY with the index.
     */
    @SuppressWarnings("ConstantConditions")
    private void playTrack(int trackIndex) {
        PlaylistAdapter adapter;

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem item = null;
        adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev695461.app856365.extra.TRACK_INDEX", trackIndex);

                startService(intent); // PLAY
                // Clearing the view makes refreshPlayerUi treat the title as unset and write the
                // new now-playing text.
                titleView = null;

                // If the service is not yet bound, the same PLAY intent is used to bind;
                // playerConnection refreshes the UI once connected.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayerUi();
                }
            }
        }
    }

    /**
     * Shows the progress view on the refresh item. If the menu has not been created yet,
     * progressPending records the request instead.
     */
    private void startRefreshSpin() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void stopRefreshSpin() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
        }
        progressPending = false;
    }

    /**
     * The seek bar is looked up again on every call. When the service plays this playlist, the
     * controls show its duration, position and title, and a seek listener is attached; otherwise
     * all controls are reset to the no-track state.
     */
    @SuppressWarnings("ConstantConditions")
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when nothing is shown yet or it is the no_track
                    // placeholder, so text set from broadcasts is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String info = audioService.getNowPlayingText();
                        setTrackTitle(info);
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormat.format(pos));

                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int total = audioService.getDuration();
                    if (total != -1) {
                        setTotalTime(TimeFormat.format(total));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second updater while playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                        // Only user drags seek; progress set by code also calls this listener but
                        // with fromUser false.
                        if (b && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(i);
                            }
                            setCurrentTime(TimeFormat.format(i));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Sets the mode on the activity's playlist, reshuffling on SHUFFLE, and on the service's
     * playlist. The service's list is reshuffled only when its order differs from ours, so a
     * shared instance is not shuffled twice. The mode is saved as "PLAYLIST_MODE" in app
     * preferences.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String info) {
        Playlist playlist2 = null;

        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            playlist2 = audioService.getPlaylist();
        }
        if (playlist2 != null) {
            playlist2.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !playlist2.hasSameOrder(playlist))) {
                playlist2.shuffle();
            }
        }

        updateShuffleIcon(newMode);

        SharedPreferences preferences = getAppPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if (info != null && info.length() > 0) {
            showToast(info);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffle = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            int color;

            // Sequential shows the secondary tint and shuffle the primary tint; only SEQUENTIAL
            // resets the drawable.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    Drawable shuffleIcon = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffle.setImageDrawable(shuffleIcon);
                    shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void showToast(String info) {
        if (info != null && info.length() > 0) {
            // One Toast is reused, so quick repeated toggles replace the message instead of
            // queueing several.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(info);
                toast.show();
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream, and a ringtone is wanted only on a phone. It then starts
     * SetRingtoneService with the item, the playlist folder and the sound type.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        String mediaState = Environment.getExternalStorageState();
        boolean available = Environment.MEDIA_MOUNTED.equals(mediaState);

        if (available) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev695461.app856365.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev695461.app856365.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev695461.app856365.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Also true when no TelephonyManager is available; only PHONE_TYPE_NONE counts as no phone.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private SharedPreferences getAppPrefs() {
        // A named file shared by all instances holding shuffle and repeat modes. It is separate
        // from the activity-private preferences used for the list position.
        return getSharedPreferences("com.mivorio.dev695461.app856365.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Stops blinking and leaves the time visible; it does nothing until the time view has been
     * looked up.
     */
    private void resetTitleBlink() {
        if (titleBlinker != null) {
            if (currentTimeView != null) {
                titleBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Applies the mode to the service and the local playlist, updates the icon, saves it as
     * "REPEAT_MODE" and optionally shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String info) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIcon(newMode);

        SharedPreferences preferences = getAppPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (info != null && info.length() > 0) {
            showToast(info);
        }
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences preferences = getAppPrefs();
        if (preferences != null) {
            // The stored string must be a RepeatMode name, since valueOf throws
            // IllegalArgumentException for anything else. With no stored value the default is OFF.
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        // The fallbacks are reached only when preferences are null.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences preferences = getAppPrefs();
        if (preferences != null) {
            // The same rules as loadRepeatMode apply, with SEQUENTIAL as the default when nothing
            // is stored.
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeat = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            int color;

            // OFF uses the plain repeat icon with the secondary tint, ONE_TRACK the repeat-one
            // icon with primary, and ALL_TRACKS the plain icon with primary.
            switch (repeatMode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    Drawable repeatAllIcon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeat.setImageDrawable(repeatAllIcon);
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    Drawable repeatOffIcon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeat.setImageDrawable(repeatOffIcon);
                    repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of play and pause is visible. Pause shows only when playing is true and the
        // service holds this playlist.
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reconciles cache entries for each playlist track with the files on disk and the player's
     * state on a background thread. It returns Boolean true when anything changed, and
     * onPostExecute then redraws the list. Cancelling stops the track loop at the next index.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio427061 activity;

        /**
         * Override this method to perform a computation on a background thread. The
         * specified parameters are the parameters passed to {@link #execute}
         * by the caller of this task.
         * <p/>
         * This will normally run on a background thread. But to better
         * support testing frameworks, it is recommended that this also tolerates
         * direct execution on the foreground thread, as part of the {@link #execute} call.
         * <p/>
         * This method can call {@link #publishProgress} to publish updates
         * on the UI thread.
         *
         * @param params The parameters of the task.
         * @return A result, defined by the subclass of this task.
         * @see #onPreExecute()
         * @see #onPostExecute
         * @see #publishProgress
         */
        @SuppressWarnings("NullableProblems")
        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.playlist == null || activity.audioCacheService == null) {
                return new Boolean(false);
            }

            boolean online = NetworkState.isCacheAllowed();           // does a cached file still count?
            boolean wifi = NetworkState.isDownloadAllowed();               // may downloads start now?

            if (activity.audioService != null) {
                // Without the service playing this playlist, the current item is
                // AudioItem.empty(), so no track counts as the one playing.
                boolean playingAlbum = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                AudioItem currentAudioItem = playingAlbum ? activity.audioService.getCurrentItem() : AudioItem.empty();

                int trackCount = activity.playlist.size();
                for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                    AudioItem audioItem = activity.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String key = audioItem.url;
                        boolean matches = audioItem.isSameAs(currentAudioItem);
                        if (activity.audioCacheService.isLoaded(key)) {
                            CacheItem cache = activity.audioCacheService.getCacheItem(key);
                            // A track marked downloaded loses that mark when its file is missing,
                            // or when cached files may not be used right now.
                            if (cache.downloaded) {
                                // make sure its cached file still exists
                                boolean cacheFileIsReady = false;
                                if (online) {
                                    if (activity.audioCacheService != null && cache.fileName != null && cache.fileName.length() > 0) {
                                        String cacheFile = activity.audioCacheService.getCachePath(cache.fileName);
                                        File file = new File(cacheFile);
                                        cacheFileIsReady = file.exists();
                                    }
                                }
                                if (!cacheFileIsReady) {
                                    activity.audioCacheService.setDownloaded(key, false);
                                    changed = true;
                                }
                            } else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                                // load is totally done, so refresh the cache state for this item
                                boolean cacheFileIsReady = false;
                                if (online) {
                                    if (activity.audioCacheService != null && cache.fileName != null && cache.fileName.length() > 0) {
                                        String cacheFile = activity.audioCacheService.getCachePath(cache.fileName);
                                        File file = new File(cacheFile);
                                        cacheFileIsReady = file.exists();
                                    }
                                }
                                if (cacheFileIsReady) {
                                    activity.audioCacheService.setDownloaded(key, true);
                                } else {
                                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            // queued items start downloading once there is a wifi connection
                            CacheItem.CacheState state = cache.state;
                            // Queued downloadable, non-live tracks are queued again while
                            // downloads are allowed.
                            if (wifi && state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.enqueueDownload(audioItem.url);
                                }
                            } else {
                                // in case the playlist is different...
                                if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)) {
                                    if (!playingAlbum || !matches) {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                        // The current track gets STREAMING, PLAYING or PAUSED from the service.
                        // Any other service state skips the track without marking a change.
                        if (playingAlbum) {
                            if (matches) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // With no service only file checks run. A downloaded track whose file is present
                // is skipped with no change.
                int trackCount = activity.playlist.size();
                for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                    AudioItem audioItem = activity.playlist.getItem(trackIndex);
                    if (audioItem != null) {

                        String key = audioItem.url;
                        if (activity.audioCacheService.isLoaded(key)) {
                            CacheItem cache = activity.audioCacheService.getCacheItem(key);
                            if (cache.downloaded) {
                                // make sure its cached file still exists
                                if (online) {
                                    boolean cacheFileIsReady = false;
                                    if (activity.audioCacheService != null && cache.fileName != null && cache.fileName.length() > 0) {
                                        String cacheFile = activity.audioCacheService.getCachePath(cache.fileName);
                                        File file = new File(cacheFile);
                                        cacheFileIsReady = file.exists();
                                    }
                                    if (cacheFileIsReady) {
                                        continue;
                                    } else {
                                        activity.audioCacheService.setDownloaded(key, false);
                                    }
                                } else {
                                    activity.audioCacheService.setDownloaded(key, false);
                                }
                                changed = true;
                            } else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                                // load is totally done, so refresh the cache state for this item
                                boolean cacheFileIsReady = false;
                                if (online) {
                                    if (activity.audioCacheService != null && cache.fileName != null && cache.fileName.length() > 0) {
                                        String cacheFile = activity.audioCacheService.getCachePath(cache.fileName);
                                        File file = new File(cacheFile);
                                        cacheFileIsReady = file.exists();
                                    }
                                }
                                if (cacheFileIsReady) {
                                    activity.audioCacheService.setDownloaded(key, true);
                                } else {
                                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * <p>Runs on the UI thread after {@link #doInBackground}. The
         * specified result is the value returned by {@link #doInBackground}.</p>
         *
         * <p>This method won't be invoked if the task was cancelled.</p>
         *
         * @param result The result of the operation computed by {@link #doInBackground}.
         * @see #onPreExecute
         * @see #doInBackground
         * @see #onCancelled(Object)
         */
        @Override
        protected void onPostExecute(@SuppressWarnings("NullableProblems") Object result) {
            Boolean changed = (Boolean) result;
            // Redraws only for a completed, changed result.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Applies the manager's results. On a load or expansion it keeps the saved repeat and shuffle
     * on the new playlist, syncs it into the service and redraws. A failed load starts an
     * expansion, and an expansion error stops the spin.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Override this method to receive broadcasts from the Playlist Manager.
         * @param context
         * @param intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev695461.app856365.Audio427061.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                AudioService service = audioService;
                boolean restartSong = false;
                // Decided before the playlist field is replaced: true when the service has no
                // playlist or the same tracks as the old one.
                if (service != null && (service.getPlaylist() == null || service.getPlaylist().isSameAs(playlist))) {
                    restartSong = true;
                }

                Playlist.RepeatMode oldRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = loadShuffleMode();

                Playlist newPlaylist = Audio427061_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    // The loaded playlist, with the modes now applied, is written back through the
                    // manager.
                    savePlaylist();

                    if (restartSong) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlayerUi();
                    // Restarts the paused blink in the same way as playerConnection.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev695461.app856365.Audio427061.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // if we couldn't load, then we might need to expand it
                expandPlaylist();
            } else if ("com.mivorio.dev695461.app856365.Audio427061.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                AudioService service = audioService;
                boolean restartSong = false;
                if (service != null && (service.getPlaylist() == null || service.getPlaylist().isSameAs(playlist))) {
                    restartSong = true;
                }

                Playlist.RepeatMode oldRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = loadShuffleMode();

                Playlist newPlaylist = Audio427061_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    if (restartSong) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshSpin();
            } else if ("com.mivorio.dev695461.app856365.Audio427061.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev695461.app856365.Audio427061.PlaylistManager.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.STATUS");
                if (error != null) {
                    // The status extra must be a PlaylistStatus name, since valueOf throws for any
                    // other value.
                    PlaylistStatus status = PlaylistStatus.valueOf(error);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpin();
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Override this method to receive broadcasts from the Set Ringtone utility.
         * @param context
         * @param intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev695461.app856365.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev695461.app856365.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Mirrors service broadcasts into the controls, but only while the service plays this
     * playlist. After each state change the list is redrawn so row indicators follow.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Override this method to receive broadcasts from the Audio Service.
         * @param context
         * @param intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // ignore these events if coming from another playlist
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev695461.app856365.broadcast.STATE_CHANGED".equals(action)) {
                String playerStateName = intent.getStringExtra("com.mivorio.dev695461.app856365.extra.STATE");
                intent.getIntExtra("com.mivorio.dev695461.app856365.extra.PLAYER_TYPE", 0);
                // The state extra must be a PlayerState name, since valueOf throws for null or an
                // unknown name.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(playerStateName);
                switch (playerState) {
                    // Preparing shows the new title and the pause button, stops any blink and
                    // resets the time to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            String artistOrTitle = audioService.getNowPlayingText();
                            setTrackTitle(artistOrTitle);
                        }
                        updatePlayPauseButtons(true);
                        resetTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // Playing does a full refresh, which also restarts the once-a-second
                        // progress updater.
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    // Stopped resets seek bar and time and blanks the title unless it already
                    // shows the no_track placeholder.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev695461.app856365.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev695461.app856365.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormat.format(pos));
                }
            } else if ("com.mivorio.dev695461.app856365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev695461.app856365.extra.NOW_PLAYING_TEXT");
                // Empty text shows the placeholder. While stopped, new text replaces a real title
                // with an empty one: for example, status "Song A", stopped, new text "Song B"
                // gives "". A placeholder title is replaced by the new text.
                if (title != null && title.length() != 0) {
                    if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                } else {
                    title = getString(R.string.no_track);
                }
                setTrackTitle(title);
            } else if ("com.mivorio.dev695461.app856365.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev695461.app856365.broadcast.ERROR".equals(action)) {
                // Service errors are shown in the title line when a message is present.
                String errorMessage = intent.getStringExtra("com.mivorio.dev695461.app856365.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Override this method to receive broadcasts from the Audio (Cache) Service.
         *
         * @param context
         * @param intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }
}
