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
 * The audio playlist activity.
 */
@SuppressWarnings("unused")
public class Audio427070 extends MivorioActivity
        implements View.OnClickListener,
                   PlaylistAdapter.ItemClickListener,
                   PlaylistAdapter.ContextMenuListener {
    /** The component is enabled. */
    private static boolean enabled = true;
    /** Activity helper. */
    private static MivorioActivity.ActivityHelper activityHelper;
    
    static {
        // The helper is created once when the class loads and is shared by every instance;
        // isParentReachable is the only method here that calls it.
        activityHelper = new MivorioActivity.ActivityHelper();
    }
    
    /** The music controls background color. */
    private int toolbarColor;
    
    /** The broadcast manager for the activity. */
    private LocalBroadcastManager localBroadcastManager;
    /** The receiver for audio service state changes. */
    private AudioServiceReceiver audioServiceReceiver;
    /** The playlist manager broadcast receiver. */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /** The set ringtone broadcast receiver. */
    private SetRingtoneReceiver setRingtoneReceiver;

    /** The playlist. */
    private Playlist playlist;
    /** The optional cache to use to get cached files. */
    private CacheController cacheController;
    
    /** The app ID. */
    int appId = -1;
    
    /** The pending set-sound request: 1 ringtone, 2 notification, 3 alarm. */
    private int pendingTrack = -1;
    /** The playlist position of the pending set-sound request. */
    private int pendingSoundType = -1;
    
    /** The player type enum value. */
    private PlayerType playerType = PlayerType.STREAM;
    
    /** The current track info. */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the description area in the track-info dialog. onSaveInstanceState
     * captures it from the live view, onCreate restores it, and onPrepareDialog reapplies it with
     * a posted scrollTo; each freshly shown track info resets it to 0 so a new description opens
     * at the top.
     */
    int trackInfoScrollY;
    /** The track whose info is being fetched. */
    AudioItem gettingTrackItem;
    /** The currently loading track info. */
    TrackInfoTask trackInfoLoader;
    /** The last bad HTML requested. */
    volatile String lastBadHtml;
    
    /** The playlist is expandable. */
    private boolean playlistExpandable;
    /** Play the first track once the playlist and the service are ready. */
    private boolean pendingRefresh;
    
    /** The activity instance is being retained across a configuration change. */
    private boolean retainingInstance;
    
    /** The recycler view. */
    protected RecyclerView recyclerView;
    /** The recycler view's layout manager. */
    protected LinearLayoutManager layoutManager;
    
    /** The action item used to request a playlist refresh. */
    private MenuItem refreshMenuItem;
    /**
     * If set and {@link #refreshMenuItem} not available, a request is
     * made to start refresh action when it becomes available.
     */
    private boolean refreshAnimating;
    /** Show the refresh menu when the next menu is created. */
    private boolean needRefreshAction;
    
    /** The track info dialog is showing. */
    boolean showingTrackInfo;
    
    /** The track info dialog view. */
    private View trackInfoView;
    
    /**
     * Views of the music-controls bar, looked up lazily by the setters that use them. onStop nulls
     * seekBar and titleView, and refreshPlayerUi re-reads seekBar on every call while
     * setTrackTitle looks titleView up again when it is null, so these references never outlive
     * one start/stop cycle.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Background cache reconciliation task; onStop cancels it with interruption allowed and clears
     * the reference, and the task checks isCancelled between playlist items.
     */
    private CacheSyncTask syncTask;
    
    /**
     * Set only by cacheConnection; audioCacheService is checked for null before every direct cache
     * call, and several commands fall back to sending intents to AudioCacheService when it is
     * null.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * Last text passed to setTrackTitle, recorded even when the title view is missing. It is saved
     * across recreation and compared with the no_track string in several places to decide whether
     * a new now-playing text may overwrite what is shown.
     */
    private String statusText;
    
    /** The accent color for text and UI. */
    private int accentColor = 0xdfffffff;
    /** The tint color for text and UI. */
    private int tintColor = 0xdfffffff;
    
    /** A media player service is bound. */
    private boolean serviceBound;
    /** A media player service is starting. */
    private boolean serviceStarting;
    /**
     * Taken from the binder in playerConnection and cleared in onDestroy. It stays null until
     * onServiceConnected runs, so every playback path below checks it before sending intents or
     * reading state.
     */
    private AudioService audioService;
    
    /** The track to play automatically, -1 for none. */
    private int autoPlayTrack = -1;
    
    /**
     * Gate the optional context-menu entries and the matching handlers in onContextItemSelected.
     * With these values the ringtone, notification and alarm entries are never added and only the
     * share entry can appear beside track info.
     */
    private boolean ringtoneAllowed = false;
    private boolean alarmAllowed = false;
    private boolean notificationAllowed = false;
    private boolean shareAllowed = true;
    
    /**
     * When true, onCreateOptionsMenu pins the share action to the toolbar with its icon; when
     * false the share item is removed from the inflated menu.
     */
    private boolean shareMenuShown = true;

    /** The next blink state of the current time view. */
    private boolean blinkVisible = false;
    /** The handler used for main thread. */
    private final Handler handler = new Handler();
    /** The last known display rotation. */
    private int displayRotation = -1;
    
    /** The toast for displaying short messages. */
    private Toast toast = null;
    
    /**
     * Used by onStart and playTrack to bind the player service. onServiceConnected is the only
     * place where serviceBound becomes true, and it is where the activity's playlist and the
     * service's playlist are reconciled before any pending auto-play is started.
     */
    private ServiceConnection playerConnection = 
            new ServiceConnection() {
        
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder whose serviceRef yields the service; the result
            // of get() may be null, which the following checks allow for.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            
            // The controls are refreshed before the playlists are reconciled, so they first show
            // whatever the service was already doing.
            refreshPlayerUi();
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                startTitleBlink();
            }
                
            // Three cases follow: a service with no playlist or an empty one adopts this list with
            // auto-play off; a service already holding a list that isSameAs this one keeps its own
            // instance, which the activity and adapter then adopt so both read one object; any
            // other service playlist is left untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // Keep service state.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    // The adapter is repointed at the service's instance so list rows and the
                    // service read the same Playlist object after the swap.
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A track requested by the launch intent wins over pendingRefresh; both flags are
                // cleared once acted on so a later reconnect does not replay them. Example:
                // AutoPlayTrack 2 in the intent plays index 2, then autoPlayTrack becomes -1 and
                // pendingRefresh false.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                } else if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
            
            // The indicators are driven by the stored preferences, so they are right even when the
            // service kept a different playlist.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
        
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection for the audio cache service. On connect it points the cache service at its
     * current file and loads this activity's cache data file; on disconnect it clears the bound
     * flag and cacheController.
     */
    private ServiceConnection cacheConnection =
            new ServiceConnection() {
        
        @Override
        public final void onServiceConnected(ComponentName arg0, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            
            audioCacheService.setCurrentFile("audio_cache.dat");

            audioCacheService.load("Audio427070_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            cacheController = null;
        }
    };
    
    /**
     * Each tick toggles the current-time label between visible and invisible and then flips
     * blinkVisible, so the next tick does the opposite. It is started when this playlist's
     * playback is paused and stopped by stopTitleBlink or onDestroy; ticks before currentTimeView
     * is found change nothing.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(
            new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE :
                    View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    
    /** The automatic position update. */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Once the service reference is gone the updater stops without rescheduling.
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                final int position = audioService.getPosition();
                // A position of -1 still goes to the seek bar, while the label falls back to 0:00
                // instead of formatting it.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                // The updater reschedules itself every 1000 ms only while the service reports
                // playing, so a pause or stop ends the loop; refreshPlayerUi posts it again when
                // playback resumes.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        };
    };
    
    /**
     * Example: title "Song", artist "A", album empty and year "1999" give "Song (A, 1999)". A
     * shareable item appends a space and its URL. With no title only the URL is used. The text is
     * wrapped in the listening_to string, unless it is empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String trackTitle = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            
            boolean hasTitle = (trackTitle != null && trackTitle.length() > 0);
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);
            // hasAny decides whether a parenthesised tail is added at all; the branches below join
            // whichever of artist, album and year are present with ", " in that fixed order.
            // Example: title "Song", no artist, album "B" and no year give "Song (B)".
            boolean hasAny = (hasArtist || hasAlbum || hasYear);
            if (hasTitle) {
                text = trackTitle;
                if (hasAny) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                // The URL is appended only on the titled path; an untitled item already uses its
                // URL as the whole text, and an item with neither title nor URL yields nothing.
                if (item.isWebLink()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.url;
                }
            } else {
                // No title
                if (item.url != null && item.url.length() > 0) {
                    text = item.url;
                }
            }
        }
        // An empty result is returned as "" rather than a wrapped empty phrase, so callers can
        // test its length and substitute the app name instead.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }
    
    /**
     * Takes the sound kind (SET_AS_RINGTONE, SET_AS_NOTIFICATION or SET_AS_ALARM) as track and the
     * playlist position as type, the order used by onContextItemSelected. Both are stored first so
     * that a dialog or permission callback can finish the request later; the sound is set at once
     * only when storage writing is already granted.
     */
    private void requestStoragePermissionAndSet(int track, int type) {
        pendingTrack = track;
        pendingSoundType = type;
        
        String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
        boolean granted = false;
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            granted = true;
        } else {
            // Permission is not granted.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, permission)) {
                // Show an explanation.
                DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is pendingTrack, which holds the sound kind 1
                                // to 3, so onRequestPermissionsResult can pick the matching
                                // RingtoneManager type from the code alone.
                                ActivityCompat.requestPermissions(
                                        Audio427070.this,
                                        new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingTrack);
                                break;
                            default:
                                // The negative button shares this listener, so any answer other
                                // than BUTTON_POSITIVE drops the pending request.
                                pendingTrack = -1;
                                pendingSoundType = -1;
                                break;
                        }
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener,
                    new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingTrack = -1;
                    pendingSoundType = -1;
                }
            });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                        this,
                        new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        track);
            }
        }
        // Only the granted path finishes here; the dialog and request paths leave pendingTrack and
        // pendingSoundType set for onRequestPermissionsResult, which reads and then clears them.
        // Example: track 2 and type 5 call setAsSound(5, TYPE_NOTIFICATION); a kind outside 1 to 3
        // matches no case and is simply cleared.
        if (granted) {
            // Permission has already been granted
            switch (track) {
                case 1:
                    setAsSound(type, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(type, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingTrack = -1;
            pendingSoundType = -1;
            return;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON file, passing
     * maxAgeMillisecs under the MAX_AGE_MILLISECS extra. The answer comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and PlaylistManagerReceiver starts an
     * expansion for the latter.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev695461.app856365.Audio427070.PlaylistManager.action.LOAD", null,
                this, Audio427070_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.FILENAME", "Audio427070_playlist.json");
        intent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Clears the loader state at once, then does all dialog work inside a runnable posted to
     * handler, which was created on the main thread with the activity, so callers such as the
     * shoutcast callback need not be on that thread.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        trackInfoLoader = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed, so onCreateDialog
                    // builds a fresh one and onPrepareDialog starts a new fetch the next time it
                    // is shown.
                    removeDialog(DIALOG_GRABBING_HTML);

                    // Both null and the object returned by ShoutcastInfo.empty(), compared by
                    // reference, fall back to the item's own title with no shoutcast section.
                    if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        final String linefeed = System.getProperty("line.separator");
                        // Example: item title "Radio" and song title "Tune" give "Radio", two line
                        // separators, then "Tune"; an empty song title leaves just "Radio". The
                        // shoutcast text lists online status, current and unique listeners, peak,
                        // maximum and bitrate, one per line.
                        trackInfoTitle = (shoutcastInfo.getSongTitle().length() <= 0
                                ? item.title
                                : item.title + linefeed + linefeed + shoutcastInfo.getSongTitle());
                        trackInfoShoutcast =
                                (getString((shoutcastInfo.online != 0) ? R.string.metadata_status_online
                                                : R.string.metadata_status_offline)
                                 + linefeed
                                 + getString(R.string.metadata_current_listeners,
                                             shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)
                                 + linefeed
                                 + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners)
                                 + linefeed
                                 + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners)
                                 + linefeed
                                 + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate));
                    }
                    // Artist, album and year are always blanked on this path, so onPrepareDialog
                    // hides those three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // A live stream that produced no info has its URL remembered in lastBadHtml;
                    // the next info request for the same URL skips the network fetch in
                    // onPrepareDialog and shows the empty info at once.
                    if ((shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty())
                            && item.type.isLiveStream() && isNewBadHtml(item.url)) {
                        lastBadHtml = item.url;
                    }
                }
            });
        }        
    }

    /**
     * Applies the mode to both the activity's playlist and the service's playlist, which may be
     * different objects, then updates the indicator, persists the mode under PLAYLIST_MODE and
     * shows the optional toast. The service list is shuffled only when there is no activity list
     * or hasSameOrder reports that the two orders differ.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist service = null;
        if (audioService != null) {
            service = audioService.getPlaylist();
        }
        if (service != null) {
            service.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !service.hasSameOrder(playlist))) {
                service.shuffle();;
            }
        }
        updateShuffleIndicator(mode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, and getShuffleMode reads this key back, so the
                // indicator and the menu check marks follow the stored value rather than the
                // playlist field.
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);;
        }
    }

    /**
     * SHUFFLE keeps the current icon and tints it with accentColor, while SEQUENTIAL and any other
     * value reset the shuffle icon and use tintColor. The method returns early when the indicator
     * view is absent.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator == null) {
            return;
        }
        switch (mode) {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }
    
    /**
     * Unlike setShuffleMode, the service is told through its own setRepeatMode call rather than by
     * editing its playlist; the mode is also set on the activity playlist and persisted under
     * REPEAT_MODE before the optional toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }
    
    /**
     * OFF shows the plain repeat icon in tintColor, ONE_TRACK the repeat-one icon in accentColor,
     * and ALL_TRACKS the plain icon in accentColor; any other value is treated like OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator == null) {
            return;
        }
        switch (repeatMode) {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * One listener serves both buttons, so it must tell them apart by its which argument, and the
     * activity code treats anything but BUTTON_POSITIVE as a refusal; back or outside-touch
     * cancellation goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }
    
    /**
     * The pause button is shown only when the service is playing and its playlist is this one;
     * otherwise the play button is shown, so playback of another playlist never shows pause here.
     * Both buttons are looked up lazily and skipped when absent.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPauseButton = (isPlaying && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
        
    }
    
    /**
     * Returns true if the html parameter is different from the
     * previous failure.
     *
     * @param html The failed URL.
     * @return Returns true if the html parameter is different
     * from the previous failure.
     */
    private boolean isNewBadHtml(String html) {
        // A null URL never counts as new, so an item without a URL skips the fetch and gets the
        // empty info.
        return (html != null && !html.equals(lastBadHtml));
    }
    
    /**
     * Records the pending request, then asks the user to confirm before opening the system
     * write-settings screen for this package. The result returns through onActivityResult with
     * PERMISSIONS_REQUEST_WRITE_SETTINGS, which continues to the storage permission step only if
     * canWriteSettings is now true.
     */
    private void requestWriteSettingsPermission(int track, int type) {
        pendingTrack = track;
        pendingSoundType = type;
        DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent writeSettingsPermissionIntent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        writeSettingsPermissionIntent.setData(Uri.parse("package:com.mivorio.dev695461.app856365"));
                        startActivityForResult(writeSettingsPermissionIntent,
                                PERMISSIONS_REQUEST_WRITE_SETTINGS);
                        break;
                    default:
                        pendingTrack = -1;
                        pendingSoundType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingTrack = -1;
                pendingSoundType = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * One Toast is created lazily and reused, so a new message replaces the text of the one on
     * screen instead of queueing behind it; null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message == null || message.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Set the icon and text colors of the music controls.
     *
     * @param themeId The accent color, or -1 for the toolbar theme's color.
     */
    @SuppressWarnings("ResourceType")
    private void applyToolbarTheme(int themeId) {
        // With -1, the color comes from the primary color of the theme referenced by the
        // toolbar_theme attribute; if that attribute resolves to 0, accentColor keeps whatever
        // value it already had.
        if (themeId == -1) {
            int attrId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (attrId != 0) {
                themeId = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, attrId));
                accentColor = themeId;
            }
        } else {
            accentColor = themeId;
        }
        // tintColor starts equal to accentColor and is replaced by the themed secondary text color
        // derived from the accent when the toolbar_theme attribute exists.
        tintColor = accentColor;

        int attrId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (attrId != 0) {
            tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, attrId), accentColor);
        }

        // Play, pause, previous, next, title, current time and total time take accentColor; the
        // shuffle and repeat indicators take tintColor here, and updateShuffleIndicator or
        // updateRepeatIndicator may later switch them to accentColor for active modes.
        ImageView image = (ImageView)findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(accentColor);
        }
        text = (TextView)findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(accentColor);;
        }
        image = (ImageView)findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);;
        }
        image = (ImageView)findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);;
        }
        text = (TextView)findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(accentColor);
        }
    }

    /**
     * position is a playlist index and whichRingtone a RingtoneManager type, which must be one of
     * the three that getSoundTypeName accepts or it throws. Checks run in order: storage mounted,
     * playlist present, item found, not a live stream, and for ringtones a phone radio; each
     * failure shows a long toast and returns. On success SetRingtoneService receives the item, the
     * playlist folder and the type.
     */
    private void setAsSound(int position, int whichRingtone) {
        String status = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(status)) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(whichRingtone)), Toast.LENGTH_LONG)
                .show();
            return;
        }
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(whichRingtone)), Toast.LENGTH_LONG)
                        .show();
                    return;
                } else if (!hasPhone() && whichRingtone == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, getString(R.string.unable_to_set_ringtone_on_wifi), Toast.LENGTH_LONG)
                        .show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev695461.app856365.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev695461.app856365.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev695461.app856365.SetRingtoneService.RINGTONE_TYPE", whichRingtone);
                startService(intent);
            } else {
                Toast.makeText(this, getString(R.string.error_could_not_get_selected_item),
                    Toast.LENGTH_LONG).show();
            }
        } else {
            // No playlist.
            Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Set the time text.
     *
     * @param formatted The formatted time.
     */
    private void setTotalTime(String formatted) {
        // The view is cached in totalTimeView after the first successful lookup.
        TextView textView = totalTimeView;
        if (textView == null) {
            textView = (TextView)findViewById(R.id.time_total);
            totalTimeView = textView;
        }
        if (textView != null) {
            textView.setText(formatted);
        }
    }
    
    /**
     * Play the specified track.
     *
     * @param index The index.
     */
    private void playTrack(int index) {
        // The current index is set on the activity's playlist even when the adapter or service is
        // missing, so a later press of play starts from this row.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The fetched item is used only as a check; a missing item or an unbound service ends the
        // call after the index change.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(index);
        }
        if (item == null || audioService == null) {
            return;
        }
        // The service is handed this playlist with start position 0 and auto-play off, then told
        // to play through a startService intent carrying TRACK_INDEX, which keeps the service
        // running independently of the binding.
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this,
                audioService.getClass());
        intent.putExtra("com.mivorio.dev695461.app856365.extra.TRACK_INDEX", index);
        startService(intent);
        // Clearing titleView makes the next setTrackTitle look the view up again.
        titleView = null;
        // When not yet bound, binding with the same intent lets onServiceConnected refresh the
        // controls; serviceStarting also tells onStart not to bind again and onStop to unbind.
        if (!serviceBound) {
            serviceStarting = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlayerUi();
        }
    }
    
    /**
     * Set the time text.
     *
     * @param formatted The formatted time.
     */
    private void setCurrentTime(String formatted) {
        TextView textView = currentTimeView;
        if (textView == null) {
            textView = (TextView)findViewById(R.id.time_current);
            currentTimeView = textView;
        }
        if (textView != null) {
            textView.setText(formatted);
        }
    }
    
    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * Maps a RingtoneManager type to its display string; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resId);
    }
    
    /**
     * Set the track name or description below the audio data lines.
     *
     * @param description The description.
     */
    private void setTrackTitle(String description) {
        // statusText is recorded even when the view cannot be found, so it can be saved, restored
        // and compared with the no_track placeholder before the view exists.
        statusText = description;
        TextView trackTitle = titleView;
        if (trackTitle == null) {
            trackTitle = (TextView)findViewById(R.id.track_title);
            titleView = trackTitle;
        }
        if (trackTitle != null) {
            trackTitle.setText(description);
        }
    }

    /**
     * Blink the current time view.
     */
    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Stop blinking and show the current time view.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A playlist refresh has started.
     */
    private void startRefreshAnimation() {
        // Before the options menu has been created, the request is remembered in refreshAnimating
        // and replayed by onCreateOptionsMenu; once the progress view is set, the flag is cleared.
        // The flag is also saved across recreation as StartProgressWhenActionReady.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }
    
    /**
     * A playlist refresh is complete.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (android.view.View) null);
        }
        // The flag is cleared in both cases so a menu created later does not restart the spinner.
        refreshAnimating = false;
    }

    /**
     * Launch a background task to expand the playlist.
     */
    private void expandPlaylist() {
        // Builds a playlist shell with path, modes and id but without the addTracks call used by
        // onCreate, places it in the manager's static slot and asks the manager service to fill it
        // from the four track resource arrays and save the result. PLAYLIST_EXPANDED and an ERROR
        // broadcast with ERROR_EXPANDING both stop the spinner started at the end.
        Intent intent = new Intent("com.mivorio.dev695461.app856365.Audio427070.PlaylistManager.action.EXPAND", null,
            this.getApplicationContext(), Audio427070_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        builder.path = "Audio427070/" + "playlist_856365_695461_427070";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        // This local variable shadows the playlist field. The field is left untouched until the
        // PLAYLIST_EXPANDED broadcast delivers the expanded list through getPlaylist().
        Playlist playlist = builder.build();
        Audio427070_PlaylistManager.setPlaylist(playlist);
        intent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio427070_track_files);
        intent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio427070_track_titles);
        intent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio427070_track_descriptions);
        intent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio427070_track_types);
        intent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.FILENAME", "Audio427070_playlist.json");
        intent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Refresh the list control.
     */
    private void refreshList() {
        // Creates the adapter on first use, otherwise swaps the playlist into the existing
        // adapter, then scrolls to the row saved by savePlaybackState under listIndex, or row 0
        // when nothing was saved.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio427070));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
        // Auto-play decisions need both a playlist and a service; without them autoPlayTrack and
        // pendingRefresh are left set for onServiceConnected to act on.
        if (playlist == null || audioService == null) {
            return;
        }
        if (autoPlayTrack >= 0) {
            boolean isSame = playlist.isSameAs(audioService.getPlaylist());
            // Playback is forced only when the service is stopped, or paused on a different
            // playlist. This leaves a track that is already playing alone. autoPlayTrack is
            // cleared either way.
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !isSame)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (pendingRefresh) {
            boolean isSame = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !isSame)) {
                playTrack(0);
            }
        } else {
            // With nothing pending, the method returns without touching pendingRefresh.
            return;
        }
        pendingRefresh = false;
    }
    
    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, in the activity's own
     * preferences for refreshList, together with the playlist's player state name and current
     * index. Called from onPause and before a manual refresh.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == -1) {
            position = 0;
        }
        final SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", position);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }
    
    /**
     * The playlist in the service matches the playlist in this activity.
     *
     * @return Returns true is the active playlist matches this playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }
    
    /**
     * A named preferences file separate from the getPreferences(0) store used for listIndex; it
     * holds the repeat and shuffle modes as enum names.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev695461.app856365.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Keys into getPrefs(); setRepeatMode and setShuffleMode write the enum name, and the getters
     * parse it back with valueOf.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Reads the mode stored under REPEAT_MODE, defaulting to OFF when the key is unset; valueOf
     * throws IllegalArgumentException if the stored text is not a constant name. The fallback
     * chain below, playlist then service then OFF, is reached only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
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

    /**
     * Same lookup as getRepeatMode, using the PLAYLIST_MODE key with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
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

    /**
     * Check if {@link Settings.System#canWrite(android.content.Context)} is
     * granted.
     *
     * @return Returns true if the {@code WRITE_SETTINGS} permission was granted.
     * On API levels below 23, always returns {@code true}.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE yields false,
     * which setAsSound and the context menu use to refuse ringtones.
     */
    private boolean hasPhone() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    
    /**
     * Re-reads the seek bar on every call and returns if the controls are absent. When the service
     * is missing or playing another playlist it resets bar, times and title to an idle state and
     * redraws the list; otherwise it syncs maximum, position and times from the service, restarts
     * the progress updater while playing, and installs the seek listener.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService == null || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        } else {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // The service's now-playing text replaces the title only when no title view is
                // cached, no status text exists, or the current text is the no_track placeholder,
                // so a newer title set by a broadcast is kept.
                if (titleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                
                // position is reused for the duration; -1 again means the label shows 0:00.
                position = audioService.getDuration();
                if (position != -1) {
                    setTotalTime(TimeFormat.format(position));
                } else {
                    setTotalTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress,
                        boolean fromUser) {
                    // Only user drags seek the service, and only while this playlist is the one
                    // playing; the time label follows the drag whenever a service exists.
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormat.format(progress));
                    }
                }
                
                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }
                
                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Save changes to the playlist data.
     */
    private void savePlaylist() {
        // Places the current playlist in the manager's static slot, then asks the manager service
        // to write it to the playlist JSON file; the slot is filled before startService so it is
        // in place when the request is handled.
        Intent intent = new Intent("com.mivorio.dev695461.app856365.Audio427070.PlaylistManager.action.SAVE", null,
                this, Audio427070_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.FILENAME", "Audio427070_playlist.json");
        Audio427070_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hand a newly loaded playlist to the audio service, keeping the
     * service's current track where the playlists match.
     *
     * @param newPlaylist The loaded playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null) {
            return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.checkState();
            // When the service's list is not equal to the activity's current one, the sync goes on
            // only for a service list that isSameAs the new one, and carries the current track
            // over: the service's index is kept if it still points at the service's current item,
            // otherwise the item is looked up in the new list by object, then by URL. Example: the
            // service plays URL u at index 3, the new list has u at 5, so the new list's index
            // becomes 5.
            if (!servicePlaylist.isEqualTo(playlist)) {
                if (!servicePlaylist.isSameAs(newPlaylist)) {
                    return;
                }
                int trackIndex = servicePlaylist.getCurrentIndex();
                if (trackIndex == -1 ||
                        !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                    AudioItem serviceItem = audioService.getCurrentItem();
                    if (serviceItem != null) {
                        trackIndex = newPlaylist.indexOf(serviceItem);
                        if (trackIndex == -1) {
                            trackIndex = newPlaylist.indexOf(serviceItem.url);
                        }
                    } else {
                        trackIndex = -1;
                    }
                }
                if (newPlaylist.isValidIndex(trackIndex)) {
                    newPlaylist.setCurrentIndex(trackIndex);
                }
            }
            // The player state is copied whenever the service has a playlist, including the equal
            // case where the index is left alone.
            newPlaylist.playerState = audioService.getPlayerState();
        }
        // Also reached when the service has no playlist, which then adopts the new list as it is.
        audioService.setPlaylist(newPlaylist);
        audioService.startPosition = 0;
    }
    
    /**
     * Background pass over the playlist that reconciles each track's cache record with the files
     * on disk and with the service's current playback, returning whether any record changed so
     * onPostExecute can redraw the list. It reads the activity's fields through its activity
     * reference, which must be assigned before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio427070 activity;
        
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // When caching is not allowed, requireCache is false and every entry flagged
                // downloaded or in state DOWNLOADED is treated as having no file. Flagged entries
                // are then marked not downloaded, and DOWNLOADED entries are reset to NONE.
                boolean requireCache = NetworkState.isCacheAllowed();
                // requireQueue gates re-enqueueing of QUEUED entries further down.
                boolean requireQueue = NetworkState.isDownloadAllowed();
                AudioItem currentItem;
                if (activity.audioService != null) {
                    // When the service plays a different list, currentItem is AudioItem.empty();
                    // the checks below only trust isSameItem together with isSamePlaylist.
                    boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    if (isSamePlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    // isCancelled is checked before each item so that onStop's cancel(true) ends
                    // the pass between items.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.url;
                        boolean isSameItem = item.isSameAs(currentItem);
                        // Only URLs the cache service already holds a record for are reconciled
                        // here; the playback-state update further down runs regardless.
                        if (activity.audioCacheService.isLoaded(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            // A downloaded entry whose cached file is missing or has no path is marked
                            // not downloaded. A downloaded entry whose file exists is left alone.
                            if (cacheItem.downloaded) {
                                boolean result = false;
                                if (requireCache && activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    File file = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
                                    if (file.exists()) {
                                        result = true;
                                    }
                                }
                                if (!result) {
                                    activity.audioCacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean result = false;
                                if (requireCache && activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    File file = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
                                    if (file.exists()) {
                                        result = true;
                                    }
                                }
                                if (result) {
                                    activity.audioCacheService.setDownloaded(url, true);
                                } else {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState status = cacheItem.state;
                            // Queued entries are re-enqueued only when queueing is allowed and the
                            // track is downloadable and not a live stream.
                            if (requireQueue && status == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.enqueueDownload(item.url);
                                }                                
                            } else if (status == CacheItem.CacheState.PLAYING ||
                                    status == CacheItem.CacheState.STREAMING) {
                                if (!isSamePlaylist || !isSameItem) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The current track's record is then rewritten from the live service
                        // state: STREAMING or PLAYING while playing, PAUSED while paused; in any
                        // other state the record is left as it is and no change is counted.
                        if (isSamePlaylist && isSameItem) {
                            CacheItem.CacheState status;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    status = CacheItem.CacheState.STREAMING;
                                } else {
                                    status = CacheItem.CacheState.PLAYING;
                                }
                            } else if (activity.audioService.isPaused()) {
                                status = CacheItem.CacheState.PAUSED;
                            } else {
                                // Skip
                                continue;
                            }
                            activity.audioCacheService.setStatus(url, status);;
                            changed = true;
                        }
                    }
                } else {
                    // Without a service there is no current track, so only the downloaded-file
                    // checks run; a flagged entry whose file exists, and an entry that is neither
                    // flagged nor in state DOWNLOADED, are skipped without counting a change.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.url;
                        if (activity.audioCacheService.isLoaded(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            if (cacheItem.downloaded) {
                                boolean result = false;
                                if (requireCache && activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    File file = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
                                    if (file.exists()) {
                                        result = true;
                                    }
                                }
                                if (!result) {
                                    activity.audioCacheService.setDownloaded(url, false);
                                } else {
                                    // A downloaded entry whose file exists needs no update.
                                    continue;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean result = false;
                                    if (requireCache && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
                                        if (file.exists()) {
                                            result = true;
                                        }
                                    }
                                    if (result) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                            }
                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Returned boxed because the task uses the raw AsyncTask type, so results travel as
            // Object and are unboxed in onPostExecute.
            return new Boolean(changed);
        }
        
        @Override
        protected final void onCancelled() {
        }
        
        @Override
        @SuppressWarnings("deprecation")
        protected final void onPostExecute(Object result) {
            // Runs on the main thread; the list is redrawn only when the pass changed something
            // and was not cancelled.
            boolean changed = (Boolean)result;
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

    /** The set-ringtone command. */
    private static final int COMMAND_SET_RINGTONE = 1;
    /** The set-notification-sound command. */
    private static final int COMMAND_SET_NOTIFICATION = 2;
    /** The set-alarm-sound command. */
    private static final int COMMAND_SET_ALARM = 3;
    /** The share-track command. */
    private static final int COMMAND_SHARE_TRACK = 4;
    /** The track info command. */
    private static final int COMMAND_HEADER = 6;
    /** The download-and-play command. */
    private static final int COMMAND_DOWNLOAD_AND_PLAY = 11;
    /** The download-audio command. */
    private static final int COMMAND_DOWNLOAD_AUDIO = 12;
    /** The cancel-download command. */
    private static final int COMMAND_CANCEL_DOWNLOAD = 13;
    /** The play command. */
    private static final int COMMAND_PLAY = 14;
    /** The queue-track command. */
    private static final int COMMAND_QUEUE_TRACK = 15;
    /** The pause-single command. */
    private static final int COMMAND_PAUSE_SINGLE = 16;
    /** The stop command. */
    private static final int COMMAND_STOP = 17;
    /** The restart command. */
    private static final int COMMAND_RESTART = 18;
    /** The delete-audio command. */
    private static final int COMMAND_DELETE = 19;

    /** Set-sound request codes. */
    private static final int SET_AS_RINGTONE = 1;
    private static final int SET_AS_NOTIFICATION = 2;
    private static final int SET_AS_ALARM = 3;

    /**
     * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GRABBING_HTML = 3;

    /**
     * Request code for the system write-settings screen, checked in onActivityResult; it differs
     * from the set-sound codes 1 to 3 used for runtime permission requests.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;

    @Override
    public final void onItemClick(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other row starts
        // playing through playTrack.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id is the command and its item id the row position, the pair that
     * onContextItemSelected decodes. The track-info entry appears only for a real item, and the
     * ringtone entry also needs a phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(COMMAND_HEADER, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneAllowed && hasPhone()) {
            menu.add(COMMAND_SET_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(COMMAND_SET_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(COMMAND_SET_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(COMMAND_SHARE_TRACK, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio427070_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    /**
     * After the user returns from the write-settings screen, a still-pending request continues to
     * the storage permission step if writing is now allowed, and is dropped otherwise. The base
     * class is called for every request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingTrack != -1 && pendingSoundType != -1) {
                        requestStoragePermissionAndSet(pendingTrack, pendingSoundType);
                    }
                } else {
                    pendingTrack = -1;
                    pendingSoundType = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        final int viewId = view.getId();
        // Play resends this playlist to the service and starts it at the playlist's current index,
        // or 0 without a playlist, so a row chosen with prev or next while idle is the one that
        // plays.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent startIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                startIntent.putExtra("com.mivorio.dev695461.app856365.extra.TRACK_INDEX", trackIndex);
                startIntent.putExtra("com.mivorio.dev695461.app856365.extra.PLAYER_TYPE", 0);
                startService(startIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(stopIntent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(stopIntent);
            }
        } else if (viewId == R.id.prev) {
            // When this playlist is not the one playing, prev and next only move the local current
            // index and redraw the list; the service is not contacted.
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                // No playlist.
                Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                // No playlist.
                Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Toggles between the two shuffle modes based on the stored mode, with a toast naming
            // the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                    getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
            // step.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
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
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position set in onCreateItemContextMenu and the group id the
        // command; an item id of -1 goes to the base class unhandled.
        final int position = item.getItemId();;
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        AudioItem trackItem;
        switch (item.getGroupId()) {
            // Track info is fetched by showing the progress dialog: onPrepareDialog for
            // DIALOG_GRABBING_HTML reads gettingTrackItem and starts the matching loader, so the
            // field is set before showDialog.
            case COMMAND_HEADER:
                AudioItem menuItem = null;
                if (playlist != null) {
                    menuItem = playlist.getItem(position);
                    if (menuItem != null) {
                        menuItem.type.isLiveStream();
                        gettingTrackItem = menuItem;
                        showDialog(DIALOG_GRABBING_HTML);
                    }
                }
                return true;
            // Each set-sound command first checks write-settings access; both paths pass the sound
            // kind before the row position, the order their stored fields expect.
            case COMMAND_SET_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(SET_AS_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(SET_AS_RINGTONE, position);
                    }
                }
                return true;
            case COMMAND_SET_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(SET_AS_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(SET_AS_NOTIFICATION, position);
                    }
                }
                return true;
            case COMMAND_SET_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(SET_AS_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(SET_AS_ALARM, position);
                    }
                }
                return true;
            // Builds the row's text with buildNowPlayingText, falls back to the listening_to
            // phrase with the app name when that is empty, and sends it as a plain-text
            // ACTION_SEND intent; a missing item or playlist shows an error toast instead.
            case COMMAND_SHARE_TRACK:
                if (shareAllowed) {
                    String text = "";
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(position);
                        if (shareItem != null) {
                            text = buildNowPlayingText(shareItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, getString(R.string.error_could_not_get_selected_item),
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            // Only downloadable items that are not live streams qualify. A PendingIntent that
            // starts the audio service playing this row, with playlist id, manager prefix,
            // optional title and a nested playlist-load PendingIntent, goes to the cache service's
            // download call, or into a DOWNLOAD intent with AUTOPLAY true when the cache service
            // is not connected.
            case COMMAND_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    trackItem = playlist.getItem(position);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // Fresh ids from IdGenerator serve as request codes, keeping these
                        // PendingIntents distinct, since PendingIntents with equal intents and
                        // request codes are shared.
                        final int notificationId = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = trackItem.title;
                        Intent intent = new Intent("com.mivorio.dev695461.app856365.audio.action.PLAY",
                                null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev695461.app856365.extra.TRACK_INDEX", position);
                        intent.putExtra("com.mivorio.dev695461.app856365.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.mivorio.dev695461.app856365.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        intent.putExtra("com.mivorio.dev695461.app856365.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio427070_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev695461.app856365.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio427070_PlaylistManager.createLoadIntent(this,
                                "Audio427070_playlist.json");
                        intent.putExtra("com.mivorio.dev695461.app856365.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent intentPlay = PendingIntent.getService(this, notificationId, intent, 0);
                        if (intentPlay != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(trackItem.url, false, true, intentPlay);
                            } else {
                                Intent cacheIntent = new Intent(
                                    "com.mivorio.dev695461.app856365.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev695461.app856365.extra.FROM_URI",
                                    trackItem.url);
                                cacheIntent.putExtra("com.mivorio.dev695461.app856365.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev695461.app856365.extra.AUTOPLAY_INTENT",
                                    intentPlay);
                                startService(cacheIntent);
                            }
                        } else {
                            // When no PendingIntent is returned, nothing is downloaded and an
                            // error toast is shown.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                            return true;
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                return true;
            // Queues a download without playback, directly when the cache service is connected,
            // otherwise through a DOWNLOAD intent with AUTOPLAY false; non-downloadable and live
            // items are ignored.
            case COMMAND_DOWNLOAD_AUDIO:
                if (playlist != null) {
                    trackItem = playlist.getItem(position);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(trackItem.url);
                        } else {
                            Intent cacheIntent = new Intent(
                                "com.mivorio.dev695461.app856365.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev695461.app856365.extra.FROM_URI",
                                trackItem.url);
                            cacheIntent.putExtra("com.mivorio.dev695461.app856365.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                return true;
            // Cancelling needs the connected cache service; without it nothing happens, and the
            // command still returns true.
            case COMMAND_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.url);
                    }
                }
                break;
            // Deletes the cached copy directly when the cache service is connected, otherwise
            // through a DELETE intent carrying the row's URL.
            case COMMAND_DELETE:
                if (playlist != null) {
                    trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(trackItem.url);
                        } else {
                            Intent deleteIntent = new Intent(
                                "com.mivorio.dev695461.app856365.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev695461.app856365.extra.FROM_URI",
                                trackItem.url);
                            startService(deleteIntent);
                        }
                        return true;
                    }
                }
                break;
            // Play and queue are handled alike: both start the row at once through playTrack.
            case COMMAND_PLAY:
            case COMMAND_QUEUE_TRACK:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop apply only when the row is the current track of the playlist the
            // service is playing; otherwise nothing happens and the method still returns true.
            case COMMAND_PAUSE_SINGLE:
                if (audioService != null && playlist != null &&
                        (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                break;
            case COMMAND_STOP:
                if (audioService != null && playlist != null &&
                        (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
                break;
            // Restart rewinds the service when the row is the playing track, and sets the cache
            // service's stored progress for the row to 0 through setProgress2 whenever the cache
            // service is connected; the list is redrawn when either happened.
            case COMMAND_RESTART:
                if (audioService != null && playlist != null) {
                    boolean doUpdate = false;;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUrl(position), 0);
                        }
                        doUpdate = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUrl(position), 0);
                        doUpdate = true;
                    }
                    if (doUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Commands that break out of the switch are reported as handled as well.
        return true;
    }
    
    /**
     * Start activity initialization.
     *
     * @param savedInstanceState A bundle with state information from saved instance, if available.
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Audio427070_activity_title);
        // The music controls are inflated from a stub; setInflatedId(-1), which is View.NO_ID,
        // keeps the inflated layout's own id, and a null result hides the stub.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        
        // The recycler view is used without a null check here and in playTrack, refreshList and
        // the receivers, so the layout must contain it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // appId is resolved once per instance and later names the app in share-text fallbacks.
        if (appId == -1) {
            appId = AppInfo.getAppNameId(this);
        }

        boolean showMessage = false;
        
        // Restores the track-info dialog state; showMessage becomes true when the info dialog was
        // showing or a fetch was in progress, which makes the load below pass age 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showMessage = showingTrackInfo;
            // The key spelling LastBad7Html must match onSaveInstanceState exactly.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                showMessage = true;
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
            // The refresh flags are restored so the recreated menu shows the refresh action, and
            // its spinner if one was requested.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        // The launch intent's AutoPlayTrack is read only on a fresh start, not on recreation, so a
        // configuration change does not restart playback.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingRefresh = false;
        // If the manager is not already loading, an expandable playlist is loaded from its saved
        // file, with the result arriving by broadcast, while a fixed one is built synchronously
        // from the resource arrays and shown at once. If it is loading, only the refresh-action
        // flag and spinner are set up, and the result reaches PlaylistManagerReceiver after
        // onStart registers it.
        if (!Audio427070_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio427070_track_types,
                    R.array.Audio427070_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load without an age limit while track info is showing or pending.
                long age = 86400000;
                if (showingTrackInfo || showMessage) {
                    age = 0;
                }
                loadPlaylist(age);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio427070/" + "playlist_856365_695461_427070";
                builder = builder.addTracks(this, R.array.Audio427070_track_files,
                    R.array.Audio427070_track_titles, R.array.Audio427070_track_descriptions,
                    R.array.Audio427070_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio427070_track_types,
                        R.array.Audio427070_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio427070_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the content ad into contentAdLayout; onDelayedAdLoad repeats the same call.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Colors start from the toolbar theme; onToolbarSwatchReady may later override them with
        // swatch colors.
        applyToolbarTheme(-1);
    }

    /**
     * Builds the two managed dialogs. The track-info dialog inflates a new trackInfoView each time
     * it is created and keeps it in a field because onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                
                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // OK and cancel both clear showingTrackInfo, so onSaveInstanceState
                            // records the dialog as closed and the info load after recreation uses
                            // the normal age.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

            case DIALOG_GRABBING_HTML:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels a running loader and removes the dialog;
                // when no loader is set, the listener does nothing.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            gettingTrackItem = null;
                            removeDialog(DIALOG_GRABBING_HTML);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }
    
    /**
     * Configures the share and refresh actions from shareMenuShown and needRefreshAction.
     * refreshMenuItem is captured here, and a spinner requested before the menu existed is started
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuShown) {
            MenuItem shareItem = menu.findItem(R.id.share);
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    
    /**
     * Cancels a running track-info fetch, drops the service reference and stops the blinker before
     * the base class tears the activity down.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        gettingTrackItem = null;
        audioService = null;
        titleBlinker.stop();
        super.onDestroy();
    }
    
    /**
     * A menu item was selected by the user.
     *
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Refresh saves the scroll position first, then rebuilds the playlist through the
            // manager service.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;;
                break;
            // Repeat menu choices need a playlist; without one they stay unhandled and go to the
            // base class.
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
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Share prefers the service's now-playing text plus the URL for web links; when the
            // service has no track it builds the text from the playlist's current item; when both
            // give nothing it uses the app name.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isWebLink()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.url;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Saves the list position and playback state each time the activity leaves the foreground, and
     * clears retainingInstance.
     */
    @Override
    protected void onPause() {
        super.onPause();
        
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * For the info dialog, fills the title, or a no-title message, and shows each of the artist,
     * album, year, shoutcast and description sections only when its text is non-empty, hiding
     * heading, divider and text together. For the progress dialog, it starts the fetch for
     * gettingTrackItem: a shoutcast query for live streams not known to have failed, an asset
     * metadata task for bundled files, or a stream metadata task otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0
                        ? trackInfoTitle
                        : getString(R.string.track_has_no_title)));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View headingLine = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                headingLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                headingLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                headingLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                headingLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView =
                            (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out; scrolling immediately would use the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GRABBING_HTML) {
            if (gettingTrackItem != null) {
                // Get and show track info.
                final AudioItem trackItem = gettingTrackItem;
                if (trackItem.type.isLiveStream()) {
                    // Check if we already have a shoutcast failure
                    // for this track.
                    if (isNewBadHtml(trackItem.url)) {
                        gettingTrackItem = trackItem;
                        RemoteInfoTask.LoadCallback callback = 
                            new RemoteInfoTask.LoadCallback() {
                                @Override
                                public void onShoutcastInfo(
                                        ShoutcastInfo info) {
                                    showTrackInfo(trackItem, info);
                                }
                        };
                        trackInfoLoader = new RemoteInfoTask(callback);
                        trackInfoLoader.execute(trackItem.url);                        
                    } else {
                        // This is a recent duplicate failure.
                        showTrackInfo(trackItem, ShoutcastInfo.empty());
                    }
                } else {
                    gettingTrackItem = trackItem;
                    // Non-live items use a separate callback object holding this activity and the
                    // item.
                    TrackInfoCallback callback = new Audio427070TrackInfoCallback(this, trackItem);

                    if (trackItem.isAsset()) {
                        trackInfoLoader = new AssetInfoTask(callback);
                        try {
                            // Asset paths are relative to the playlist folder when one is set:
                            // folder "a" and URL "b.mp3" open "a/b.mp3".
                            String fileName = trackItem.url;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            ((AssetInfoTask)trackInfoLoader).execute(getAssets().openFd(fileName));
                        } catch (IOException e) {
                            // If the asset cannot be opened, a posted runnable removes the
                            // progress dialog and then shows the item's own title and description.
                            e.printStackTrace();
                            trackInfoLoader = null;
                            gettingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GRABBING_HTML);
                                        trackInfoTitle = trackItem.title;
                                        trackInfoAlbum = "";
                                        trackInfoArtist = "";
                                        trackInfoYear = "";
                                        trackInfoDescription = trackItem.description;
                                        trackInfoShoutcast = "";
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                            return;
                        }
                    } else {
                        trackInfoLoader = new StreamInfoTask(callback);
                        trackInfoLoader.execute(trackItem.url);                        
                    }
                }
            } else {
                // Without a pending item, the progress dialog is removed and the info flag
                // cleared, again through the handler.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GRABBING_HTML);
                            showingTrackInfo = false;
                        }
                    });
                }
            }
        }
    }
    
    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown; OFF and any mode without a case map to repeat off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem itemMode = menu.findItem(R.id.shuffle_mode);
        if (itemMode != null) {
            SubMenu submenu = itemMode.getSubMenu();
            if (submenu != null) {
                int itemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                itemMode = submenu.findItem(itemId);
                if (itemMode != null) {
                    itemMode.setChecked(true);
                }
            }
        }
        itemMode = menu.findItem(R.id.repeat_mode);
        if (itemMode != null) {
            SubMenu submenu = itemMode.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Default: repeat off
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                itemMode = submenu.findItem(itemId);
                if (itemMode != null) {
                    itemMode.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * The request code is the sound kind given to requestPermissions, and pendingSoundType holds
     * the row; a grant sets that row as the matching sound. The pending request is cleared
     * whatever the outcome, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
            case SET_AS_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case SET_AS_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case SET_AS_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingTrack = -1;
        pendingSoundType = -1;
    }

    /**
     * Coming back from stopped, an expandable playlist is refreshed according to the manager's
     * status: EXPANDED starts a new expansion, SAVED a reload with the same age limit as onCreate.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus listStatus = Audio427070_PlaylistManager.getStatus(this);
            if (listStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (listStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }        
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        return;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // retainingInstance is set here when the instance is retained and cleared again in
        // onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();        
    }
    
    /**
     * Saves the track-info dialog contents and refresh flags under the keys onCreate reads back.
     * The scroll offset is captured from the live view only while the dialog is showing; otherwise
     * the key is absent and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        if (gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    
    /**
     * Binds the player service unless it is bound or a bind is pending, registers each of the
     * three local receivers once, using the fields as markers that onStop nulls, and refreshes the
     * controls.
     */
    @Override
    protected void onStart() {
        super.onStart();
        
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceStarting blocks a second bind while the first is still connecting and tells
        // onStop that unbindService is needed.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            
            Intent startIntent = new Intent("com.mivorio.dev695461.app856365.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.mivorio.dev695461.app856365.extra.PLAYER_TYPE", 0);
    
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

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
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev695461.app856365.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev695461.app856365.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev695461.app856365.Audio427070.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev695461.app856365.Audio427070.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev695461.app856365.Audio427070.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev695461.app856365.Audio427070.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev695461.app856365.Audio427070.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        refreshPlayerUi();
    }

    /**
     * Mirrors onStart: saves an expandable playlist unless the manager is already saving, cancels
     * the cache sync, unbinds when bound or binding, unregisters the three receivers and clears
     * the cached seek bar and title views. The refresh spinner is stopped, while needRefreshAction
     * is kept for the next menu.
     */
    @Override
    protected void onStop(){
        super.onStop();

        if (playlistExpandable && 
                !Audio427070_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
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
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Apply the toolbar swatch colors to the music controls.
     *
     * @param mutedDarkColor The background color, or -1 if none.
     * @param lightVibrant The accent color, or -1 for the toolbar theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int mutedDarkColor, int lightVibrant) {
        if (mutedDarkColor != -1) {
            this.toolbarColor = mutedDarkColor;
            // R.id.music_controls refers to the inflated controls view here, since the stub
            // replaced itself when inflated in onCreate.
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(lightVibrant);
    }
    
    @Override
    protected void onUserLeaveHint() {
        return;
    }
    
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives set-ringtone results.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String event = intent.getAction();
            
            if ("com.mivorio.dev695461.app856365.SetRingtoneService.RINGTONE_SET".equals(event)) {
            } else if ("com.mivorio.dev695461.app856365.SetRingtoneService.ERROR".equals(event)) {
            }
        }
    }
    
    /**
     * Handles playlist manager broadcasts.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the manager's results. Loaded and expanded lists both replace the playlist
         * field, take the stored shuffle and repeat modes and are synced to the service and the
         * list; a loaded list is also saved back and refreshes the controls, a not-loaded result
         * starts an expansion, and an expanding error stops the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String event = intent.getAction();
            
            if ("com.mivorio.dev695461.app856365.Audio427070.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(event)) {
                // isSame is computed before playlist is replaced, comparing the service's list
                // with the old activity list; a service with no list counts as the same, so the
                // new list is pushed to it below.
                boolean isSame = false;
                if (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist))) {
                    isSame = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the list over through its static slot rather than through the
                // broadcast intent.
                Playlist loadedList = Audio427070_PlaylistManager.getPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    
                    if (isSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        startTitleBlink();
                    }
                }
            } else if ("com.mivorio.dev695461.app856365.Audio427070.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(event)) {
                expandPlaylist();
            } else if ("com.mivorio.dev695461.app856365.Audio427070.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(event)) {
                boolean isSame = false;
                if (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist))) {
                    isSame = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedList = Audio427070_PlaylistManager.getPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    
                    if (isSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev695461.app856365.Audio427070.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(event)) {
            } else if ("com.mivorio.dev695461.app856365.Audio427070.PlaylistManager.broadcast.ERROR"
                    .equals(event)) {
                String status = intent.getStringExtra(
                    "com.mivorio.dev695461.app856365.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a name that is
                    // not a constant.
                    PlaylistStatus playlistStatus =
                        PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives audio cache broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    
    /**
     * Handle all broadcast events.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String event = intent.getAction();
            
            // Every event is ignored while the service is missing or playing a different playlist,
            // so playback started from another screen never changes these controls.
            if (!isPlayingThisPlaylist()) {
                // Not our service.
                return;
            }
            if ("com.mivorio.dev695461.app856365.broadcast.STATE_CHANGED".equals(event)) {
                String stateName = intent.getStringExtra("com.mivorio.dev695461.app856365.extra.STATE");
                intent.getIntExtra("com.mivorio.dev695461.app856365.extra.PLAYER_TYPE", 0);
                // Preparing and Playing show the pause button and stop the blink; Paused shows
                // play and blinks the time; Stopped resets the bar and time and clears the title
                // unless it is already the no_track placeholder. The list is redrawn after any
                // state change.
                switch (AudioService.PlayerState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                        
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                        
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                        
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev695461.app856365.broadcast.POSITION_CHANGED".equals(event)) {
                if (seekBar != null) {
                    // Position broadcasts update the bar and label directly from the extra,
                    // defaulting to 0, without querying the service.
                    int position = intent.getIntExtra(
                            "com.mivorio.dev695461.app856365.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }                
            } else if ("com.mivorio.dev695461.app856365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(event)) {
                String trackTitle = intent.getStringExtra(
                        "com.mivorio.dev695461.app856365.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track placeholder; a text arriving while the
                // service is stopped is replaced by an empty title unless the current status is
                // null or the placeholder.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                }
                setTrackTitle(trackTitle);
            } else if ("com.mivorio.dev695461.app856365.broadcast.ERROR".equals(event)) {
                String trackTitle = intent.getStringExtra(
                        "com.mivorio.dev695461.app856365.extra.ERROR_MESSAGE");
                // Error messages replace the title line; a broadcast without a message leaves it
                // unchanged.
                if (trackTitle != null) {
                    setTrackTitle(trackTitle);
                }
            }
        }
    }
}
