/*
 * Runs a screen that lists a fixed set of audio tracks and plays them through the bound
 * AudioService, with play, pause, previous, next, seek, shuffle and repeat controls. When the
 * track resources need expanding, the playlist is loaded, expanded or saved by
 * Audio427069_PlaylistManager, which answers with local broadcasts; otherwise the playlist is
 * built inline from resource arrays. Either way the result is reconciled with whatever playlist
 * the service already holds. Playback broadcasts update the controls only while the service is
 * playing this screen's playlist. Shuffle and repeat modes persist in shared preferences and are
 * pushed to both the playlist and the service. Row context menus set ringtones after a permission
 * chain, share tracks, show track info dialogs and drive AudioCacheService downloads. onStart
 * binds and registers receivers, and onStop undoes both.
 */
package com.mivorio.dev695461.app856365;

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
 * Acts as the click listener for the transport buttons and as the row click and row context menu
 * listener that PlaylistAdapter calls back into, so each of these paths ends in one of this
 * class's methods.
 */
public class Audio427069 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Runtime permission request codes; the same value is also stored as pendingPermissionType, so
     * onRequestPermissionsResult can switch on the request code to know which kind of sound to
     * set.
     */
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM_SOUND = 3;
    /**
     * Request code for the system "modify system settings" screen; onActivityResult matches on it
     * to resume the ringtone flow.
     */
    private static final int REQUEST_MODIFY_SYSTEM_SETTINGS = 50;
    private static boolean defaultFlag = true;

    /**
     * Dialog ids passed to showDialog; onCreateDialog builds and onPrepareDialog fills the dialog
     * for each id.
     */
    protected final static int TRACK_INFO_DIALOG = 2;
    protected final static int HTML_GET_DIALOG = 3;

    /**
     * Keys in the app preferences under which the shuffle and repeat modes are stored as enum
     * names; getShuffleMode and getRepeatMode parse them back with valueOf.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Static helper shared by every instance of this activity; isParentReachable asks it whether
     * the parent screen can be reached.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    private int toolbarColor;
    /**
     * Mirrors the text last put in the title view; it is saved across recreation and compared with
     * the no_track string to decide whether a new title may overwrite it.
     */
    private String statusText;
    /**
     * Set when audioConnection connects and cleared in onDestroy; it may be null before binding
     * completes, so nearly every use checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set by cacheConnection; the context menu falls back to sending intents to AudioCacheService
     * when this is null.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background cache reconciliation task; onStop cancels it so it does not outlive the visible
     * screen.
     */
    private CacheSyncTask syncTask;
    /**
     * Root view of the track info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;

    /**
     * Contents and scroll offset of the track info dialog; they are saved in onSaveInstanceState
     * and read back in onCreate so an open dialog shows the same text after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; async callbacks compare their item with this by identity
     * and drop results once it has been replaced or cleared.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch; it is cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * URL of the last live stream whose info fetch produced no data; isNewBadHtml uses it to skip
     * fetching the same stream again. Volatile makes a write immediately visible to any thread
     * that reads it.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resources must be expanded by the playlist manager; it decides whether
     * onCreate loads, onRestart reloads and onStop saves the playlist.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track starts once both the playlist and the service are ready; the
     * connection callback and refreshPlaylistView clear it after acting on it.
     */
    private boolean refreshPending;
    private boolean retainingInstance;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action in the options menu; while an expansion runs its action view is swapped
     * for a progress layout.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress made before the options menu existed, so
     * onCreateOptionsMenu can start it later.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item is kept in the options menu; it is set only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open; the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;

    /**
     * playlist currently being displayed
     */
    private Playlist playlist;

    private CacheController cacheBinding;
    /**
     * Views are looked up lazily and cached; onStop and playTrack null some of them so the next
     * use looks them up again.
     */
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means not yet set; onCreate fills it once, and the share fallback text passes it to
     * AppInfo.getAppName.
     */
    int accentColor = -1;

    // pending request to set ringtone, notification, or alarm (which requires permission to write settings)
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One reused Toast, so a new message replaces the one on screen instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Tint for the controls and for active shuffle or repeat indicators; applyToolbarTint replaces
     * this default with a theme or swatch color.
     */
    private int tintColor = 0xdfffffff;
    /**
     * Dimmer tint used for shuffle and repeat indicators in their off state.
     */
    private int shuffleRepeatTint = 0xdfffffff;
    /**
     * serviceBound turns true only on connection, while serviceBindingStarted turns true as soon
     * as bindService is called; together they stop a second bind and tell onStop whether
     * unbindService is needed.
     */
    private boolean serviceBound = false;
    private boolean serviceBindingStarted = false;

    /**
     * Feature switches checked both when the context menu is built and when its items are handled;
     * shareMenuEnabled controls the toolbar share action.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Next visibility the blinker applies to the current time view.
     */
    private boolean blinkVisible = false;
    /**
     * Handler bound to the looper of the thread that creates the activity; posted runnables run
     * there, so dialog work queued from callbacks happens on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation = -1;

    // track to start playing once the playlist is ready
    private int autoPlayTrack = -1;

    /**
     * On connection this takes the service reference, refreshes the controls, restarts blinking if
     * our playlist is paused, and then reconciles playlists before honouring any auto-play
     * request.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference whose get() can return null, which is why the code
            // below checks audioService before use.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            serviceBound = true;
            // Refreshing before the playlist reconciliation lets the seek bar and title show the
            // service's existing state straight away.
            refreshPlaybackUi();

            // sync up the UI
            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            // Reconciliation: if the service already holds a non-empty playlist that isSameAs
            // ours, the activity adopts the service's instance; if the service holds nothing, it
            // receives ours. A service playing some other playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist sp = audioService.getPlaylist();
                if (sp != null && sp.size() != 0) {
                    // if the service already holds our playlist, use its instance
                    if (playlist.isSameAs(sp)) {
                        // After this swap the activity, the adapter and the service share one
                        // Playlist object, so index and order changes made by either side are seen
                        // by both.
                        playlist = sp;
                        // Resetting startPosition and auto-play keeps the bind itself from
                        // starting playback; playback starts only from playTrack below or from
                        // user action.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(sp);
                        }
                    }
                } else {
                    // service has no playlist yet; give it ours
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit auto-play track wins over refreshPending. For example, an intent
                // extra AutoPlayTrack of 3 plays track 3 once; setting the field back to -1 stops
                // a later reconnect from replaying it.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Indicators are redrawn here because the service is now available as a fallback
            // source for the modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cache service is told its current file before loading, so the load call runs
            // with the file name already set.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.load("Audio427069_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    // toggles the current time display while paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the current time view between visible and invisible; stopBlinking
            // stops the timer and forces the view back to visible.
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
     * Polls the service once a second while it plays, moving the seek bar and time text; it
     * reschedules itself only while isPlaying() is true, so the chain ends at pause or stop and
     * refreshPlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && progressBar != null) {
                final int position = audioService.getPosition();

                // getPosition returns -1 when there is no position, and the text then shows 0:00
                // rather than a formatted negative time.
                if (position != -1) {
                    progressBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                } else {
                    progressBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    progressBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the share and now-playing text for an item. A title gets a parenthesised list of
     * whichever of artist, album and year are non-empty, e.g. title "Song", artist "A", no album,
     * year "1999" gives "Song (A, 1999)". Web links append their URL, an untitled item falls back
     * to its URL, and a null item or one with neither yields "".
     */
    private String formatNowPlaying(AudioItem audioItem) {
        String msg = "";
        // without a title, the URI is used

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                // The parentheses are added only when at least one tag is present, so a bare title
                // stays unwrapped.
                if (haveArtist || haveAlbum || haveYear) {
                    StringBuilder taggedTitle = new StringBuilder();
                    taggedTitle.append(title).append(" (");
                    if (haveArtist) {
                        taggedTitle.append(artist);
                        if (haveAlbum) {
                            taggedTitle.append(", ").append(album);
                            if (haveYear) {
                                taggedTitle.append(", ").append(year);
                            }
                        } else if (haveYear) {
                            taggedTitle.append(", ").append(year);
                        }
                    } else if (haveAlbum) {
                        taggedTitle.append(album);
                        if (haveYear) {
                            taggedTitle.append(", ").append(year);
                        }
                    } else if (haveYear) {
                        taggedTitle.append(year);
                    }

                    taggedTitle.append(")");
                    title = taggedTitle.toString();
                }

                if (audioItem.isWebLink()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.url;
                }

                msg = title;
            } else {
                String uri = audioItem.url;

                if (uri != null && uri.length() > 0) {
                    msg = audioItem.url;
                }
            }
        }

        // An empty result is returned as "" instead of being wrapped in listening_to; callers test
        // for the empty string and substitute the app name.
        return msg.length() > 0 ? getString(R.string.listening_to, msg) : "";
    }

    /**
     * Ask permission to set ringtone, notification sound, or alarm sound.
     *
     * @param permissionType what sound should be set
     * @param trackIndex     index of track to set
     */
    private void requestSetSoundPermission(final int permissionType, int trackIndex) {
        // Stored before any prompt because the permission result and the dialog callbacks arrive
        // later and carry only the request code, not the track.
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;

        // Three paths follow: explain first and then ask, ask directly, or, when storage
        // permission is already granted, set the sound at once and clear the pending state.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // need to prompt user
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // give user an explanation first
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // OK
                                ActivityCompat.requestPermissions(Audio427069.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
                                break;

                            // Cancel falls through into default on purpose, so cancel and any
                            // other button both abandon the request.
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Cancel
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                // Back or an outside tap dismisses without a button press; this listener clears
                // the pending request in that case too.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);

            } else {
                // The sound type itself is the request code; the track index waits in
                // pendingTrackIndex.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionType);
            }
        } else {
            // Maps each request code to its RingtoneManager type; any other value sets nothing but
            // still clears the pending fields below.
            switch (permissionType) {
                case PERMISSION_REQUEST_SET_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_REQUEST_SET_ALARM_SOUND:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {

            case PERMISSION_REQUEST_SET_RINGTONE:
                // grantResults may be empty when the request is interrupted, so the length is
                // checked before reading element 0.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onCreateItemContextMenu(final ContextMenu contextMenu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    contextMenu.setHeaderTitle(audioItem.title);
                    contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry needs telephony as well as the feature switch; setRingtone
                // repeats the phone check for the same reason.
                if (ringtoneEnabled && hasPhoneService()) {
                    contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationSoundEnabled) {
                    contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmSoundEnabled) {
                    contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled) {
                    contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * One listener serves both buttons, and the listener tells them apart through its which
     * argument; the cancel listener covers dismissal without a button.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Update visibility of play and pause buttons.
     * The pause button is shown while this playlist is the one being played;
     * otherwise, the play button is shown.
     *
     * @param playing true if playback is active
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when playing and the service's playlist isSameAs ours; if the service
        // is playing a different playlist this screen still offers play.
        boolean showingPause = playing && isPlayingCurrentPlaylist();
        // Buttons are looked up on first use because this method can run before or after onCreate
        // has cached them.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showingPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showingPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A saved pending item tells onCreate that a track info fetch was in progress, which
        // changes the playlist load age chosen there.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The offset is stored in the field as well, so onPrepareDialog can scroll back to
                // it when the dialog is rebuilt.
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The playlist is handed over through the manager's static setCurrentPlaylist slot before the
     * SAVE intent starts, and it goes to the same file name that the load and expand intents use.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev695461.app856365.Audio427069.PlaylistManager.action.SAVE", null, this, Audio427069_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.FILENAME", "Audio427069_playlist.json");
        Audio427069_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load the saved playlist if it is no older than maxAgeMillis; the answer
     * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev695461.app856365.Audio427069.PlaylistManager.action.LOAD", null, this, Audio427069_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.FILENAME", "Audio427069_playlist.json");
        intent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Prepares a playlist shell with the path, modes and id but no tracks, and passes the four
     * track resource arrays as extras for the manager to expand; with SAVE_AFTER_EXPANDING the
     * manager saves the result and replies with PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev695461.app856365.Audio427069.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio427069_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio427069/playlist_856365_695461_427069";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        // The id is the activity class name, the same id the inline build in onCreate uses, so
        // both ways of building give one id.
        expander.id = getClass().getName();
        Audio427069_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.FILES_RES_ID", R.array.Audio427069_track_files);
        intent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio427069_track_titles);
        intent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio427069_track_descriptions);
        intent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio427069_track_types);
        intent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.FILENAME", "Audio427069_playlist.json");
        intent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows refresh progress now, or defers it until the menu exists; PLAYLIST_EXPANDED or an
        // expansion error stops it.
        updateRefreshItem();
    }

    /**
     * The main guard of this class: playback UI and broadcasts only concern this screen when the
     * service's playlist isSameAs the one shown here.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, restores the scroll
     * position saved by saveListState, and then honours a pending auto-play request. Without the
     * list view it does nothing.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }

        if (playlistView.getAdapter() == null) {
            // create new adapter
            int listRowResId = R.layout.audio_list_row_audio427069;
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, listRowResId));

        } else {
            // just update the contents of the existing adapter
            PlaylistAdapter pa = (PlaylistAdapter) playlistView.getAdapter();
            if (pa != null) {
                pa.setPlaylist(playlist);
            }
        }
        // Activity-private preferences (mode 0); the listIndex key is written by saveListState.
        SharedPreferences uiState = getPreferences(0);

        if (uiState != null) {
            int listIndex = uiState.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // start auto-play if requested
        if (playlist != null && audioService != null) {
            // Auto-play only starts when the service is stopped, or paused on a different
            // playlist, so a track of ours that the user paused is not restarted; the request is
            // consumed either way.
            if (autoPlayTrack >= 0) {
                boolean servicePlayOurTracks = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !servicePlayOurTracks)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (!refreshPending) {
                return;
            } else {
                boolean servicePlayOurTracks = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !servicePlayOurTracks)) {
                    playTrack(0);
                }
            }

            refreshPending = false;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio427069_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
            // any other status: nothing to refresh
        }
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23; below that writing settings needs no
        // runtime grant, so the check passes.
        return (Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this));
    }

    /**
     * Stores the pending request and asks the user to open the system screen; on return
     * onActivityResult re-checks the grant and continues with requestSetSoundPermission.
     */
    private void requestWriteSettingsPermission(final int permissionType, int trackIndex) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // OK
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package URI makes the system screen open on this app's own entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev695461.app856365"));
                        startActivityForResult(intent, REQUEST_MODIFY_SYSTEM_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        // Cancel
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The result code is not used; the permission is re-checked directly, and the flow only
        // continues when both pending values are still set.
        if (requestCode == REQUEST_MODIFY_SYSTEM_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    requestSetSoundPermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    // PLAYER SETTINGS
    private SharedPreferences getAppPreferences() {
        // Preferences file shared by this player's settings, holding both the shuffle and repeat
        // mode names.
        return getSharedPreferences("com.mivorio.dev695461.app856365.AudioActivity", 0);
    }

    /**
     * The saved name wins, with OFF as the default when nothing is stored; the playlist or service
     * fallback applies only when no preferences object is returned. valueOf throws
     * IllegalArgumentException on a stored name that is not a RepeatMode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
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

    /**
     * Applies the mode to the service and our playlist, redraws the indicator, persists the name
     * with a synchronous commit and then shows the optional toast; a null or empty message shows
     * nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String showMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            SharedPreferences.Editor edit = settings.edit();
            if (edit != null) {
                edit.putString(REPEAT_MODE, repeatMode.name());
                edit.commit();
            }
        }

        if (showMessage != null && showMessage.length() > 0) {
            showToast(showMessage);
        }
    }

    /**
     * Shuffles our playlist, then sets the mode on the service's playlist and shuffles that one
     * too unless its order already matches ours, then redraws the indicator and persists the mode
     * name.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String showMessage) {
        Playlist currentServicePlaylist = null;

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            currentServicePlaylist = audioService.getPlaylist();
        }

        if (currentServicePlaylist != null) {
            currentServicePlaylist.shuffleMode = shuffleMode;

            // shuffle the service playlist unless it matches ours, which was shuffled above
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // For example, when the service shares our instance after adoption, hasSameOrder
                // is true, and a second shuffle would reorder the list the user just saw shuffled.
                boolean newPlaylist = true;
                if (playlist != null) {
                    // Skipped when the service playlist has the same order as ours, which was
                    // already shuffled above.
                    newPlaylist = !currentServicePlaylist.hasSameOrder(playlist);
                }
                if (newPlaylist) {
                    currentServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            SharedPreferences.Editor edit = settings.edit();
            if (edit != null) {
                edit.putString(PLAYLIST_MODE, shuffleMode.name());
                edit.commit();
            }
        }

        if (showMessage != null && showMessage.length() > 0) {
            showToast(showMessage);
        }
    }

    /**
     * Same lookup order as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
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

    /**
     * Empty or null messages are ignored; the single Toast is created with empty text on first use
     * and then only retargeted.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Stores the first fully visible row (-1 when none is fully visible, mapped to 0) so
     * refreshPlaylistView can scroll back, plus the playlist's player state and current index.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listPosition == -1) {
                listPosition = 0;
            }
            SharedPreferences uiState = getPreferences(0);
            if (uiState != null) {
                SharedPreferences.Editor editor = uiState.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void applyToolbarTint(int toolbarTint) {
        // -1 asks for the theme's toolbar primary color; if the theme attribute is missing,
        // tintColor keeps its previous value.
        if (toolbarTint == -1) {
            int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                toolbarTint = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
                tintColor = toolbarTint;
            }
        } else {
            tintColor = toolbarTint;
        }
        // The muted tint starts equal to tintColor and becomes the theme's secondary text color
        // when a toolbar theme exists, so off indicators read dimmer than active ones.
        shuffleRepeatTint = tintColor;

        int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            shuffleRepeatTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), tintColor);
        }

        // The same tint goes to the play, pause, previous and next icons and to the title and time
        // texts.
        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(tintColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(tintColor);
        }
        img = (ImageView) findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        // shuffle and repeat indicators
        img = (ImageView) findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(shuffleRepeatTint, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(shuffleRepeatTint, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(tintColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarTint) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarTint(toolbarTint);
    }

    /**
     * Updates statusText as well as the view, keeping the saved state and the no_track comparisons
     * elsewhere in step with the screen.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException. The callers here pass only those three.
     */
    private String getTypeLabel(int ringtoneType) {
        final int stringId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(stringId);
    }

    /**
     * Checks in order that external storage is mounted, the playlist and item exist, the item is
     * not a live stream, and a phone is present for the ringtone type; each failure shows its own
     * toast. On success SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev695461.app856365.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev695461.app856365.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev695461.app856365.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private static String getEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Sets the current index, then hands our playlist to the service and sends a play intent
     * carrying the index. It binds if not yet bound, otherwise refreshes the controls at once.
     * Nothing is sent when the adapter has no item at that position or the service is absent.
     * playlistView must already exist, as onCreate ensures.
     */
    private void playTrack(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(position) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev695461.app856365.extra.TRACK_INDEX", position);
            startService(intent);
            // Nulling the cached title view forces the next setTrackTitle to look it up again.
            titleView = null;
            if (!serviceBound) {
                serviceBindingStarted = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    // adopt a newly loaded playlist, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service already plays ours or its same-as copy, this carries over the service's
        // current track and state to newPlaylist and installs it; a service playing an unrelated
        // playlist is left untouched, and a service with no playlist simply receives newPlaylist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // Callers assign playlist = newPlaylist before calling, so when the service's list
                // equals it no index mapping is needed.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept while it still points at the service's current
                    // item. Otherwise the item is searched in newPlaylist by object and then by
                    // URL; for example, an item moved from index 2 to 5 is found at 5, and a miss
                    // leaves -1, which the validity check then ignores.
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's player state, so rows show playing or
                // paused correctly after the swap.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Both ringtone results are accepted and ignored; the receiver is registered in onStart
         * and removed in onStop.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev695461.app856365.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to do
            } else if ("com.mivorio.dev695461.app856365.SetRingtoneService.ERROR".equals(action)) {
                // nothing to do
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev695461.app856365.Audio427069.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced because it must compare the service's list
                // with the old playlist; the service also counts as ours when it holds no
                // playlist.
                boolean servicePlayOurTracks = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio427069_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Saved preferences override whatever modes the loaded file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Re-saves the loaded list so the file carries the current modes and state.
                    savePlaylist();
                    // Only a service that was playing our tracks, or none, is given the new list;
                    // a service on another playlist keeps its own.
                    if (servicePlayOurTracks) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null) {
                        // Restarts blinking if the adopted playlist is paused in the service, as
                        // the connection callback does.
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev695461.app856365.Audio427069.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy, so the list is rebuilt from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev695461.app856365.Audio427069.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean servicePlayOurTracks = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio427069_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (servicePlayOurTracks) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Progress stops even when the manager returned no playlist.
                stopRefreshProgress();
            } else if ("com.mivorio.dev695461.app856365.Audio427069.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.mivorio.dev695461.app856365.Audio427069.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws on a status name that is not a PlaylistStatus; loading and
                    // saving errors change nothing on screen.
                    PlaylistStatus currentStatus = PlaylistStatus.valueOf(statusText);
                    switch (currentStatus) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            // stop progress
                            stopRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Updates the controls from the service's broadcasts, but only while the service plays
         * this screen's playlist; broadcasts about any other playlist return at once.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // don't do anything if it's not our playlist
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev695461.app856365.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev695461.app856365.extra.STATE");
                intent.getIntExtra("com.mivorio.dev695461.app856365.extra.PLAYER_TYPE", 0);

                // Preparing resets the time to 0:00 and shows pause; Playing refreshes everything;
                // Paused shows play and blinks the time; Stopped resets the bar and clears a real
                // title.
                switch (AudioService.PlayerState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    case Stopped:
                        if (progressBar == null) {
                            progressBar = (SeekBar) Audio427069.this.findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked only when it shows something other than the
                        // no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                // Rows are redrawn on every state change so their play or pause markers follow the
                // service.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev695461.app856365.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    // The seek bar and time text jump to the position the service reports.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev695461.app856365.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
            } else if ("com.mivorio.dev695461.app856365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Despite its name, the variable holds the now-playing text. Empty text becomes
                // no_track, and while the service is stopped a real title is blanked instead of
                // replaced.
                String genre = intent.getStringExtra("com.mivorio.dev695461.app856365.extra.NOW_PLAYING_TEXT");
                if (genre == null || genre.length() == 0) {
                    genre = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            genre = "";
                        }
                    }
                }
                setTrackTitle(genre);
            } else if ("com.mivorio.dev695461.app856365.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.mivorio.dev695461.app856365.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev695461.app856365.extra.ERROR_MESSAGE");
                // Service errors are shown in the title area; a null message leaves the title
                // unchanged.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    private void stopBlinking() {
        // Does nothing until the current time view has been looked up; otherwise it stops the
        // timer and leaves the time visible.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // SEQUENTIAL draws the shuffle icon in the muted tint; SHUFFLE keeps the current icon and
        // uses the full tint, so the active state stands out.
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int shuffleColor;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleColor = shuffleRepeatTint;
                    break;
                case SHUFFLE:
                    shuffleColor = tintColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(shuffleRepeatTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // OFF uses the plain repeat icon with the muted tint; ONE_TRACK switches to the repeat-one
        // icon, and ALL_TRACKS to the plain icon, both in the full tint.
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int repeatColor = shuffleRepeatTint;
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatColor = tintColor;
                    break;
                case ALL_TRACKS:
                    repeatColor = tintColor;
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(shuffleRepeatTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            // Final filter for OFF, ONE_TRACK and ALL_TRACKS; the default case has already
            // returned with its own filter.
            repeatView.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Re-reads the seek bar and then either syncs the controls to the service's track, when the
     * service plays ours, or disables and resets them to 0:00 and no_track. It runs after binding,
     * on Playing, after a playlist load and on start.
     */
    private void refreshPlaybackUi() {
        progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                progressBar.setEnabled(true);

                // check if a track is loaded yet
                if (audioService.hasTrack()) {
                    progressBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when nothing
                    // meaningful is shown yet, so an error or status message already on screen is
                    // kept.
                    if (titleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String timeDisplay;
                    if (position != -1) {
                        progressBar.setProgress(position);
                        timeDisplay = TimeFormat.format(position);
                    } else {
                        progressBar.setProgress(0);
                        timeDisplay = "0:00";
                    }
                    setCurrentTime(timeDisplay);
                    int totalTime = audioService.getDuration();
                    // A duration of -1 means unknown and shows as 0:00.
                    timeDisplay = (totalTime != -1) ?
                            TimeFormat.format(totalTime) : "0:00";
                    setTotalTime(timeDisplay);
                    if (audioService.isPlaying()) {
                        // Starts the once-per-second progress poll only while audio is actually
                        // playing.
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    progressBar.setProgress(0);
                }

                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar p1, int position, boolean stopped) {

                        // if user dragging
                        if (stopped && audioService != null) {
                            // and if this playlist is currently in service
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(position);
                            }
                            setCurrentTime(TimeFormat.format(position));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar p1) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar p1) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                progressBar.setEnabled(false);
                progressBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            // if we're not already saving or expanding
            // then we better save
            if (!Audio427069_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // serviceBindingStarted covers a bind still waiting for its connection; unbinding then too
        // means the pending connection is released as well.
        if (serviceBound || serviceBindingStarted) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindingStarted = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        titleView = null;
        progressBar = null;

        stopRefreshProgress();
    }

    private void stopRefreshProgress() {
        // Removes the progress action view and forgets any deferred request to show it.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (android.view.View) null);
        }
        startProgressWhenReady = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindingStarted) {
            serviceBindingStarted = true;
            Intent intent = new Intent("com.mivorio.dev695461.app856365.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev695461.app856365.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The filter covers every action AudioServiceReceiver handles, so a missing addAction here
        // would silently stop those updates.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev695461.app856365.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev695461.app856365.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev695461.app856365.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev695461.app856365.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev695461.app856365.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        // this message handler listens for ringtone set
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev695461.app856365.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev695461.app856365.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev695461.app856365.Audio427069.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev695461.app856365.Audio427069.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev695461.app856365.Audio427069.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev695461.app856365.Audio427069.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev695461.app856365.Audio427069.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Runs off the main thread to bring the cache records for each track in line with files on
     * disk and with the service's playback state; it returns whether anything changed, and
     * onPostExecute then redraws the rows. The activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio427069 activity;

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean refresh = (Boolean) result;
            // A cancelled task does not redraw; the result is a Boolean produced by
            // doInBackground.
            if (!isCancelled() && refresh.booleanValue()) {

                if (activity.playlistView != null) {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean refreshAdapter = false;
            // Without a playlist or a connected cache service the task changes nothing and returns
            // false.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean downloadsEnabled = NetworkState.isCacheAllowed();
                boolean queueingEnabled = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean isActivityTracking = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the current item is
                    // AudioItem.empty(), and the per-track playback updates below are skipped
                    // because isActivityTracking is false.
                    AudioItem currentService = isActivityTracking ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    // isCancelled is checked on every iteration, so onStop's cancel ends the loop
                    // early.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean currentTrack = item.isSameAs(currentService);

                            if (activity.cacheService.isLoaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                // A record marked downloaded whose file is gone, unnamed or not
                                // allowed by NetworkState loses its downloaded flag.
                                if (cacheItem.downloaded) {
                                    boolean cachedFileExists = downloadsEnabled &&
                                            activity.cacheService != null && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (!cachedFileExists) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        refreshAdapter = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cachedFileExists = downloadsEnabled && activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();

                                    if (cachedFileExists) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    refreshAdapter = true;
                                }

                                // Read from the record fetched above, before this iteration's own
                                // setStatus calls.
                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued tracks are handed to the download queue when queueing is
                                // allowed, except live streams and tracks that are not
                                // downloadable.
                                if (queueingEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.enqueueDownload(item.url);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark left on a track that is not the
                                    // service's current track of this playlist is turned into
                                    // STOPPED.
                                    if (!isActivityTracking || !currentTrack) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        refreshAdapter = true;
                                    }
                                }
                            }

                            // The service's current track of this playlist gets a live mark:
                            // STREAMING or PLAYING while it plays, PAUSED while paused; a stopped
                            // service leaves its record unchanged.
                            if (isActivityTracking) {
                                if (currentTrack) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        } else {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        }
                                        refreshAdapter = true;
                                    } else if (activity.audioService.isPaused()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                        refreshAdapter = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // With no service bound, only the downloaded-file checks run; playback marks
                    // are left as they are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;

                            if (activity.cacheService.isLoaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                if (cacheItem.downloaded) {
                                    boolean cachedFileExists = downloadsEnabled && activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (!cachedFileExists) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        refreshAdapter = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cachedFileExists = downloadsEnabled && activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (cachedFileExists) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    refreshAdapter = true;
                                }
                            }
                        }
                    }
                }
            }
            // Boxed because the raw AsyncTask passes results as Object.
            return new Boolean(refreshAdapter);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved on every pause so refreshPlaylistView can restore it later.
        saveListState();
        retainingInstance = false;
    }

    private boolean isNewBadHtml(String goodHtml) {
        // True only for a non-null URL that differs from the last failing one; a null URL gives
        // false, so showTrackInfo runs with empty info instead of a fetch.
        return goodHtml != null && goodHtml.equals(lastBadHtml) == false;
    }

    // lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onStart, which registers all receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio427069_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated controls keep the id from their own layout instead of taking
            // one from the stub.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // set button listeners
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

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAppNameId(this);
        }

        boolean startedShowingTrack = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // An open dialog or an unfinished fetch both count as showing a track, which changes
            // the playlist load age below.
            startedShowingTrack = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                startedShowingTrack = true;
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

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        // Auto-play is read only on a fresh start, so a rotation or other recreation does not
        // replay the track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;
        // When the manager is idle, expandable tracks start a load that accepts a copy up to one
        // day old, or only 0 ms old when track info state was restored; otherwise the playlist is
        // built directly from the resource arrays.
        if (!Audio427069_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio427069_track_types, R.array.Audio427069_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !startedShowingTrack ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio427069/playlist_856365_695461_427069";
                expander = expander.addTracks(this, R.array.Audio427069_track_files, R.array.Audio427069_track_titles,
                        R.array.Audio427069_track_descriptions, R.array.Audio427069_track_types);

                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                // The inline list uses the same path, modes and id as expandPlaylist, so both ways
                // yield comparable playlists.
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // A load or expansion is already running and its broadcast will deliver the playlist;
            // a fresh start only recomputes the flags and shows progress if an expansion is under
            // way.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio427069_track_types, R.array.Audio427069_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio427069_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 takes the first tint from the toolbar theme; onToolbarSwatchReady can replace it
        // later.
        applyToolbarTint(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        blinker.stop();
        super.onDestroy();
    }

    private void updateRefreshItem() {
        // Shows progress immediately if the refresh item exists; otherwise sets
        // startProgressWhenReady so onCreateOptionsMenu can start it.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            // start once the menu item exists
            startProgressWhenReady = true;
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining the instance; onPause clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater factory = LayoutInflater.from(this);

                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case HTML_GET_DIALOG:
                ProgressDialog progDialog = new ProgressDialog(this);
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;

                            // Removing rather than dismissing forces onCreateDialog to build a
                            // fresh progress dialog on the next request.
                            removeDialog(HTML_GET_DIALOG);
                        }
                    }
                });
                dialog = progDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // An empty title shows the track_has_no_title text instead of a blank
                        // line.
                        String titleText = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                        titleTextView.setText(titleText);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    boolean hasArtist = (trackInfoArtist != null && trackInfoArtist.length() > 0);
                    if (hasArtist) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    boolean hasAlbum = (trackInfoAlbum != null && trackInfoAlbum.length() > 0);
                    if (hasAlbum) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    boolean hasYear = (trackInfoYear != null && trackInfoYear.length() > 0);
                    if (hasYear) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    boolean hasShoutcastInfo = (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0);
                    if (hasShoutcastInfo) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    boolean hasDescription = (trackInfoDescription != null && trackInfoDescription.length() > 0);
                    if (hasDescription) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll is applied after the new text has been laid
                                // out; scrolling earlier could be clamped to the old content
                                // height.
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
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Live streams fetch remote stream info unless their URL failed last time; asset
            // tracks read info from the asset file; other tracks read it from their URL. With no
            // pending item the progress dialog is removed instead.
            case HTML_GET_DIALOG: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.url)) {
                            pendingItem = item;
                            RemoteInfoTask.LoadCallback thenRun = new RemoteInfoTask.LoadCallback() {
                                @Override
                                public void onShoutcastInfo(ShoutcastInfo info) {
                                    // Results for an item that is no longer pending are dropped,
                                    // so a cancelled or replaced fetch cannot open a stale dialog.
                                    if (pendingItem == item) {
                                        showTrackInfo(item, info);
                                    }
                                }
                            };

                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(thenRun);
                            pendingTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{item.url});
                        } else {
                            // The URL failed before, so the dialog opens right away with empty
                            // stream info and no network call.
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoCallback thenRun = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                if (pendingItem == item) {
                                    new Audio427069TrackInfoCallback(Audio427069.this, item).onTrackInfo(info);
                                }
                            }
                        };

                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(thenRun);
                            pendingTask = assetInfoTask;
                            try {
                                String assetName = item.url;
                                // Asset names are made relative to the playlist's asset folder
                                // when one is set; folder "a" and url "b.mp3" give "a/b.mp3".
                                if (playlist != null && playlist.folder != null &&
                                        !"".equals(playlist.folder)) {
                                    assetName = playlist.folder + "/" +
                                            assetName;
                                }
                                AssetFileDescriptor afd = this.getAssets().openFd(assetName);
                                assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                // When the asset cannot be opened, the pending state is cleared
                                // and a basic dialog is still shown, with null stream info.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask streamInfoTask = new StreamInfoTask(thenRun);
                            pendingTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.url});
                        }
                    }
                } else {
                    // Posted because removing a dialog from inside its own prepare call would run
                    // while the dialog is still being shown.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(HTML_GET_DIALOG);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View src) {
        if (src != null) {
            int id = src.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // A current index of -1 is sent unchanged to the service in the play intent.
                    int selectedPosition = (playlist != null) ? playlist.getCurrentIndex() : 0;

                    intent.putExtra("com.mivorio.dev695461.app856365.extra.TRACK_INDEX", selectedPosition);
                    intent.putExtra("com.mivorio.dev695461.app856365.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {

                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {

                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {

                // When this playlist is not playing, prev only moves the highlighted row and
                // starts no playback.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {

                // if service is player of this playlist
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
                // toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1 for a row already removed,
        // are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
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

        if (needRefreshAction) {
            // The item is kept so expansion progress can be shown on it later; removing the
            // refresh item also clears the reference so no progress view is set on a dead item.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The list position is saved before expanding so refreshPlaylistView can restore it
            // once the expanded list arrives.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            // Prefers the service's now-playing text plus a web link URL when a track is loaded;
            // otherwise it formats the playlist's current item, and with neither it shares a
            // listening_to line naming the app.
            case R.id.share: {
                String msg = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isWebLink()) {
                        if (msg.length() > 0) {
                            msg = msg + " ";
                        }
                        msg = msg + currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msg = formatNowPlaying(playlist.getCurrentItem());
                }
                String shareText = msg.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, accentColor)) : msg;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the saved shuffle and repeat modes each time the
        // menu opens.
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null) {
                MenuItem shuffleItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem itemChecked = subMenu.findItem(id);
                if (itemChecked != null) {
                    itemChecked.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    private boolean hasPhoneService() {
        TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A device without a TelephonyManager is treated as having phone service; only
        // PHONE_TYPE_NONE counts as no phone.
        return tManager == null || tManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int index = menuItem.getItemId();
        // An item id of -1 carries no row, so it goes straight to super.
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }

        boolean logEvent = false;
        switch (menuItem.getGroupId()) {
            case 1:
                // ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSetSoundPermission(PERMISSION_REQUEST_SET_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, index);
                    }
                }
                break;

            case 2:
                // notification sound
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestSetSoundPermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, index);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, index);
                    }
                }
                break;

            case 3:
                // alarm sound
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestSetSoundPermission(PERMISSION_REQUEST_SET_ALARM_SOUND, index);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM_SOUND, index);
                    }
                }
                break;

            // Shares the formatted line for the row's item, falling back to the app name when the
            // item has no title or URL.
            case 4:
                // share
                if (shareEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String msg = formatNowPlaying(audioItem);
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, msg);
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

            // Only records the item and opens the progress dialog; onPrepareDialog then starts the
            // fetch.
            case 6:
                // track info
                if (playlist != null) {
                    AudioItem info = playlist.getItem(index);
                    if (info != null) {
                        info.type.isLiveStream();
                        pendingItem = info;
                        showDialog(HTML_GET_DIALOG);
                    }
                }
                break;

            // Builds a PendingIntent that will play this row, with playlist id, manager prefix,
            // title and a pending load intent, and gives it to the cache service for a download
            // with auto-play, or sends a DOWNLOAD intent when the cache service is not connected.
            case 11:
                // download, then play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int notificationId = IdGenerator.next();
                        Playlist playlistToPlay = playlist;
                        String title = audioItem.title;
                        Intent intent = new Intent("com.mivorio.dev695461.app856365.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        intent.putExtra("com.mivorio.dev695461.app856365.extra.TRACK_INDEX", index);
                        intent.putExtra("com.mivorio.dev695461.app856365.extra.PLAYER_TYPE", 0);
                        if (playlistToPlay != null) {
                            intent.putExtra("com.mivorio.dev695461.app856365.extra.PLAYLIST_ID", playlistToPlay.id);
                        }

                        intent.putExtra("com.mivorio.dev695461.app856365.extra.PLAYLIST_MANAGER_PREFIX", Audio427069_PlaylistManager.getPackagePrefix());

                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev695461.app856365.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio427069_PlaylistManager.createLoadIntent(this, "Audio427069_playlist.json");
                        intent.putExtra("com.mivorio.dev695461.app856365.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent playIntent = PendingIntent.getService(this, notificationId, intent, 0);

                        if (playIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.url, false, true, playIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev695461.app856365.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev695461.app856365.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.mivorio.dev695461.app856365.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev695461.app856365.extra.AUTOPLAY_INTENT", playIntent);
                                startService(downloadIntent);
                            }
                            logEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                // download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Download only, for downloadable non-live items, either through the connected
                    // cache service or through a DOWNLOAD intent with AUTOPLAY false.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.enqueueDownload(audioItem.url);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev695461.app856365.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev695461.app856365.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.mivorio.dev695461.app856365.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case 13:
                // cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.url);
                    }
                }
                break;

            case 14:
            case 15:
                // Both groups simply play the row.
                playTrack(index);
                logEvent = true;
                break;

            case 16:
                // pause, if this is the track being played
                if (audioService != null && playlist != null) {
                    // Pause applies only to the row currently playing from our playlist in the
                    // service; any other row is left alone.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;

            case 17:
                // stop, if this is the track being played
                if (audioService != null && playlist != null) {
                    // Stop applies under the same rule as pause.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;

            case 18:
                // rewind to the start
                if (audioService != null && playlist != null) {
                    boolean itemReset = false;
                    // For the playing row the service seeks to 0 and the stored progress is reset;
                    // for any other row only the stored progress is reset, which needs the cache
                    // service. Rows are redrawn only when something was reset.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUrl(index), 0);
                        }
                        itemReset = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUrl(index), 0);
                        itemReset = true;
                    }
                    if (itemReset) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                // delete downloaded file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            // Deletes the cached copy through the connected service, or through a
                            // DELETE intent to AudioCacheService when it is not connected.
                            cacheService.deleteCached(audioItem.url);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev695461.app856365.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev695461.app856365.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        // Only play and download-and-play choices touch the analytics names.
        if (logEvent) {
            getEventName();
            getActivityTitleForAnalytics();
        }
        // Handled groups return true even when their feature switch left the action undone.
        return true;
    }

    /**
     * Clears the pending fetch at once, so any late callback fails its identity check, then posts
     * to the handler to remove the progress dialog, fill the trackInfo fields and show the info
     * dialog.
     */
    void showTrackInfo(final AudioItem info, final ShoutcastInfo shoutcastInfo) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    removeDialog(HTML_GET_DIALOG);
                    String trackTitle;
                    String trackLiveInfo;
                    // Stream info is compared by identity with ShoutcastInfo.empty(), which the
                    // skip path passes in.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // The song title from the stream follows the item title after a blank
                        // line, as in "Station", blank line, "Song"; without a song title only the
                        // item title is used.
                        trackTitle = shoutcastInfo.getSongTitle().length() > 0
                                ? info.title + newLine + newLine + shoutcastInfo.getSongTitle() : info.title;

                        StringBuilder sb = new StringBuilder();
                        // One line each for online status, current and unique listeners, peak,
                        // maximum and bitrate, joined with the platform line separator.
                        sb.append(getString(shoutcastInfo.online != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline)).append(newLine)
                                .append(getString(R.string.metadata_current_listeners,
                                        Integer.valueOf(shoutcastInfo.currentListeners),
                                        Integer.valueOf(shoutcastInfo.uniqueListeners))).append(newLine)
                                .append(getString(R.string.metadata_peak_listeners,
                                        Integer.valueOf(shoutcastInfo.peakListeners))).append(newLine)
                                .append(getString(R.string.metadata_max_listeners,
                                        Integer.valueOf(shoutcastInfo.maxListeners))).append(newLine)
                                .append(getString(R.string.metadata_bitrate,
                                        Integer.valueOf(shoutcastInfo.bitrate)));
                        trackLiveInfo = sb.toString();
                    } else {
                        trackTitle = info.title;
                        trackLiveInfo = "";
                    }

                    trackInfoTitle = trackTitle;
                    trackInfoShoutcast = trackLiveInfo;
                    // Artist, album and year are emptied, so those dialog sections are hidden for
                    // this view.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = info.description;
                    // A new dialog starts scrolled to the top rather than at the last saved
                    // offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(TRACK_INFO_DIALOG);
                    // A live stream that yielded no info is remembered, so the next request for it
                    // skips the fetch.
                    if (info.type.isLiveStream() && (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty())) {
                        lastBadHtml = info.url;
                    }
                }
            });
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio427069_activity_title);
    }

}
