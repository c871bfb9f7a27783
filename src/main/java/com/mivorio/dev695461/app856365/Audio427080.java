/*
 * Shows a list of audio tracks with play, pause, previous, next, shuffle and repeat controls. It
 * drives a bound AudioService through start intents and redraws itself from the service's local
 * broadcasts. An expandable playlist comes from the Audio427080_PlaylistManager service: its
 * broadcasts reach PlaylistManagerReceiver, which stores the playlist, lines it up with the
 * service's copy and refreshes the list; otherwise onCreate builds the playlist from resource
 * arrays. The playlist and audioService fields are the state these paths share. onStart binds the
 * service and registers the receivers, and onStop undoes both.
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
 * Acts as its own click listener for the control buttons, and through PlaylistAdapter for row
 * clicks and row context menus. refreshPlaylistView passes this activity as all three listeners
 * when it creates the adapter.
 */
public class Audio427080
        extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean configured = true;
    /**
     * Shared by all instances. Only isParentReachable consults it, passing this activity and
     * "material" to its isReachable.
     */
    private static MivorioActivity.ActivityHelper themeChecker = new MivorioActivity.ActivityHelper();

    /**
     * Vibrant toolbar color received in onToolbarSwatchReady. It is also painted as the background
     * of the music controls bar.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing.
     * refreshPlaylistUi and the broadcast handlers compare it with the no_track string to decide
     * whether to overwrite the title. It is saved and restored as "StatusText".
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask dataTask;
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog's scroll view. onSaveInstanceState captures it and
     * onPrepareDialog reapplies it after the description is laid out; it is reset to zero whenever
     * a new dialog is filled.
     */
    int trackInfoScrollY;
    /**
     * Text sections of the track info dialog. fillTrackInfo writes them and onPrepareDialog reads
     * them to show or hide each section. All six are saved and restored with the instance state,
     * so a recreated activity can redraw the dialog without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched behind the progress dialog; non-null means a fetch is under
     * way. It is saved as "GettingTrackInfo". showTrackInfo, a failed asset open and cancelling
     * the progress dialog clear it.
     */
    AudioItem pendingItem;
    /**
     * Background task of the running info fetch. It is cancelled when the progress dialog is
     * cancelled or the activity is destroyed.
     */
    TrackInfoTask currentTask;
    /**
     * Url of the last live stream whose status lookup gave empty info, so isNewHtml skips asking
     * it again. The lookup callback writes it, and it is saved as "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays mark the playlist as expandable. The playlist is then loaded
     * or expanded through the playlist manager service, saved in onStop and reloaded in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Request to start the first track once both a playlist and the service are present. onCreate
     * clears it, and onServiceConnected and refreshPlaylistView consume it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * True when the refresh animation was asked for before the refresh menu item existed;
     * onCreateOptionsMenu then starts it. It turns false again as soon as the animation has really
     * started.
     */
    private boolean progressStarted;
    /**
     * Whether the options menu keeps the refresh item. onCreate sets it for expandable playlists,
     * and it is saved with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be on screen; the dialog's OK and cancel
     * handlers clear it. It decides whether onSaveInstanceState captures the scroll offset, and it
     * makes onCreate load the playlist with a zero cache age.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheController cacheListener;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * String resource id of the app name, -1 until onCreate resolves it through AppInfo. The share
     * paths use it as their fallback text.
     */
    int appNameId = -1;
    /**
     * Pending ringtone action, kept across the permission round trips. The code is 1 for ringtone,
     * 2 for notification sound or 3 for alarm, and the option is the track index; -1 in either
     * means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestOption = -1;
    /**
     * Player type, read again from PodcastPreferences in each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Light tint for the main controls and dark tint for the shuffle and repeat indicators.
     * applyToolbarTheme replaces both initial values from onCreate on. The mode indicators switch
     * between the two tints to show on or off.
     */
    private int colorLight = 0xDFFFFFFF;
    private int colorDark = 0xDFFFFFFF;
    /**
     * serviceBound is set when the player connection reports in. bindRequested is set before each
     * bindService call, so onStart does not bind twice while a connection is pending. onStop
     * unbinds when either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Gates for the ringtone, notification, alarm and share context menu entries.
     * onContextItemSelected checks the same flags again before acting. While the first three are
     * false, those entries are not added.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    private boolean blinkOn = false;
    /**
     * Created on the thread that builds the activity, the main thread. Info fetch results post
     * their dialog changes through it.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent. It is played
     * once, when both the playlist and the service are available, and then reset.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the AudioService binding and then reconciles playlists. It adopts the service's
     * playlist when it is the same one, or gives the service this activity's playlist when the
     * service has none.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder's serviceRef is read through get(), which can yield null; the later steps
            // therefore test audioService before using it.
            Audio427080.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Audio427080.this.serviceBound = true;
            // Redraws seek bar, times, title and buttons from the service before the playlists are
            // reconciled, so a service already playing this playlist shows its state at once.
            Audio427080.this.refreshPlaybackUi();
            if (Audio427080.this.audioService != null && Audio427080.this.isPlayingThisPlaylist()
                    && Audio427080.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                Audio427080.this.startBlinking();
            }
            if (Audio427080.this.playlist != null && Audio427080.this.audioService != null) {
                // There are three outcomes. A non-empty service playlist that isSameAs ours
                // replaces our copy, so the current index and player state come from the service.
                // An empty or null one receives our playlist. A non-empty, different one is left
                // alone, and this activity keeps its own list.
                Playlist servicePlaylist = Audio427080.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio427080.this.playlist.isSameAs(servicePlaylist)) {
                        Audio427080.this.playlist = servicePlaylist;
                        // The service's start position and auto-play flag are reset, as on every play
                        // path in this class.
                        Audio427080.this.audioService.startPosition = 0;
                        Audio427080.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio427080.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio427080.this.audioService.setPlaylist(Audio427080.this.playlist);
                    Audio427080.this.audioService.startPosition = 0;
                    Audio427080.this.audioService.setAutoPlay(false);
                }
                // A specific track from the launch intent wins over the generic auto-play request.
                // Both are cleared so the start happens only once. Example: AutoPlayTrack 4 plays
                // index 4, then autoPlayTrack is back at -1 and autoPlayPending is false.
                if (Audio427080.this.autoPlayTrack >= 0) {
                    Audio427080.this.playTrack(Audio427080.this.autoPlayTrack);
                    Audio427080.this.autoPlayTrack = -1;
                    Audio427080.this.autoPlayPending = false;
                } else if (Audio427080.this.autoPlayPending) {
                    Audio427080.this.playTrack(0);
                    Audio427080.this.autoPlayPending = false;
                }
            }
            Audio427080.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. The audioService reference stays, and onStop still unbinds
            // because bindRequested remains set.
            Audio427080.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Stores the cache service and marks it bound, then calls setCurrentFile followed by
            // load with this activity's cache file name.
            Audio427080.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Audio427080.this.cacheBound = true;
            Audio427080.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Audio427080.this.audioCacheService.load("Audio427080_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio427080.this.cacheBound = false;
            // cacheListener is dropped along with the binding.
            Audio427080.this.cacheListener = null;
        }
    };

    // toggles the current time text while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // The blink toggles between VISIBLE (0) and INVISIBLE (4) rather than GONE, so the
            // text keeps its space and the other controls do not shift; stopBlinking restores
            // VISIBLE. Example: with blinkOn false the text is hidden and blinkOn becomes true for
            // the next tick.
            if (Audio427080.this.currentTimeView != null) {
                TextView tv = Audio427080.this.currentTimeView;
                int visibility = Audio427080.this.blinkOn ? 0 : 4;
                tv.setVisibility(visibility);
                Audio427080.this.blinkOn = !Audio427080.this.blinkOn;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Ticks the seek bar and current time from the service's position once a second. It
            // reschedules itself only while the service reports playing, so a pause or stop ends
            // the chain; refreshPlaybackUi starts it again.
            if (Audio427080.this.audioService != null) {
                if (Audio427080.this.seekBar != null) {
                    int position = Audio427080.this.audioService.getPosition();
                    // -1 means the service has no position yet, and the time text then reads
                    // "0:00".
                    if (position != -1) {
                        Audio427080.this.seekBar.setProgress(position);
                        Audio427080.this.setCurrentTime(TimeFormat.format(position));
                    } else {
                        Audio427080.this.seekBar.setProgress(position);
                        Audio427080.this.setCurrentTime("0:00");
                    }
                    if (Audio427080.this.audioService.isPlaying()) {
                        Audio427080.this.seekBar.postDelayed(Audio427080.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item. Example: title "Intro", album "Live" and artist "Band"
     * give "Intro (Live, Band)"; with only an artist the result is "Intro (Band)". Web links
     * append a space and the url. Without a title, the url alone is used. The text is always
     * wrapped by listening_to, even when it stays empty.
     */
    private String buildTrackText(AudioItem item) {
        // Album, artist and year count only when non-empty. Example: with artist "Band" and year Y
        // only, the result is "Intro (Band, Y)"; with the year alone it is "Intro (Y)". For a web
        // link with url u, "Intro (Band)" becomes "Intro (Band) u".
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean addAlbum = album != null && album.length() > 0;
                boolean addArtist = artist != null && artist.length() > 0;
                boolean addYear = year != null && year.length() > 0;
                if (addAlbum || addArtist || addYear) {
                    text = title + " (";
                    if (addAlbum) {
                        text += album;
                        if (addArtist) {
                            text = text + ", " + artist;
                        }
                        if (addYear) {
                            text = text + ", " + year;
                        }
                    } else if (addArtist) {
                        text += artist;
                        if (addYear) {
                            text = text + ", " + year;
                        }
                    } else if (addYear) {
                        text += year;
                    }
                    title = text + ")";
                }
                if (item.isWebLink()) {
                    text = (title.length() > 0 ? title + " " : title) + item.url;
                } else {
                    text = title;
                }
            } else {
                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    text = item.url;
                }
            }
        }
        // An empty result returns "" without listening_to. Both share paths then fall back to
        // "listening to" with the app name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Runs a ringtone action once storage writes are allowed. The request code doubles as the
     * permission request code, so onRequestPermissionsResult can map the grant back to the
     * ringtone type. The track index waits in pendingRequestOption.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestOption = trackIndex;
        // A result other than PERMISSION_GRANTED means storage writes are not allowed yet.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, the permission is requested only
            // after the user confirms the explanation; otherwise it is requested directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // -1 is BUTTON_POSITIVE and -2 is BUTTON_NEGATIVE.
                                // showConfirmDialog wires the same listener to both buttons, so
                                // only the positive one goes on to the permission request; any
                                // other outcome drops the pending action.
                                switch (which) {
                                    case -2: {
                                        Audio427080.this.pendingRequestCode = -1;
                                        Audio427080.this.pendingRequestOption = -1;
                                        return;
                                    }
                                    case -1: {
                                        ActivityCompat.requestPermissions(Audio427080.this,
                                                new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                                                Audio427080.this.pendingRequestCode);
                                        return;
                                    }
                                    default: {
                                        Audio427080.this.pendingRequestCode = -1;
                                        Audio427080.this.pendingRequestOption = -1;
                                        return;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Audio427080.this.pendingRequestCode = -1;
                                Audio427080.this.pendingRequestOption = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
            return;
        }
        // The permission is already held, so the code picks the RingtoneManager type directly. The
        // pending action is cleared because no callback will come.
        switch (requestCode) {
            case 1: {
                this.setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                this.setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                this.setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingRequestOption = -1;
    }

    /**
     * Asks the playlist manager to load this activity's saved playlist file, accepting it only if
     * it is younger than cacheTimeoutMs. The answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast. On NOT_LOADED, PlaylistManagerReceiver expands the playlist
     * from the resource arrays instead.
     */
    private void loadPlaylist(long cacheTimeoutMs) {
        Intent intent = new Intent("com.mivorio.dev695461.app856365.Audio427080.PlaylistManager.action.LOAD", null,
                this, Audio427080_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.FILENAME", "Audio427080_playlist.json");
        intent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheTimeoutMs);
        this.startService(intent);
    }

    /**
     * Prepares the fields the track info dialog shows. Artist, album and year are set to empty, so
     * onPrepareDialog hides those sections; only the title, the description and the stream status
     * block can appear.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastText;
        // The info is compared by reference with ShoutcastInfo.empty(), the value the callbacks
        // substitute when a lookup gives nothing.
        if (info != null && info != ShoutcastInfo.empty()) {
            String property = System.getProperty("line.separator");
            // Example: item title "Radio" and song title "Tune" give "Radio", a blank line, then
            // "Tune", because the separator is appended twice.
            this.trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + property + property + info.getSongTitle() : item.title;
            // Builds five lines joined by the line separator: online or offline status, current
            // and unique listeners, peak listeners, maximum listeners, and bitrate.
            shoutcastText = new StringBuilder()
                    .append(getString(info.online != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(property)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(property)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(property)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(property)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Entry point for fetch results. The task and pending item are cleared first, so a later save
     * no longer records a fetch in progress. The dialog work is posted to the main-thread handler,
     * where the progress dialog is removed, the fields are filled and the info dialog is shown
     * scrolled to the top.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        this.currentTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio427080.this.removeDialog(3);
                    Audio427080.this.fillTrackInfo(item, info);
                    Audio427080.this.trackInfoScrollY = 0;
                    Audio427080.this.showingTrackInfo = true;
                    Audio427080.this.showDialog(2);
                    Audio427080.this.isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * SEQUENTIAL draws the shuffle icon with the dark tint (off). SHUFFLE keeps the current icon
     * and uses the light tint (on). Any other mode falls back to the off look.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.colorDark;
                    break;
                case SHUFFLE:
                    color = this.colorLight;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.colorDark, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to both the activity's playlist and the service's, persists it, and
     * optionally shows a toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        // The service copy is shuffled only when hasSameOrder says it differs from the activity
        // copy, or when there is no activity copy. A playlist the activity adopted from the
        // service is therefore not shuffled a second time.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(mode);
        // Stored by enum name under "PLAYLIST_MODE", which getShuffleMode reads back with valueOf.
        // commit writes synchronously.
        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Menu paths pass null, so no toast appears; the indicator button passes a message.
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the dark tint, ONE_TRACK shows the repeat-one icon in the
     * light tint, and ALL_TRACKS shows the plain icon in the light tint. Any other value falls
     * back to the off look.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.colorDark;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.colorLight;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.colorLight;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.colorDark, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service and on the activity playlist, redraws the indicator, and
     * stores the enum name under "REPEAT_MODE" for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        this.updateRepeatIndicator(mode);
        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button constant in which.
     * Dismissing without pressing a button goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when playing is true and the service holds this activity's
        // playlist; otherwise the play button shows. 8 is GONE and 0 is VISIBLE, so exactly one of
        // the two is laid out. Both buttons are looked up lazily.
        boolean showPause = playing && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(0);
                return;
            }
            this.pauseButton.setVisibility(8);
        }
    }

    /**
     * True only with a bound cache service and a non-empty file name whose path, as given by
     * getCachePath, exists on disk.
     */
    private boolean isCachedFileOnDisk(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * True when the url differs from the stream that last gave empty status info; a null url is
     * never new. Example: with lastBadHtml "u1", "u1" gives false and "u2" gives true.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Sends the user to the system screen that grants this package permission to modify system
     * settings, using request code 50. onActivityResult then resumes the pending ringtone action
     * if canWriteSettings reports true.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestOption = trackIndex;
        this.showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case -2: {
                                Audio427080.this.pendingRequestCode = -1;
                                Audio427080.this.pendingRequestOption = -1;
                                return;
                            }
                            case -1: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev695461.app856365"));
                                Audio427080.this.startActivityForResult(intent, 50);
                                return;
                            }
                            default: {
                                Audio427080.this.pendingRequestCode = -1;
                                Audio427080.this.pendingRequestOption = -1;
                                return;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio427080.this.pendingRequestCode = -1;
                        Audio427080.this.pendingRequestOption = -1;
                    }
                });
    }

    // hands the freshly loaded playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing is handed over without a service or a new playlist. When the service has no
        // playlist yet, the new one is given to it directly.
        if (this.audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = this.audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.checkState();
                // A service playlist that is neither equal to the activity copy nor isSameAs the
                // new one belongs to other playback. The method then returns early and leaves that
                // playlist untouched.
                if (!currentPlaylist.isEqualTo(this.playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept when it still points at the service's
                    // current item. Otherwise that item is looked up in the new playlist, first as
                    // an item and then by url. Example: the item at index 3 moved to index 5 after
                    // a reload, so the lookup yields 5. An invalid or -1 index leaves the new
                    // playlist's own current index.
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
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
                // The new playlist takes over the service's player state, so its rows show playing
                // or paused correctly.
                newPlaylist.playerState = this.audioService.getPlayerState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * One Toast is reused, so rapid messages replace each other instead of queueing. Null or empty
     * messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * -1 means no explicit color: the toolbar theme's primary color becomes the light tint, and if
     * that theme attribute is absent the previous light tint stays. The dark tint is the theme's
     * secondary text color, falling back to the light one. The transport buttons and the time and
     * title texts get the light tint; the shuffle and repeat indicators get the dark one.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
                this.colorLight = color;
            }
        } else {
            this.colorLight = color;
        }
        this.colorDark = this.colorLight;
        int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.colorDark = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), this.colorLight);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.colorLight, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.colorLight, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.colorLight);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.colorLight);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.colorLight, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.colorLight, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.colorDark, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.colorDark, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.colorLight);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid
     * and the item is not a live stream. For phone ringtones only, it also checks that the device
     * has a cellular radio. Each failure shows a long toast. On success it starts
     * SetRingtoneService with the item, the playlist folder and the type; the outcome comes back
     * as a broadcast to SetRingtoneReceiver.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!this.hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev695461.app856365.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev695461.app856365.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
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
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTime(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * The local cursor moves first, so the list marks the track even if playback cannot start. The
     * service then gets the playlist and a play intent carrying the index. titleView is dropped so
     * the next title write looks the view up again. Without a binding, the same intent also binds,
     * and onServiceConnected does the redraw.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        // Nothing is sent when the adapter has no item at that index or the service is not
        // connected.
        if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev695461.app856365.extra.TRACK_INDEX", index);
            startService(intent);
            this.titleView = null;
            if (!this.serviceBound) {
                this.bindRequested = true;
                bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.refreshPlaybackUi();
        }
    }

    private void setCurrentTime(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types used by setRingtone are mapped; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the view is not found, so the text still reaches the
        // saved state.
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    private void expandPlaylist() {
        // Rebuilds the playlist from the resource arrays in the playlist manager service. A bare
        // playlist carrying the path, both modes and this class name as id is set as the manager's
        // current playlist. The EXPAND intent passes the file, title, description and type arrays,
        // plus the file to save into afterwards. The refresh animation runs until a
        // PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status stops it.
        Intent intent = new Intent("com.mivorio.dev695461.app856365.Audio427080.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio427080_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio427080/playlist_856365_695461_427080";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.id = getClass().getName();
        Audio427080_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio427080_track_files);
        intent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio427080_track_titles);
        intent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio427080_track_descriptions);
        intent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio427080_track_types);
        intent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.FILENAME", "Audio427080_playlist.json");
        intent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        this.startRefreshAnimation();
    }

    private void refreshPlaylistView() {
        // Shows this.playlist in the list. The adapter is created on first use, with this activity
        // as all three listeners; after that only its playlist is swapped. The list then scrolls
        // to the row savePlaylistState stored as "listIndex".
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
                    R.layout.audio_list_row_audio427080));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // getPreferences(0) opens this activity's private preferences, a different file from the
        // one getPrefs opens for the modes.
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play starts only when the service is stopped, or paused on another playlist; &&
        // binds tighter than ||. Example: the service is playing a different playlist, so neither
        // case holds and nothing starts, yet the request is still cleared. Without a service the
        // requests are kept for onServiceConnected.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayPending) {
                    return;
                }
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        // Preferences file holding PLAYLIST_MODE and REPEAT_MODE; 0 is MODE_PRIVATE.
        return getSharedPreferences("com.mivorio.dev695461.app856365.AudioActivity", 0);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Reads the stored repeat mode, OFF when the key is absent. valueOf throws
        // IllegalArgumentException on a stored name that matches no constant. The playlist and
        // service fallbacks apply only when the preferences object is null.
        SharedPreferences preferences = this.getPrefs();
        Playlist.RepeatMode mode;
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same scheme as getRepeatMode, defaulting to SEQUENTIAL.
        SharedPreferences preferences = this.getPrefs();
        Playlist.ShuffleMode mode;
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private void savePlaylistState() {
        // Stores the first fully visible row, or 0 when no row is fully visible (-1). It also
        // stores the playlist's player state name and current index, all in the activity's private
        // preferences.
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // Compares playlists only, so it stays true while the service holds this activity's
        // playlist even when paused or stopped.
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // From API 23, writing system settings needs the user's grant, checked with
        // Settings.System.canWrite; older versions allow it without one.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasCellularRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        // Phone type 0 is PHONE_TYPE_NONE, a device without a cellular radio. A missing
        // TelephonyManager counts as having a radio.
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    private void startRefreshAnimation() {
        boolean startLater;
        // Swaps the refresh item's action view for the progress layout. progressStarted ends false
        // once the view is swapped, so after a rotation during expansion the animation is
        // restarted by the isExpanding check in onCreate.
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
            startLater = false;
        } else {
            // the menu is not created yet; start once the refresh item exists
            startLater = true;
        }
        this.progressStarted = startLater;
    }

    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }

    private void stopRefreshAnimation() {
        // Removes the progress view and also cancels any start that was waiting for the menu.
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, (android.view.View) null);
        }
        this.progressStarted = false;
    }

    private void refreshPlaybackUi() {
        // The seek bar is looked up again on each call because onStop drops it. Nothing is redrawn
        // when the layout has no seek bar.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // When the service holds this playlist, the bar is enabled and its maximum set to the
            // duration. The title comes from the service only when none has been shown yet or it
            // reads no_track. The position ticker starts if the service is playing.
            if (this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.titleView == null || this.statusText == null
                            || this.statusText.equals(getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getPosition();
                    String currentTime;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        currentTime = TimeFormat.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    this.setCurrentTime(currentTime);
                    int duration = this.audioService.getDuration();
                    // A duration of -1 shows "0:00".
                    this.setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // Only user drags seek, and only while the service holds this playlist; the time
                // text follows the thumb either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && Audio427080.this.audioService != null) {
                            if (Audio427080.this.isPlayingThisPlaylist()) {
                                Audio427080.this.audioService.seekTo(progress);
                            }
                            Audio427080.this.setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            // In every other case the bar is disabled, both times read zero, the title reads
            // no_track, blinking stops and the list is redrawn to clear row markers.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTime("0:00");
            this.setTotalTime("0:00");
            this.setTrackTitle(getString(R.string.no_track));
            this.stopBlinking();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void savePlaylist() {
        // Publishes the current playlist to the manager and asks it to write the playlist file.
        // The manager reports back with a PLAYLIST_SAVED broadcast.
        Intent intent = new Intent("com.mivorio.dev695461.app856365.Audio427080.PlaylistManager.action.SAVE", null,
                this, Audio427080_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.FILENAME", "Audio427080_playlist.json");
        Audio427080_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    private void stopBlinking() {
        // Restores VISIBLE so a blink that hid the time text does not leave it hidden. This is
        // skipped while the time view has not been looked up yet.
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(0);
        }
    }

    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as the no-position value a RecyclerView can report, are
        // ignored.
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        Audio427080.getEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The group id encodes the action and the item id the row position, which
        // onContextItemSelected decodes. The groups are 6 track info, 1 ringtone (only with a
        // cellular radio), 2 notification sound, 3 alarm sound and 4 share. A row without an item
        // gets the generic header and no track info entry.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && this.hasCellularRadio()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio427080_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code requestWriteSettingsPermission uses. The settings screen's result code is
        // not consulted; canWriteSettings is checked again instead. On success the pending action
        // continues with the storage permission step, but only if both pending values are still
        // set.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingRequestOption != -1) {
                    this.setRingtoneWithPermission(this.pendingRequestCode, this.pendingRequestOption);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRequestOption = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play hands the playlist to the service and starts at its current index, or at 0
            // without a playlist. Before the service connects, nothing happens.
            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev695461.app856365.extra.TRACK_INDEX",
                            this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev695461.app856365.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    Audio427080.getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // While the service holds this playlist, previous and next become service
                // commands. Otherwise only the local cursor moves and the list redraws, without
                // playback.
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else if (viewId == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles OFF, ONE_TRACK,
                // ALL_TRACKS and back to OFF. Each change shows a toast.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF,
                                this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Decodes the group ids set on the context menu items; the item id is the track position.
        // An item id of -1 goes to the superclass.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId != 6) {
            Intent intent = null;
            switch (groupId) {
                case 1: {
                    // Ringtone, notification and alarm each go straight to the storage permission
                    // step when settings writes are allowed. Otherwise they pass through the
                    // write-settings screen first.
                    if (this.ringtoneAllowed) {
                        if (this.canWriteSettings()) {
                            this.setRingtoneWithPermission(1, itemId);
                        } else {
                            this.requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    return true;
                }
                case 2: {
                    if (this.notificationAllowed) {
                        if (this.canWriteSettings()) {
                            this.setRingtoneWithPermission(2, itemId);
                        } else {
                            this.requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    return true;
                }
                case 3: {
                    if (this.alarmAllowed) {
                        if (this.canWriteSettings()) {
                            this.setRingtoneWithPermission(3, itemId);
                        } else {
                            this.requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    return true;
                }
                case 4: {
                    if (this.shareAllowed) {
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null) {
                                // Share builds its text with buildTrackText and falls back to
                                // "listening to" with the app name when that text is empty.
                                String trackText = this.buildTrackText(audioItem);
                                String shareText = trackText.length() == 0
                                        ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId))
                                        : trackText;
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                            return true;
                        }
                    }
                    return true;
                }
                case 11: {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        // Download and play accepts only downloadable items that are not live
                        // streams.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each of the two PendingIntents gets its own request code from
                            // IdGenerator.next(). PendingIntents that differ only in their extras
                            // count as the same one, so a shared code would make both carry the
                            // first set of extras.
                            int requestId = IdGenerator.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev695461.app856365.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev695461.app856365.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.mivorio.dev695461.app856365.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev695461.app856365.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev695461.app856365.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio427080_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev695461.app856365.extra.TITLE", title);
                            }
                            // The load intent, wrapped in its own PendingIntent, travels inside
                            // the play intent, so the service can reload this activity's playlist
                            // from its file when the play intent fires.
                            Intent loadIntent = Audio427080_PlaylistManager.createLoadIntent(this, "Audio427080_playlist.json");
                            playIntent.putExtra("com.mivorio.dev695461.app856365.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                            if (pendingIntent != null) {
                                // With a bound cache service the download goes through it
                                // directly. Otherwise AudioCacheService is started with a DOWNLOAD
                                // intent that carries the same url and autoplay intent.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download(audioItem.url, false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev695461.app856365.AudioCache.action.DOWNLOAD",
                                            null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev695461.app856365.extra.FROM_URI", audioItem.url);
                                    downloadIntent.putExtra("com.mivorio.dev695461.app856365.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev695461.app856365.extra.AUTOPLAY_INTENT", pendingIntent);
                                    this.startService(downloadIntent);
                                }
                                Audio427080.getEventName();
                                this.getActivityTitleForAnalytics();
                                return true;
                            }
                            Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
                            toast.show();
                            return true;
                        }
                    }
                    return true;
                }
                case 12: {
                    // Queues a download without auto-play, through the bound cache service or
                    // through a DOWNLOAD intent with AUTOPLAY false.
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.enqueueDownload(audioItem.url);
                                return true;
                            }
                            Intent downloadIntent = new Intent("com.mivorio.dev695461.app856365.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev695461.app856365.extra.FROM_URI", audioItem.url);
                            downloadIntent.putExtra("com.mivorio.dev695461.app856365.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                            return true;
                        }
                    }
                    return true;
                }
                case 13: {
                    // Cancelling a download needs the bound cache service; without it nothing
                    // happens.
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            this.audioCacheService.cancelDownload(audioItem.url);
                            return true;
                        }
                    }
                    return true;
                }
                case 14:
                case 15: {
                    // Both 14 and 15 play the chosen track.
                    this.playTrack(itemId);
                    Audio427080.getEventName();
                    this.getActivityTitleForAnalytics();
                    return true;
                }
                case 16: {
                    // Pause and stop act only on the track the service is currently playing from
                    // this playlist; other rows do nothing.
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSameAs(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this,
                                this.audioService.getClass()));
                    }
                    return true;
                }
                case 17: {
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSameAs(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this,
                                this.audioService.getClass()));
                    }
                    return true;
                }
                case 18: {
                    // For the current track, the service seeks to 0 and the cached progress resets
                    // to 0. For other rows only the cached progress resets, which needs the cache
                    // service. The list redraws after any change.
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed = false;
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress2(this.playlist.getUrl(itemId), 0);
                            }
                            changed = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress2(this.playlist.getUrl(itemId), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                }
                case 19: {
                    // Deletes the cached file, through the bound service or through a DELETE
                    // intent.
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCached(audioItem.url);
                                return true;
                            }
                            Intent deleteIntent = new Intent("com.mivorio.dev695461.app856365.AudioCache.action.DELETE",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev695461.app856365.extra.FROM_URI", audioItem.url);
                            this.startService(deleteIntent);
                            return true;
                        }
                    }
                    return true;
                }
                default:
                    return super.onContextItemSelected(item);
            }
        } else if (this.playlist != null) {
            // Track info: the item waits in pendingItem, and showDialog(3) shows the progress
            // dialog, whose onPrepareDialog starts the fetch.
            AudioItem audioItem = this.playlist.getItem(itemId);
            if (audioItem != null) {
                audioItem.type.isLiveStream();
                this.pendingItem = audioItem;
                this.showDialog(3);
            }
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio427080_activity_title);
        // The controls come from a ViewStub. -1 (View.NO_ID) keeps the inflated root's own id. If
        // inflating yields null, the stub is hidden.
        ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(8);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // recyclerView is used without a null check from here on, so the layout must contain it.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameId == -1) {
            this.appNameId = AppInfo.getAppNameId(this);
        }
        boolean trackInfoPending;
        // With saved state, a dialog that was showing or a fetch that was interrupted (pendingItem
        // present) sets trackInfoPending. That later makes loadPlaylist run with a zero cache age.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = this.getIntent();
        // The launch intent's auto-play request is read only on a fresh start, so recreating the
        // activity does not replay it.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // When the manager is not already loading, an expandable playlist is loaded asynchronously
        // and arrives through PlaylistManagerReceiver, while a fixed one is built here from the
        // resource arrays and shown at once. When the manager is loading, for example after a
        // rotation during a load, no new request is made; only the flags and the animation are
        // restored.
        if (!Audio427080_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio427080_track_types,
                    R.array.Audio427080_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // a cached playlist is accepted for a day unless track info is being restored
                this.loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio427080/playlist_856365_695461_427080";
                Playlist.PlaylistExpander tracksExpander = playlistExpander.addTracks(this, R.array.Audio427080_track_files,
                        R.array.Audio427080_track_titles,
                        R.array.Audio427080_track_descriptions,
                        R.array.Audio427080_track_types);
                tracksExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksExpander.shuffleMode = this.getShuffleMode();
                tracksExpander.repeatMode = this.getRepeatMode();
                tracksExpander.id = this.getClass().getName();
                this.playlist = tracksExpander.build();
                this.refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio427080_track_types, R.array.Audio427080_track_files);
            }
            if (Audio427080_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
        this.setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }
        // -1 derives the tints from the toolbar theme until onToolbarSwatchReady supplies a color.
        this.applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: 2 is the track info dialog and 3 the progress dialog shown during a
        // fetch.
        switch (id) {
            case 2:
                // The inflated view is kept because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio427080.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio427080.this.showingTrackInfo = false;
                    }
                }).create();
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(this.getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch, clears the pending item and
                // removes the dialog, so the next showDialog(3) builds it afresh.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio427080.this.currentTask != null) {
                            Audio427080.this.currentTask.cancel(true);
                            Audio427080.this.currentTask = null;
                            Audio427080.this.pendingItem = null;
                            Audio427080.this.removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is shown as an action with its icon; when shareVisible is false it is
        // removed.
        if (this.shareVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefreshAction is set. An animation requested
        // before the menu existed starts now.
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressStarted) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels a running fetch, drops the service reference and stops the blink timer before
        // the superclass tears the activity down.
        if (this.currentTask != null) {
            this.currentTask.cancel(true);
            this.currentTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        this.blinker.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // goto_current_track only shows the no_current_track toast.
                Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                this.savePlaylistState();
                this.expandPlaylist();
                Audio427080.getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.share: {
                String shareText = "";
                // Share prefers the service's now-playing text whenever the service has a track,
                // skipping the no_track placeholder, and appends the url for web links. Example:
                // now-playing "Song" with url u gives listening_to filled with "Song", then a
                // space and u. Without a service track, the playlist's current item goes through
                // buildTrackText.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isWebLink()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + audioItem.url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.buildTrackText(this.playlist.getCurrentItem());
                }
                String text = shareText.length() == 0
                        ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId))
                        : shareText;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                // The shuffle items report unhandled after applying the mode, so the superclass
                // also sees them.
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default:
                handled = false;
                break;
        }
        // Unhandled items go to the superclass, and true is returned when it handles them.
        if (!handled && super.onOptionsItemSelected(item)) {
            return true;
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position and player state each time the activity leaves the foreground.
        this.savePlaylistState();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 shows each of its five sections, with heading, divider line and text, only when
        // that text is non-empty; 0 is VISIBLE and 8 is GONE.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the track_has_no_title string.
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
                            : this.getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(0);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(0);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(0);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(8);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(8);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(8);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(0);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(0);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(0);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(8);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(8);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(8);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(0);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(0);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(0);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(8);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(8);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(8);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(0);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(0);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(0);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(8);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(8);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(8);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(0);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(0);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(0);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid out
                            // and the scroll range covers it.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio427080.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(8);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(8);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(8);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch. Live streams ask RemoteInfoTask for stream status unless
            // isNewHtml reports that the url already gave none. Assets are read through
            // AssetInfoTask and other items through StreamInfoTask. Each task is kept in
            // currentTask so it can be cancelled.
            final AudioItem audioItem = this.pendingItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (this.isNewHtml(audioItem.url)) {
                        this.pendingItem = audioItem;
                        RemoteInfoTask.LoadCallback shoutcastCallback = new RemoteInfoTask.LoadCallback() {
                            @Override
                            public void onShoutcastInfo(ShoutcastInfo result) {
                                // A null result fails the instanceof test and becomes
                                // ShoutcastInfo.empty().
                                ShoutcastInfo info = result instanceof ShoutcastInfo
                                        ? result : ShoutcastInfo.empty();
                                // remember the stream that gave no status page so it is not asked again
                                Audio427080.this.lastBadHtml = info == ShoutcastInfo.empty() ? audioItem.url : null;
                                Audio427080.this.showTrackInfo(audioItem, info);
                            }
                        };
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(shoutcastCallback);
                        this.currentTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[] { audioItem.url });
                        return;
                    }
                    this.showTrackInfo(audioItem, ShoutcastInfo.empty());
                    return;
                }
                this.pendingItem = audioItem;
                TrackInfoCallback metadataCallback = new Audio427080TrackInfoCallback(this, audioItem);
                // Assets are opened through the AssetManager. If opening fails, the info dialog is
                // shown at once with only the item's own title and description.
                if (audioItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(metadataCallback);
                    this.currentTask = assetInfoTask;
                    try {
                        String fileName = audioItem.url;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Example: folder "audio" and url "intro.mp3" give "audio/intro.mp3"; a
                        // null or empty folder leaves "intro.mp3".
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.currentTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio427080.this.removeDialog(3);
                                    Audio427080.this.fillTrackInfo(audioItem, ShoutcastInfo.empty());
                                    Audio427080.this.trackInfoScrollY = 0;
                                    Audio427080.this.showingTrackInfo = true;
                                    Audio427080.this.showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                StreamInfoTask streamInfoTask = new StreamInfoTask(metadataCallback);
                this.currentTask = streamInfoTask;
                streamInfoTask.execute(new String[] { audioItem.url });
                return;
            }
            // Without a pending item there is nothing to fetch, so the progress dialog is removed
            // again.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio427080.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu items that match the stored shuffle and repeat modes before the menu
        // shows; repeat defaults to the off item.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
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
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * An empty result array, as when the request is interrupted, sets
     * nothing. The pending request is cleared for every request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the request codes setRingtoneWithPermission uses. When the permission
        // is granted, the action runs for the track stored in pendingRequestOption.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingRequestOption, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingRequestOption, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingRequestOption, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingRequestOption = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable playlists, the manager's last status decides the step: EXPANDED expands
        // again, and SAVED reloads the file with the one-day age limit. Other statuses leave the
        // playlist as it is.
        if (this.playlistExpandable) {
            AdManager.resume();
            PlaylistStatus playlistStatus = Audio427080_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is saved so a recreated activity can restart the interrupted fetch.
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the dialog only while it shows. Otherwise no offset is
        // written, and onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View dialogDetails = this.trackInfoView.findViewById(R.id.scrollview);
            if (dialogDetails != null) {
                this.trackInfoScrollY = dialogDetails.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressStarted);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is read again from PodcastPreferences on each start.
        this.streamType = PodcastPreferences.getPlayerType(this);
        // Binds with a START intent unless a binding exists or is pending; the connection callback
        // completes the setup.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev695461.app856365.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev695461.app856365.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered with the local broadcast manager only when
        // absent, matching the unregistering in onStop.
        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev695461.app856365.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev695461.app856365.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev695461.app856365.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev695461.app856365.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev695461.app856365.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev695461.app856365.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev695461.app856365.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev695461.app856365.Audio427080.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev695461.app856365.Audio427080.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev695461.app856365.Audio427080.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev695461.app856365.Audio427080.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev695461.app856365.Audio427080.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
        // Redraws from whatever service reference is held; the connection callback redraws again
        // once the binding is made.
        this.refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (this.playlistExpandable && !Audio427080_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.dataTask != null) {
            this.dataTask.cancel(true);
            this.dataTask = null;
        }
        // Unbinds when bound or when a bind is pending, then clears both flags so the next onStart
        // binds again.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Cached views are dropped so the next refresh looks them up again.
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int darkVibrantColor) {
        // A vibrant color of -1 leaves the controls background unchanged. The dark vibrant color,
        // or -1 for the theme default, goes to applyToolbarTheme to become the light tint.
        if (vibrantColor != -1) {
            this.toolbarColor = vibrantColor;
            LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarTheme(darkVibrantColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (!"com.mivorio.dev695461.app856365.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
                "com.mivorio.dev695461.app856365.SetRingtoneService.ERROR".equals(intentAction);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            // updateService is computed before the playlist is replaced. It is false without a
            // service, or when the service holds a non-null playlist that is not this activity's
            // old one. When it is true a service exists, so the later setPlaylist call has a
            // target.
            if ("com.mivorio.dev695461.app856365.Audio427080.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (Audio427080.this.audioService == null
                        || Audio427080.this.audioService.getPlaylist() != null
                        && !Audio427080.this.audioService.getPlaylist().isSameAs(Audio427080.this.playlist)) {
                    updateService = false;
                }
                // The modes come from the stored preferences and overwrite whatever the loaded
                // file held.
                Playlist.RepeatMode repeatMode = Audio427080.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio427080.this.getShuffleMode();
                Playlist loaded = Audio427080_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio427080.this.playlist = loaded;
                    Audio427080.this.playlist.repeatMode = repeatMode;
                    Audio427080.this.playlist.shuffleMode = shuffleMode;
                    Audio427080.this.syncServicePlaylist(Audio427080.this.playlist);
                    Audio427080.this.refreshPlaylistView();
                    Audio427080.this.updateModeIndicators();
                    // A loaded playlist is written back to its file. The playback controls are
                    // then redrawn, and the time blinks if the service is paused on this playlist.
                    Audio427080.this.savePlaylist();
                    if (updateService) {
                        Audio427080.this.audioService.setPlaylist(Audio427080.this.playlist);
                        Audio427080.this.audioService.startPosition = 0;
                    }
                    Audio427080.this.refreshPlaybackUi();
                    if (Audio427080.this.audioService != null && Audio427080.this.isPlayingThisPlaylist()
                            && Audio427080.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        Audio427080.this.startBlinking();
                    }
                }
                return;
            }
            if ("com.mivorio.dev695461.app856365.Audio427080.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio427080.this.expandPlaylist();
                return;
            }
            // EXPANDED follows the same steps without the save, because the EXPAND intent from
            // expandPlaylist already asks the manager to save. It then stops the refresh
            // animation.
            if ("com.mivorio.dev695461.app856365.Audio427080.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio427080.this.audioService == null
                        || Audio427080.this.audioService.getPlaylist() != null
                        && !Audio427080.this.audioService.getPlaylist().isSameAs(Audio427080.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio427080.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio427080.this.getShuffleMode();
                Playlist expanded = Audio427080_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Audio427080.this.playlist = expanded;
                    Audio427080.this.playlist.repeatMode = repeatMode;
                    Audio427080.this.playlist.shuffleMode = shuffleMode;
                    Audio427080.this.syncServicePlaylist(Audio427080.this.playlist);
                    Audio427080.this.refreshPlaylistView();
                    Audio427080.this.updateModeIndicators();
                    if (updateService) {
                        Audio427080.this.audioService.setPlaylist(Audio427080.this.playlist);
                        Audio427080.this.audioService.startPosition = 0;
                    }
                }
                Audio427080.this.stopRefreshAnimation();
                return;
            }
            // Only ERROR with an ERROR_EXPANDING status acts, by stopping the animation;
            // PLAYLIST_SAVED and the other statuses are ignored. valueOf throws
            // IllegalArgumentException on an unknown status name.
            if (!"com.mivorio.dev695461.app856365.Audio427080.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev695461.app856365.Audio427080.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusExtra);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio427080.this.stopRefreshAnimation();
                            return;
                        default:
                            return;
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
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this activity's playlist, so
            // playback from another playlist leaves this screen unchanged.
            if (!Audio427080.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev695461.app856365.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev695461.app856365.extra.STATE");
                intent.getIntExtra("com.mivorio.dev695461.app856365.extra.PLAYER_TYPE", 0);
                // Preparing shows the pause button early and resets the position. Stopped resets
                // the bar and blanks the title unless it already reads no_track. Playing redraws
                // fully, which restarts the ticker. Paused shows the play button and starts the
                // blink. After any state change the list redraws so the row markers follow.
                switch (AudioService.PlayerState.valueOf(state)) {
                    case Preparing:
                        if (Audio427080.this.audioService != null) {
                            Audio427080.this.setTrackTitle(Audio427080.this.audioService.getNowPlayingText());
                        }
                        Audio427080.this.updatePlayPauseButtons(true);
                        Audio427080.this.stopBlinking();
                        if (Audio427080.this.seekBar != null) {
                            Audio427080.this.seekBar.setProgress(0);
                        }
                        Audio427080.this.setCurrentTime("0:00");
                        break;
                    case Stopped:
                        Audio427080.this.resetSeekBar();
                        Audio427080.this.updatePlayPauseButtons(false);
                        Audio427080.this.stopBlinking();
                        if (Audio427080.this.statusText != null
                                && !Audio427080.this.statusText.equals(Audio427080.this.getString(R.string.no_track))) {
                            Audio427080.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Audio427080.this.refreshPlaybackUi();
                        Audio427080.this.updatePlayPauseButtons(true);
                        Audio427080.this.stopBlinking();
                        break;
                    case Paused:
                        Audio427080.this.updatePlayPauseButtons(false);
                        Audio427080.this.startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = Audio427080.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev695461.app856365.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates set the bar and the time text directly.
                if (Audio427080.this.seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev695461.app856365.extra.SEEK_POSITION", 0);
                    Audio427080.this.seekBar.setProgress(pos);
                    Audio427080.this.setCurrentTime(TimeFormat.format(pos));
                }
                return;
            }
            if ("com.mivorio.dev695461.app856365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing now-playing text shows no_track. A non-empty one is blanked
                // while the service is stopped and the title does not already read no_track.
                String extra = intent.getStringExtra("com.mivorio.dev695461.app856365.extra.NOW_PLAYING_TEXT");
                if (extra != null && extra.length() != 0) {
                    if (Audio427080.this.audioService != null
                            && Audio427080.this.audioService.getPlayerState() == AudioService.PlayerState.Stopped
                            && Audio427080.this.statusText != null
                            && !Audio427080.this.statusText.equals(Audio427080.this.getString(R.string.no_track))) {
                        extra = "";
                    }
                } else {
                    extra = Audio427080.this.getString(R.string.no_track);
                }
                Audio427080.this.setTrackTitle(extra);
                return;
            }
            // TRACK_CHANGED changes nothing here. ERROR shows its message in the title line when
            // the message is present.
            if (!"com.mivorio.dev695461.app856365.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev695461.app856365.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev695461.app856365.extra.ERROR_MESSAGE");
                if (message != null) {
                    Audio427080.this.setTrackTitle(message);
                }
            }
        }
    }

    // brings the cache state of every track in line with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Activity whose playlist and services the task reads. It must be set before the task
         * runs.
         */
        Audio427080 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            // Runs off the main thread and returns whether any cache entry changed; onPostExecute
            // uses that to decide on a redraw. The loops stop early once the task is cancelled.
            Playlist currentPlaylist = this.activity.playlist;
            boolean found = false;
            if (currentPlaylist != null && this.activity.audioCacheService != null) {
                boolean cacheAvailable = NetworkState.isCacheAllowed();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    boolean isPlaying = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = isPlaying ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    found = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.url;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            // Entries the cache service has not loaded are skipped. A downloaded
                            // flag is cleared when caching is disallowed or the file is missing. A
                            // DOWNLOADED state without the flag becomes flagged if the file is
                            // there, and NONE otherwise.
                            if (this.activity.audioCacheService.isLoaded(fromUri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(fromUri);
                                if (cacheItem.downloaded) {
                                    if (!(cacheAvailable && this.activity.isCachedFileOnDisk(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setDownloaded(fromUri, false);
                                        found = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAvailable && this.activity.isCachedFileOnDisk(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setDownloaded(fromUri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    found = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries go back to the download queue when downloads are
                                // allowed and the item is downloadable and not live. PLAYING or
                                // STREAMING on any row other than the service's current track
                                // becomes STOPPED.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        this.activity.audioCacheService.enqueueDownload(audioItem.url);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) && (!isPlaying || !isCurrent)) {
                                    this.activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    found = true;
                                }
                            }
                            // The current track of this playlist mirrors the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. A service that is
                            // neither leaves the entry unchanged.
                            if (isPlaying && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                }
                                found = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the downloaded flags are reconciled. The continue
                    // statements skip rows that are already consistent, so found is set only after
                    // a change.
                    int count = this.activity.playlist.size();
                    found = false;
                    for (int j = 0; j < count && !this.isCancelled(); j++) {
                        AudioItem audioItem = this.activity.playlist.getItem(j);
                        if (audioItem != null) {
                            String fromUri = audioItem.url;
                            if (this.activity.audioCacheService.isLoaded(fromUri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(fromUri);
                                if (cacheItem.downloaded) {
                                    if (cacheAvailable && this.activity.isCachedFileOnDisk(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setDownloaded(fromUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAvailable && this.activity.isCachedFileOnDisk(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setDownloaded(fromUri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                found = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService audioCacheService = this.activity.audioCacheService;
            }
            return new Boolean(found);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // The list is redrawn only when the task was not cancelled and something changed.
            if (!this.isCancelled() && result && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
