/*
 * Shows a playlist of audio tracks above a play, pause, seek and time control bar, and keeps that
 * bar in step with a bound AudioService. The playlist is either built at once from resource arrays
 * or loaded and expanded by Audio427071_PlaylistManager, whose results come back as local
 * broadcasts to PlaylistManagerReceiver, while playback state, position and now-playing text
 * arrive through AudioServiceReceiver. onStart binds the service and registers the receivers, and
 * onStop saves the playlist, unbinds and unregisters, so service-driven UI updates happen only
 * between those two calls. Item context menus open track info dialogs (ids 2 and 3), start
 * SetRingtoneService after permission checks, share text, and drive cache downloads. Shuffle and
 * repeat modes are kept in shared preferences and copied onto both the activity's playlist and the
 * service's playlist.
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

public class Audio427071 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so every instance shares it; isParentReachable asks it whether the "material" parent
     * can be reached from this activity.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    // Context menu group ids; the first three double as ringtone request types
    private static final int RINGTONE = 1;
    private static final int NOTIFICATION = 2;
    private static final int ALARM = 3;
    /**
     * SHARE has no permission role: onRequestPermissionsResult maps only request codes 1 to 3 back
     * to ringtone types and sends every other code to the superclass.
     */
    private static final int SHARE = 4;
    private static final int TRACK_INFO = 6;
    /**
     * Groups 11 to 19 are handled in onContextItemSelected; onCreateItemContextMenu adds only 1 to 4 and
     * 6. All group ids must stay distinct.
     */
    private static final int DOWNLOAD_AND_PLAY = 11;
    private static final int DOWNLOAD_QUEUE = 12;
    private static final int DOWNLOAD_STOP = 13;
    private static final int PLAY = 14;
    private static final int PLAY_STREAMING = 15;
    private static final int PAUSE = 16;
    private static final int STOP = 17;
    private static final int RESET_POSITION = 18;
    private static final int DOWNLOAD_DELETE = 19;

    /**
     * Background color of the control bar, set only by onToolbarSwatchReady when it gets a primary
     * swatch other than -1.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view can't be found; compared
     * with the no_track string to decide whether a new title may overwrite it, and saved across
     * recreation as StatusText.
     */
    private String statusText;
    private AudioService audioService;
    /**
     * Non-null exactly while registered: onStart creates and registers it only when it is null,
     * and onStop unregisters and nulls it, so a repeated onStart never registers a second copy.
     */
    private Audio427071.AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Null until cacheServiceConnection reports a connection; every cache action checks it and,
     * when it is null, either sends an intent to AudioCacheService instead or does nothing.
     */
    private AudioCacheService audioCacheService;
    private Audio427071.SetRingtoneReceiver setRingtoneReceiver;
    private Audio427071.PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop so a running reconciliation pass does not outlive the
     * visible activity.
     */
    private CacheSyncTask infoTask;
    /**
     * Layout of dialog 2, inflated by onCreateDialog(2); onPrepareDialog fills its fields and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * The trackInfo fields hold the content of dialog 2: they are filled before showDialog(2),
     * read by onPrepareDialog, and saved and restored so the dialog can be rebuilt with the same
     * text after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up; onPrepareDialog(3) starts
     * the fetch from it, a non-null value is saved as GettingTrackInfo, and it is cleared when a
     * result arrives or the fetch is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running info task, kept so cancelling dialog 3 or destroying the activity can call
     * cancel(true) on it; null when no fetch is running.
     */
    TrackInfoTask infoLoadTask;
    /**
     * Url of the last live stream whose station info came back null or empty; isNewHtml returns
     * false for it, so asking again for that stream shows the empty info at once instead of
     * fetching again. Saved across recreation under LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resource arrays need expanding by the playlist manager; then onStop
     * saves the playlist and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When true, playback starts at track 0 as soon as both the playlist and the service are
     * available; onServiceConnected or refreshList clears it once acted on.
     */
    private boolean autoPlayPending;
    private boolean retaining;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action item, kept only when needRefresh is true; with it null,
     * showRefreshSpinner records the request in progressStarted so onCreateOptionsMenu can show
     * the spinner once the item exists.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a spinner was asked for before the menu existed; saved as
     * StartProgressWhenActionReady and cleared once the spinner is shown or hidden.
     */
    private boolean progressStarted;
    /**
     * Whether the options menu keeps its refresh item; true for expandable playlists, saved as
     * NeedRefreshAction.
     */
    private boolean needRefresh;

    /**
     * True while dialog 2 is open; both ways of closing it clear this, and onCreate uses the saved
     * value to force a fresh playlist load.
     */
    boolean showingTrackInfo;

    private Playlist playlist;
    private CacheController metadataCache;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 until onCreate replaces it with AppInfo.getAppNameId(this); passed to AppInfo.getAppName
     * when share text falls back to the app name.
     */
    int themeColor = -1;

    /**
     * Ringtone request in progress, kept while a permission dialog or the write-settings screen is
     * open: a type from 1 to 3 and a playlist index, with -1 in both meaning none. Every grant,
     * denial, cancel or completion path resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, which only swaps its text before showing it again.
     */
    private Toast toast = null;

    /**
     * Tint for the play, pause, previous and next buttons and the title and time texts;
     * applyThemeColors overwrites it, and secondaryColor is derived from it.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * bindRequested is set before bindService and serviceBound once the connection arrives;
     * onStart binds only when both are false, and onStop unbinds when either is true and clears
     * both, so a bind whose connection has not arrived yet is still undone.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * These flags gate which context menu entries onCreateItemContextMenu adds and which actions
     * onContextItemSelected performs; with these initial values only share and track info appear.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuShown = true;

    /**
     * Phase of the paused blink: with false the next tick sets the current-time text INVISIBLE and
     * flips this to true, and the tick after shows it again.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created on the thread that constructs the activity, so runnables posted from background
     * callbacks run on the UI thread where dialogs and views may be touched.
     */
    private final Handler mainHandler = new Handler();
    private int autoPlayIndex = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; used once, either
     * when the service connects with a playlist already present or when refreshList runs with both
     * playlist and service available.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service in serviceRef; get() may return null,
            // which every later use of audioService checks.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            // A service that is already paused on this playlist starts the time blink, as a Paused
            // broadcast would.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                startBlink();
            }
            if (playlist != null && audioService != null) {
                // A non-empty service playlist that isSameAs ours replaces our instance, so both
                // sides share one current index and state; a null or empty service playlist
                // receives ours instead. A different non-empty playlist is left playing untouched.
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (playlist.isSameAs(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter audioAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (audioAdapter != null) audioAdapter.setPlaylist(currentPlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // Auto-play is handled here only when the playlist already existed; otherwise
                // refreshList handles it after the playlist loads. autoPlayTrack wins over
                // autoPlayPending, and both are cleared so the request fires once.
                if (autoPlayTrack >= 0) {
                    Audio427071.this.playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    Audio427071.this.playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Indicators are redrawn from the stored modes, which also re-tints them with the
            // current primary and secondary colors.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // bindRequested stays set, so onStart will not bind again until onStop has cleared
            // both flags.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service reference is used at once, so this callback relies on get() returning a
            // live service; it then names the current cache file and loads the cache state from
            // Audio427071_cache.dat.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.load("Audio427071_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            metadataCache = null;
        }
    };

    /**
     * Each tick runs the runnable that alternately hides and shows currentTimeView; startBlink
     * starts it when playback pauses and resetTitleBlink stops it and leaves the text visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Polls the service once a second while it plays: each run copies the position into the seek
     * bar and current-time text, then reposts itself with a 1000 ms delay only while isPlaying()
     * is still true, so the loop ends by itself on pause or stop. A position of -1 means none and
     * shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text. Title "Song" with album "A", artist "B" and year "1999" gives "Song
     * (A, B, 1999)"; with the artist alone, "Song (B)". Remote items append their uri after a
     * space. The result goes through the listening_to format, unless it is empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String titleArtistText = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            titleArtistText = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);
            // Album present gives album, then artist, then year, each joined with ", " when
            // present; without an album it is artist then year; a year alone stands by itself, so
            // "Song" with year "1999" gives "Song (1999)".
            if (hasAlbum || hasArtist || hasYear) {
                titleArtistText += " (";
                if (hasAlbum) {
                    titleArtistText += album;
                    if (hasArtist) titleArtistText += ", " + artist;
                    if (hasYear) titleArtistText += ", " + year;
                } else if (hasArtist) {
                    titleArtistText += artist;
                    if (hasYear) titleArtistText += ", " + year;
                } else if (hasYear) {
                    titleArtistText += year;
                }
                titleArtistText += ")";
            }
            if (item.isWebLink()) {
                if (titleArtistText.length() > 0) titleArtistText += " ";
                titleArtistText += item.url;
            }
        } else {
            // Without a title the url alone is used; a null item inserts empty text.
            if (item != null && item.url != null && item.url.length() > 0) titleArtistText = item.url;
        }
        // An empty result is returned as is so callers can substitute the app-name fallback text.
        return titleArtistText.length() > 0 ? getString(R.string.listening_to, titleArtistText) : "";
    }

    /**
     * Sets a ringtone, notification or alarm sound from item itemIndex once external storage write
     * permission is held. The pending fields are stored first because the permission result
     * arrives later in onRequestPermissionsResult, which reads pendingItemIndex; the request code
     * passed is the type itself (1 to 3), which is how that callback maps a grant back to a sound
     * type.
     */
    private void startRingtoneSet(int type, int itemIndex) {
        pendingRequestCode = type;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale should be shown, a confirm dialog explains first: OK requests the
            // permission with pendingRequestCode, while Cancel, any other button or dismissing
            // clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio427071.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                // No rationale needed, so the system permission prompt appears directly; its
                // result comes back to onRequestPermissionsResult with code type.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Permission already held: the menu type is mapped to its RingtoneManager type and
            // acted on at once, and pending state is cleared, which also completes a retry coming
            // from onActivityResult. A type outside 1 to 3 does nothing but clear.
            switch (type) {
                case RINGTONE:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks Audio427071_PlaylistManager to load the saved Audio427071_playlist.json, passing
     * maxCacheMilliseconds as the MAX_AGE_MILLISECS extra; onCreate passes one day (86,400,000 ms)
     * normally and 0 when a track info dialog was open or loading. The answer comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, the latter leading to expandPlaylist.
     */
    private void loadPlaylist(long maxCacheMilliseconds) {
        Intent service = new Intent("com.mivorio.dev695461.app856365.Audio427071.PlaylistManager.action.LOAD", null, this, Audio427071_PlaylistManager.class);
        service.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.FILENAME", "Audio427071_playlist.json");
        service.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheMilliseconds);
        startService(service);
    }

    /**
     * Fills the dialog 2 fields for a live stream. With real info the title becomes the item
     * title, a blank line and the current song title when there is one: "Radio" with song "Tune"
     * gives "Radio", an empty line, then "Tune". Artist, album and year are always cleared and the
     * description always comes from the item.
     */
    private void fillStreamInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastText;
        // Compared by reference, so only the instance returned by ShoutcastInfo.empty() counts as
        // no info; the station text then lists online status, current and unique listeners, peak,
        // maximum and bitrate on separate lines.
        if (info != null && info != ShoutcastInfo.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called from the RemoteInfoTask callback: clears the loading state, then on the main thread
     * removes progress dialog 3, fills the fields, resets the scroll offset and shows dialog 2.
     * When the info was null or empty the url goes into lastBadHtml so the next request for that
     * stream skips the fetch.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        infoLoadTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillStreamInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    if (info == null || info == ShoutcastInfo.empty()) {
                        lastBadHtml = item.url;
                    }
                }
            });
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon tinted secondaryColor, SHUFFLE keeps the current icon and
     * tints it primaryColor, and any other value gets the icon in secondaryColor through the early
     * return.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode om) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (om) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to our playlist and to the service's playlist, shuffling each when shuffle
     * turns on. The service list is shuffled only when hasSameOrder reports it differs from ours
     * or we have no playlist. The mode name is stored under PLAYLIST_MODE, which getShuffleMode
     * reads back, and a non-empty toastText is shown; the options menu passes null for no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode om, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = om;
            if (om == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = om;
            if (om == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !serviceList.hasSameOrder(playlist))) {
                serviceList.shuffle();
            }
        }
        updateShuffleIndicator(om);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", om.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) showToast(toastText);
    }

    /**
     * OFF shows the plain repeat icon in secondaryColor, ONE_TRACK the repeat-one icon in
     * primaryColor, and ALL_TRACKS the plain icon in primaryColor; the tint after the switch is
     * the one left in place.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode rm) {
        ImageView repeatMenu = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatMenu != null) {
            int color;
            switch (rm) {
                case OFF:
                    repeatMenu.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatMenu.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatMenu.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatMenu.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    repeatMenu.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatMenu.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatMenu.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service through setRepeatMode and onto our playlist directly, redraws
     * the indicator and stores the name under REPEAT_MODE for getRepeatMode; null or empty
     * toastText shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) showToast(toastText);
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE); back or an outside tap goes to the cancel listener
     * instead.
     */
    private void showConfirmDialog(String question, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(question)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * Pause is visible only while playback runs and the service is playing this activity's
     * playlist, so playback of another list still shows play here; play is visible in every other
     * case. Both views are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isOurPlaylist = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isOurPlaylist ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isOurPlaylist ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False without a connected cache service or with a null or empty name; otherwise checks for
     * the file at the path the cache service builds for that name.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * True for any non-null url other than lastBadHtml; while lastBadHtml is null no url matches,
     * so every stream is fetched until one comes back empty.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    private static String formatTime(int millis) {
        return TimeFormat.format(millis);
    }

    /**
     * Used when Settings.System.canWrite is false: stores the pending request, then OK opens the
     * system write-settings screen for this package with request code 50. onActivityResult(50)
     * rechecks the permission and replays startRingtoneSet with the stored type and index; Cancel,
     * another button or dismissing clears the pending request.
     */
    private void requestWriteSettings(int type, int itemIndex) {
        pendingRequestCode = type;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev695461.app856365"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping the service's
     * current track selected. When the service's list is not isEqualTo our playlist field but
     * isSameAs the new one, the new list's current index is taken over from the service. A service
     * list that isSameAs neither makes this return early, leaving the service alone. With no
     * service playlist the new one is set directly.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's index is trusted only if its item matches what the
                    // service plays; otherwise the playing item is looked up in the new list, by
                    // item and then by url. Example: index 3 holds A while B plays and B sits at 5
                    // in the new list, giving 5; if neither lookup finds it, -1 fails isValidIndex
                    // and the new list's index stays as it was.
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
                // The service's player state is copied onto the new list before it replaces the
                // service's playlist, so state checks on it stay consistent.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Null or empty text is ignored; otherwise the single reused Toast has its text replaced and
     * is shown again.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * A color of -1 means derive primaryColor from the toolbar_theme attribute's themed context;
     * if that attribute resolves to 0, primaryColor keeps its previous value. secondaryColor
     * starts equal to primary and becomes the theme's secondary text color for that primary when
     * the attribute exists. Primary tints the transport buttons, title and times; secondary tints
     * the shuffle and repeat indicators.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int textThemeResource = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (textThemeResource != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, textThemeResource));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int textThemeResource = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (textThemeResource != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, textThemeResource), primaryColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(primaryColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(primaryColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(primaryColor);
        }
    }

    /**
     * Here type is a RingtoneManager constant, not a menu group id; startRingtoneSet and
     * onRequestPermissionsResult do that mapping. External storage must be mounted, the index must
     * hold an item, live streams are refused, and a ringtone (not a notification or alarm sound)
     * needs telephony; each failure shows a long toast. SetRingtoneService then gets the item, the
     * playlist folder and the type.
     */
    private void setRingtoneFromItem(int itemIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) == false) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            boolean validPos = playlist.isValidIndex(itemIndex);
            AudioItem playListItem = (validPos) ? playlist.getItem(itemIndex) : null;
            if (playListItem != null) {
                if (playListItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }

                if (hasPhone() == false && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev695461.app856365.SetRingtoneService.AUDIO_ITEM", playListItem);
                intent.putExtra("com.mivorio.dev695461.app856365.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev695461.app856365.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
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

    /**
     * Selects index in our playlist, hands the whole playlist to the service and sends the play
     * action with TRACK_INDEX through startService. The item is looked up through the adapter, so
     * with no adapter or no item at that index nothing is sent, though the playlist index has
     * already moved.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter audioAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = ((audioAdapter != null)) ? audioAdapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            service.putExtra("com.mivorio.dev695461.app856365.extra.TRACK_INDEX", index);
            startService(service);
            // Dropping the cached title view makes the next setTrackTitle look it up again before
            // writing.
            titleView = null;
            // With the service reference present but not bound (after a disconnect), binds again
            // with the same intent; when bound, the bar is refreshed at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(service, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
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
     * Gives "audio_event"; it takes no part in state.
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM to the display name used in failure
     * toasts; any other value throws IllegalArgumentException, so menu group ids must not be
     * passed here.
     */
    private String getRingtoneTypeName(int type) {
        int nameId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameId);
    }

    /**
     * statusText is set even when the view can't be found, so later no_track checks and saved
     * state still see the latest title.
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

    /**
     * Parks a playlist built with this activity's path, automatic expand mode, the stored shuffle
     * and repeat modes and the class name as id in Audio427071_PlaylistManager.setLatestPlaylist,
     * then asks the manager to expand the four track resource arrays and save to
     * Audio427071_playlist.json. The result arrives as PLAYLIST_EXPANDED; the refresh spinner
     * shows until then or until an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent service = new Intent("com.mivorio.dev695461.app856365.Audio427071.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio427071_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio427071/playlist_856365_695461_427071";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio427071_PlaylistManager.setLatestPlaylist(expander.build());
        service.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.FILES_RES_ID", R.array.Audio427071_track_files);
        service.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio427071_track_titles);
        service.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio427071_track_descriptions);
        service.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio427071_track_types);
        service.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.FILENAME", "Audio427071_playlist.json");
        service.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(service);
        showRefreshSpinner();
    }

    /**
     * Creates the adapter on the first call and otherwise swaps in the current playlist, then
     * scrolls to the listIndex saved by savePreferences. With both playlist and service present, a
     * pending auto-play starts only when the service is stopped or paused on a different list, so
     * playback the service is already doing for this list is not interrupted. Both auto-play
     * branches clear autoPlayPending; with neither pending it returns early.
     */
    private void refreshList() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio427071));
        } else {
            PlaylistAdapter audioAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (audioAdapter != null) {
                audioAdapter.setPlaylist(playlist);
            }
        }
        // getPreferences is this activity's own preference file, separate from getPrefs, so
        // listIndex is kept apart from the mode settings.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int firstVisible = preferences.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(firstVisible);
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist)) {
                    playTrack(0);
                }
            } else return;
            autoPlayPending = false;
        }
    }

    /**
     * The preference file that holds PLAYLIST_MODE and REPEAT_MODE, written by setShuffleMode and
     * setRepeatMode.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev695461.app856365.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF when absent; the playlist and service fallback applies
     * only when getPrefs returns null. A stored name matching no RepeatMode constant makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String modeName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (repeatMode == null) {
            repeatMode = (playlist != null) ? playlist.repeatMode : (audioService != null) ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL when absent; as in getRepeatMode, a name
     * matching no ShuffleMode constant makes valueOf throw, and the fallbacks run only without
     * preferences.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String modeName = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (shuffleMode == null) {
            shuffleMode = (playlist != null) ? playlist.shuffleMode : (audioService != null) ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row as listIndex, NO_POSITION becoming 0, plus the playlist's
     * player state name and current index; nothing is written without a layout manager. Called on
     * every pause and before a manual refresh.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) firstVisible = 0;

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * The guard used before acting on service state: true only when the service exists, we have a
     * playlist, and the service's playlist isSameAs ours, so state, position and text from
     * playback of another list are ignored.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from API 23; on earlier versions the write-settings
     * permission is granted at install, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE means no
     * telephony, which hides the ringtone menu entry and blocks setting a ringtone.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * With the refresh item present, replaces it with the progress layout and clears
     * progressStarted; without one (menu not built yet) sets progressStarted so
     * onCreateOptionsMenu shows the spinner once the item exists.
     */
    private void showRefreshSpinner() {
        boolean startWhenReady;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startWhenReady = false;
        } else startWhenReady = true;
        progressStarted = startWhenReady;
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Restores the plain refresh item and clears progressStarted, so a later onCreateOptionsMenu
     * does not bring the spinner back.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (android.view.View) null);
        }
        progressStarted = false;
    }

    /**
     * Rebuilds the control bar from service state. When the service plays our list: enable the
     * seek bar, set its max to the duration, show position and duration (-1 shows 0:00), start the
     * one-second updater while playing, and overwrite the title only when none is set or it reads
     * no_track. Otherwise the bar is disabled and zeroed, the title set to no_track, the blink
     * stopped and the list redrawn.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String time;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    int duration = audioService.getDuration();
                    setTotalTime((duration != -1) ? TimeFormat.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A fresh listener on each call: only user drags act, seeking the service only if
                // it still plays our playlist, while the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) audioService.seekTo(progress);
                            setCurrentTime(formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
        }
    }

    /**
     * The playlist travels to the manager through setLatestPlaylist, not the intent, so it is
     * parked before the SAVE request that writes Audio427071_playlist.json.
     */
    private void savePlaylist() {
        Intent service = new Intent("com.mivorio.dev695461.app856365.Audio427071.PlaylistManager.action.SAVE", null, this, Audio427071_PlaylistManager.class);
        service.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.FILENAME", "Audio427071_playlist.json");
        Audio427071_PlaylistManager.setLatestPlaylist(playlist);
        startService(service);
    }

    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Does nothing until currentTimeView has been looked up, since that view is what the blink
     * hides; otherwise stops the timer and leaves the text visible.
     */
    private void resetTitleBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored; any other tap plays that row through playTrack.
        if (position < 0) return;
        playTrack(position);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the action as group id and the track position as item id, which
     * onContextItemSelected decodes. Track info is added for any non-null item, ringtone also
     * needs telephony, and the other entries depend only on their allow flags.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneAllowed && hasPhone()) {
            menu.add(RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio427071_activity_title);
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen from requestWriteSettings. With the
        // permission now granted and a request pending, startRingtoneSet replays it, which may
        // still ask for storage permission; without the permission the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    startRingtoneSet(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play starts or resumes at our playlist's current index, or 0 without a playlist,
            // handing the playlist over first so the service plays this list even if it held
            // another.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    service.putExtra("com.mivorio.dev695461.app856365.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    service.putExtra("com.mivorio.dev695461.app856365.extra.PLAYER_TYPE", 0);
                    startService(service);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service plays our list, previous and next go to the service; otherwise
                // they only move our playlist's selection and redraw the list, starting no
                // playback.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, with a toast
                // naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, each step
                // with its own toast.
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
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Item ids are track positions and group ids are actions, as set in onCreateItemContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        // An item id of -1 can't be a track position, so such items go to the superclass
        // untouched.
        if (index == -1) return super.onContextItemSelected(item);
        switch (item.getGroupId()) {
            // Track info only stores the item and shows progress dialog 3; onPrepareDialog(3)
            // starts the actual fetch from pendingItem.
            case TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Each sound type checks its allow flag, then goes straight to startRingtoneSet when
            // settings may be written, or first through the write-settings screen.
            case RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) startRingtoneSet(RINGTONE, index);
                    else requestWriteSettings(RINGTONE, index);
                }
                break;
            case NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) startRingtoneSet(NOTIFICATION, index);
                    else requestWriteSettings(NOTIFICATION, index);
                }
                break;
            case ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) startRingtoneSet(ALARM, index);
                    else requestWriteSettings(ALARM, index);
                }
                break;
            case SHARE:
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Empty text, as for an item with neither title nor url, falls back to
                            // the listening_to text with the app name.
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Builds the autoplay callback: a PendingIntent that sends AudioService
                        // the play action with this index, player type 0, playlist id, manager
                        // prefix, title and a nested PendingIntent that reloads the saved
                        // playlist. Each PendingIntent takes its own IdGenerator.next() request
                        // code. It then downloads through the connected cache service, or via a
                        // DOWNLOAD intent with AUTOPLAY true otherwise.
                        int intentId = IdGenerator.next();
                        Playlist list = playlist;
                        String queueTitle = audioItem.title;
                        Intent callbackIntent = new Intent("com.mivorio.dev695461.app856365.audio.action.PLAY", null, this, AudioService.class);
                        callbackIntent.putExtra("com.mivorio.dev695461.app856365.extra.TRACK_INDEX", index);
                        callbackIntent.putExtra("com.mivorio.dev695461.app856365.extra.PLAYER_TYPE", 0);
                        if (list != null) {
                            callbackIntent.putExtra("com.mivorio.dev695461.app856365.extra.PLAYLIST_ID", list.id);
                        }
                        callbackIntent.putExtra("com.mivorio.dev695461.app856365.extra.PLAYLIST_MANAGER_PREFIX", Audio427071_PlaylistManager.getActionPrefix());
                        if (queueTitle != null && !queueTitle.isEmpty()) {
                            callbackIntent.putExtra("com.mivorio.dev695461.app856365.extra.TITLE", queueTitle);
                        }
                        Intent loadPlaylistIntent = Audio427071_PlaylistManager.createLoadIntent(this, "Audio427071_playlist.json");
                        callbackIntent.putExtra("com.mivorio.dev695461.app856365.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
                        PendingIntent callbackPending = PendingIntent.getService(this, intentId, callbackIntent, 0);
                        if (callbackPending != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url, false, true, callbackPending);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev695461.app856365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev695461.app856365.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.mivorio.dev695461.app856365.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev695461.app856365.extra.AUTOPLAY_INTENT", callbackPending);
                                startService(intent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case DOWNLOAD_QUEUE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Same eligibility as download-and-play (downloadable and not live), but only
                    // queues the download, with AUTOPLAY false on the intent path.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(audioItem.url);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev695461.app856365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev695461.app856365.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.mivorio.dev695461.app856365.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case DOWNLOAD_STOP:
                // Cancelling needs a connected cache service; this case sends no intent when none
                // is connected.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            case PLAY:
            case PLAY_STREAMING:
                // Both play groups start the track the same way here.
                playTrack(index);
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            case PAUSE:
                // Pause and stop act only when the service plays our playlist and index is its
                // current track; for any other row they do nothing.
                if (audioService != null && playlist != null && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case STOP:
                if (audioService != null && playlist != null && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case RESET_POSITION:
                // For the track the service is on, seeks to 0 and clears the stored progress; for
                // other tracks only the cache service's stored progress is cleared, which needs a
                // connected cache service. The list redraws only when something was reset.
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUrl(index), 0);
                        }
                        reset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUrl(index), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case DOWNLOAD_DELETE:
                // Deletes through the connected cache service, or sends a DELETE intent with the
                // url when none is connected.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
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
        return true;
    }

    /**
     * onCreate builds the controls, restores dialog and spinner state, and obtains the playlist
     * either from the playlist manager or directly from the resource arrays, before theme colors
     * are applied.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio427071_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            // With the inflated id set to NO_ID, the inflated controls keep the id from their own
            // layout instead of taking the stub's.
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Every transport and mode button routes to this activity's onClick, which tells them
        // apart by view id.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        // recycler must exist in audio_main: it is used here and in many handlers without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppInfo.getAppNameId(this);
        }

        // True when the saved state says dialog 2 was open or a fetch was in progress; either case
        // forces a load with max age 0 below.
        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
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
            if (statusText != null) setTrackTitle(statusText);
            progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        // The intent is read only on a fresh start, so after recreation autoPlayTrack stays -1 and
        // a rotation does not restart a track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is idle, expandable lists are loaded and appear when PLAYLIST_LOADED
        // arrives, while others are built at once from the resource arrays and shown. When the
        // manager is already loading or expanding, its broadcast delivers the playlist;
        // needRefresh is recomputed only on a fresh start, since recreation restored it, and the
        // spinner shows while expanding.
        if (!Audio427071_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio427071_track_types, R.array.Audio427071_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio427071/playlist_856365_695461_427071";
                Playlist.PlaylistExpander filled = expander.addTracks(this, R.array.Audio427071_track_files, R.array.Audio427071_track_titles, R.array.Audio427071_track_descriptions, R.array.Audio427071_track_types);
                filled.expandMode = Playlist.ExpandMode.AUTOMATIC;
                filled.shuffleMode = getShuffleMode();
                filled.repeatMode = getRepeatMode();
                filled.id = getClass().getName();
                playlist = filled.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio427071_track_types, R.array.Audio427071_track_files);
            if (Audio427071_PlaylistManager.isExpanding(this)) showRefreshSpinner();
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Get the screen rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            autoPlayIndex = display.getRotation();
        }

        // -1 derives the colors from the toolbar theme until onToolbarSwatchReady supplies a
        // swatch.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info in trackInfoView, filled by onPrepareDialog on each showing;
     * closing it either way clears showingTrackInfo so it is not restored. Dialog 3 is an
     * indeterminate progress dialog; cancelling it cancels a running fetch and removes the dialog,
     * so a later fetch builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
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
                break;
            case 3:
                ProgressDialog getInfoDialog = new ProgressDialog(this);
                getInfoDialog.setMessage(getString(R.string.getting_track_info));
                getInfoDialog.setIndeterminate(true);
                getInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (infoLoadTask != null) {
                            infoLoadTask.cancel(true);
                            infoLoadTask = null;
                            pendingItem = null;
                            Audio427071.this.removeDialog(3);
                        }
                    }
                });
                dialog = getInfoDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is shown as an always-visible action with the share icon, or removed from the menu
        // when shareMenuShown is false.
        if (shareMenuShown) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else menu.removeItem(R.id.share);

        // The refresh item stays only for playlists that need refreshing; its reference lets the
        // spinner attach to it, and a spinner requested before the menu existed is shown now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStarted) showRefreshSpinner();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels any running info fetch and stops the blink timer before the activity's views go
        // away.
        if (infoLoadTask != null) {
            infoLoadTask.cancel(true);
            infoLoadTask = null;
        }
        pendingItem = null;
        audioService = null;
        blinker.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = false;
        switch (itemId) {
            // No current-track lookup is done; this entry only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves the list position first, then re-expands the playlist from resources with the
            // spinner showing.
            case R.id.refresh:
                savePreferences();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The repeat entries need a playlist; without one handled stays false and the
            // superclass gets the item.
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
            case R.id.share:
                // Prefers the service's now-playing text, ignoring the no_track placeholder, plus
                // the url of a web-link current item; without a track in the service it uses our
                // playlist's current item; empty text falls back to the app name.
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) text = getString(R.string.listening_to, title);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isWebLink()) {
                        if (text.length() > 0) text += " ";
                        text += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                // The shuffle entries leave handled false, so the superclass also receives them
                // and its result is returned.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }
        // True when handled here or by the superclass, false otherwise.
        return (handled) ? true : (super.onOptionsItemSelected(item)) ? true : false;
    }

    @Override
    protected void onPause() {
        // Saves list position and playback selection on every pause; retaining is cleared here and
        // set again only by onRetainCustomNonConfigurationInstance.
        super.onPause();
        savePreferences();
        retaining = false;
    }

    /**
     * Dialog 2 fills its views from the trackInfo fields; dialog 3 is the trigger that starts the
     * info fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Each optional section (artist, album, year, station info, description) shows its
                // heading, divider and text only for a non-empty value, and hides all three
                // otherwise; an empty title shows track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The saved scroll offset is posted so it applies after the new text
                            // is laid out; it is restored only when there is a description to
                            // show.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                // Live streams fetch station info with RemoteInfoTask unless their url matches
                // lastBadHtml, in which case the empty info shows at once; assets read their info
                // from the asset file and anything else from its url with StreamInfoTask. Results
                // arrive on background callbacks and are posted to mainHandler, which removes
                // dialog 3 and shows dialog 2.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Station info
                        if (isNewHtml(item.url)) {
                            pendingItem = item;
                            RemoteInfoTask remoteTask = new RemoteInfoTask(new RemoteInfoTask.LoadCallback() {
                                @Override
                                public void onShoutcastInfo(ShoutcastInfo info) {
                                    showTrackInfo(item, info);
                                }
                            });
                            infoLoadTask = remoteTask;
                            remoteTask.execute(new String[]{item.url});
                            return;
                        }
                        showTrackInfo(item, ShoutcastInfo.empty());
                        return;
                    }
                    pendingItem = item;
                    // Track info from the asset or the stream
                    TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            infoLoadTask = null;
                            pendingItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        // The tag title wins when present, else the playlist title
                                        // is used; null info gives empty album, artist and year,
                                        // and the station section is always empty for these items.
                                        trackInfoTitle = (info != null && info.title != null && info.title.length() > 0) ? info.title : item.title;
                                        trackInfoAlbum = (info != null) ? info.album : "";
                                        trackInfoArtist = (info != null) ? info.artist : "";
                                        trackInfoYear = (info != null) ? info.year : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        infoLoadTask = task;
                        try {
                            String fileName = item.url;
                            String folder = playlist != null ? playlist.folder : null;
                            // Assets sit under playlist.folder when one is set: folder "audio" and
                            // url "a.mp3" open "audio/a.mp3". A null or empty folder uses the url
                            // alone.
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            return;
                        } catch (IOException ioExcep) {
                            // An asset that can't be opened only closes the progress dialog, with
                            // no info dialog following.
                            ioExcep.printStackTrace();
                            infoLoadTask = null;
                            pendingItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    StreamInfoTask task = new StreamInfoTask(listener);
                    infoLoadTask = task;
                    task.execute(new String[]{item.url});
                    return;
                }
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed through the handler.
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // Checks the shuffle entry that matches the stored mode: SEQUENTIAL checks
                // shuffle_mode_off, anything else shuffle_mode_on.
                int itemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = subMenu.findItem(itemId);
                if (menuItem != null) menuItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF and any RepeatMode other than ONE_TRACK or ALL_TRACKS check repeat_mode_off.
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem menuItem = subMenu.findItem(itemId);
                if (menuItem != null) menuItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE:
                // Request codes 1 to 3 are the sound types set by startRingtoneSet; a grant
                // proceeds with pendingItemIndex, while a denial or an empty result array does
                // nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending state is cleared for every code, including codes passed to the superclass.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable playlists coming back to the foreground: an EXPANDED status re-expands, a
        // SAVED status reloads with a one-day max age, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio427071_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Computed in int: 1000 x 60 x 60 x 24 is 86,400,000, well below
                // Integer.MAX_VALUE, before widening to long.
                long oneDay = 1000 * 60 * 60 * 24;
                loadPlaylist(oneDay);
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
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // onCreate reads these same keys, including GettingTrackInfo and LastBad7Html, so a key
        // renamed here must change there too.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while dialog 2 shows; otherwise the
        // key is absent and onCreate falls back to 0.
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
        outState.putBoolean("StartProgressWhenActionReady", progressStarted);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with the START action and player type 0 unless a bind is already live or
        // requested; onServiceConnected finishes syncing the playlist.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev695461.app856365.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev695461.app856365.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The receivers are registered on the local broadcast manager, so only in-process
        // broadcasts reach them; each is created and registered once per start and removed in
        // onStop.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev695461.app856365.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev695461.app856365.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev695461.app856365.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev695461.app856365.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev695461.app856365.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter = new IntentFilter("com.mivorio.dev695461.app856365.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.mivorio.dev695461.app856365.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Audio427071.SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneIntentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playerIntentFilter = new IntentFilter("com.mivorio.dev695461.app856365.Audio427071.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playerIntentFilter.addAction("com.mivorio.dev695461.app856365.Audio427071.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playerIntentFilter.addAction("com.mivorio.dev695461.app856365.Audio427071.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playerIntentFilter.addAction("com.mivorio.dev695461.app856365.Audio427071.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playerIntentFilter.addAction("com.mivorio.dev695461.app856365.Audio427071.PlaylistManager.broadcast.ERROR");
            playerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio427071.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playerIntentFilter);
            }
        }

        // Sync the title, seekbar and buttons with the background service
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on every stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio427071_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        // Unbinds also when the bind was only requested, then clears both flags so the next
        // onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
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

        // The cached views are dropped so the next lookups find them again.
        titleView = null;
        seekBar = null;

        hideRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int primary, int secondary) {
        // A primary of -1 leaves the control bar background as it is; the secondary swatch goes to
        // applyThemeColors, where -1 again means derive from the toolbar theme.
        if (primary != -1) {
            toolbarColor = primary;
            LinearLayout toolbarLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (toolbarLayout != null)
                toolbarLayout.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(secondary);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // audio_main holds the views onCreate looks up; recycler among them is used without a null
        // check.
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Tells the RINGTONE_SET and ERROR broadcasts registered in onStart apart by action.
            String action = intent.getAction();
            if ("com.mivorio.dev695461.app856365.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev695461.app856365.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the playlist manager's broadcasts; each loaded or expanded playlist is fetched from
     * getLatestPlaylist rather than from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev695461.app856365.Audio427071.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before our playlist is replaced: the service gets the new list only if
                // it had none or was playing a list that isSameAs the old one.
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Modes come from preferences rather than the loaded file, so the stored choice is
                // applied to the new list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio427071_PlaylistManager.getLatestPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // A freshly loaded list is saved straight back through the manager, then the
                    // bar is refreshed and the blink restarted if the service is paused on it.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.mivorio.dev695461.app856365.Audio427071.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so one is expanded from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev695461.app856365.Audio427071.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio427071_PlaylistManager.getLatestPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner hides even when no expanded playlist came back.
                hideRefreshSpinner();
            } else if (!"com.mivorio.dev695461.app856365.Audio427071.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev695461.app856365.Audio427071.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PLAYLIST_SAVED needs no handling; for ERROR only an ERROR_EXPANDING status hides
                // the spinner, and a STATUS that is not a PlaylistStatus name makes valueOf throw.
                String status = intent.getStringExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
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
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are dropped whenever the service is not playing our playlist.
            if (!isPlayingCurrentPlaylist()) return;
            if ("com.mivorio.dev695461.app856365.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must hold a PlayerState name; a null or unknown value makes
                // valueOf throw.
                String state = intent.getStringExtra("com.mivorio.dev695461.app856365.extra.STATE");
                intent.getIntExtra("com.mivorio.dev695461.app856365.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlayerState.valueOf(state)) {
                    // Preparing shows the coming title and the pause button before audio plays,
                    // and zeroes the seek bar and time.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // Stopped zeroes the bar, shows play and clears the title text unless it
                        // already reads no_track.
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing re-runs refreshPlaybackUi, which also restarts the one-second
                        // progress updater.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;
                    case Paused:
                        // Paused shows play and starts blinking the current time.
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                // The list redraws after every state change so rows can reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev695461.app856365.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0, moving the bar to the start.
                    int position = intent.getIntExtra("com.mivorio.dev695461.app856365.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(formatTime(position));
                }
            } else if ("com.mivorio.dev695461.app856365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows no_track; non-empty text arriving while the service is stopped
                // blanks the title, unless it already reads no_track.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev695461.app856365.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.mivorio.dev695461.app856365.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev695461.app856365.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED is not acted on here; ERROR shows its message as the title when
                // one is present.
                String message = intent.getStringExtra("com.mivorio.dev695461.app856365.extra.ERROR_MESSAGE");
                if (message != null) setTrackTitle(message);
            }
        }
    }

    /**
     * Background pass that reconciles each item's cache entry with the file system and the
     * service. With a service: downloaded flags are cleared when caching is not allowed or the
     * file is gone, DOWNLOADED state is confirmed or reset to NONE, QUEUED items are queued again
     * when downloads are allowed, stale PLAYING or STREAMING marks become STOPPED, and the current
     * item gets STREAMING, PLAYING or PAUSED. Without a service only the download checks run.
     */
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {
        /**
         * Dereferenced at the start of doInBackground, so it must be assigned before execute.
         */
        Audio427071 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            Playlist playlist = activity.playlist;
            boolean updated = false;
            if (playlist != null && activity.audioCacheService != null) {
                // isCacheAllowed decides whether cached files count as present; isDownloadAllowed
                // decides whether queued items are sent for download again.
                boolean networkState = NetworkState.isCacheAllowed();
                boolean connected = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playingCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // With another list playing, AudioItem.empty() is compared against each row;
                    // isPlaying only counts together with playingCurrentPlaylist.
                    AudioItem audioItem = playingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String fileUri = item.url;
                        boolean isPlaying = item.isSameAs(audioItem);
                        if (activity.audioCacheService.isLoaded(fileUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileUri);
                            // Example: an entry marked downloaded whose file was deleted gets
                            // downloaded set to false and marks the pass as updated.
                            if (cacheItem.downloaded) {
                                if (!(networkState && activity.cacheFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setDownloaded(fileUri, false);
                                    updated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // An entry in DOWNLOADED state but not flagged downloaded is
                                // confirmed when its file exists and caching is allowed, and reset
                                // to NONE otherwise; either way updated is set.
                                if (networkState && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(fileUri, true);
                                } else {
                                    activity.audioCacheService.setStatus(fileUri, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            if (connected && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.enqueueDownload(item.url);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!playingCurrentPlaylist || !isPlaying)) {
                                // A PLAYING or STREAMING mark on an item the service is not
                                // playing from our list becomes STOPPED.
                                activity.audioCacheService.setStatus(fileUri, CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }
                        // The item the service is on gets STREAMING or PLAYING while playing, or
                        // PAUSED; a service neither playing nor paused leaves it untouched and
                        // skips setting updated.
                        if (playingCurrentPlaylist && isPlaying) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(fileUri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(fileUri, CacheItem.CacheState.PLAYING);
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(fileUri, CacheItem.CacheState.PAUSED);
                            } else {
                                continue;
                            }
                            updated = true;
                        }
                    }
                } else {
                    // Without a service only the download checks run: valid downloaded entries and
                    // entries not in DOWNLOADED state are skipped, and every other loaded entry is
                    // corrected and marks the pass as updated.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String fileUri = item.url;
                        if (activity.audioCacheService.isLoaded(fileUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileUri);
                            if (cacheItem.downloaded) {
                                if (networkState && activity.cacheFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setDownloaded(fileUri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (networkState && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(fileUri, true);
                                } else {
                                    activity.audioCacheService.setStatus(fileUri, CacheItem.CacheState.NONE);
                                }
                            }
                            updated = true;
                        }
                    }
                }
            }
            // updated tells onPostExecute whether the list needs redrawing.
            return new Boolean(updated);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Redraws only for a run that was not cancelled and changed something.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }
}
