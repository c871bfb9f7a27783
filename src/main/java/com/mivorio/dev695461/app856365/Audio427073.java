/*
 * Runs a screen that lists the tracks of one playlist and controls their playback through a bound
 * AudioService. onCreate either builds the playlist straight from resource arrays or asks
 * Audio427073_PlaylistManager to load or expand it. The manager answers with local broadcasts, and
 * PlaylistManagerReceiver turns each answer into a new playlist field that is pushed to the
 * service and the RecyclerView adapter. onStart binds the service and registers the receivers, and
 * onStop undoes both, so broadcast updates reach the controls only while the screen is started.
 * Taps, menus and context menus send action intents to the service, start the ringtone and cache
 * services, or open track-info dialogs filled by background tasks. Shuffle and repeat choices are
 * kept in SharedPreferences and override whatever modes a loaded playlist carries.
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
import android.support.v7.app.AlertDialog;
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
 * Implements the button click listener and both PlaylistAdapter callbacks itself, which is why
 * `this` is passed three times when the adapter is created in refreshPlaylistView. The service,
 * cache, receiver and view fields declared at the bottom of the class are shared by every method
 * and inner class below.
 */
public class Audio427073 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Shared by every instance; it only answers isParentReachable, with the fixed "material"
     * argument.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    private static boolean initialFlag = true;

    /**
     * Starts at -1. onCreate replaces it with AppInfo.getAppNameId(this), and the share actions
     * later pass it to AppInfo.getAppName to build the fallback text.
     */
    int accentColor = -1;
    /**
     * Set only by onToolbarSwatchReady, and only when the swatch supplies a real primary color.
     */
    private int toolbarColor;

    /**
     * Turns playback broadcasts from the service into updates of the seek bar, time labels, title
     * and play/pause buttons. It is registered in onStart and unregistered in onStop, so it never
     * runs while the screen is stopped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String s = intent.getAction();
            // Broadcasts that belong to another playlist held by the service are dropped here, so
            // they cannot overwrite the controls of this screen. This also covers the time before
            // the service is connected, when audioService is still null.
            if (!isPlaylistPlaying()) return;

            if ("com.mivorio.dev695461.app856365.broadcast.STATE_CHANGED".equals(s)) {
                String sState = intent.getStringExtra("com.mivorio.dev695461.app856365.extra.STATE");
                intent.getIntExtra("com.mivorio.dev695461.app856365.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the extra is missing or holds a name that PlayerState
                // does not define, so the sender must use the exact constant names.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(sState);
                switch (state) {
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // While paused, the blink timer toggles the current-time label on and off.
                        // The Playing, Stopped and Preparing cases call stopBlinking so that the
                        // label ends up visible.
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        // onStop clears seekBar, so the view is looked up again here before the
                        // bar is reset to zero.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // If the current status text is set to the "no track" string, leave it alone.
                        // Otherwise, set it to a blank string, since we have nothing to show.
                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                            // Nothing to do
                        } else {
                            // Clearing the title also clears statusText, because setTrackTitleText
                            // writes both.
                            setTrackTitleText("");
                        }
                        break;
                    case Preparing:
                        // The title comes straight from the service, because the
                        // NOW_PLAYING_TEXT_CHANGED broadcast may not have arrived yet when
                        // preparation starts.
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        // Unlike the Stopped case, this branch does not look the seek bar up
                        // again, so the reset is skipped while the field is null.
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }

                // Every state change redraws the list so that rows can show the new state of the
                // current track. playlistView is used without a null check and is expected to be
                // set by onCreate.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev695461.app856365.broadcast.POSITION_CHANGED".equals(s)) {
                // Position updates are ignored while seekBar is null, for example after onStop.
                // The extra is passed both to setProgress and to TimeFormat.format, so it must be
                // in the same unit as the duration set as the seek bar maximum.
                if (seekBar != null) {
                    int iPosition = intent.getIntExtra("com.mivorio.dev695461.app856365.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(iPosition);
                    String sDisplayTime = TimeFormat.format(iPosition);
                    setCurrentTimeText(sDisplayTime);
                }
            }
            else if ("com.mivorio.dev695461.app856365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(s)) {
                String text = intent.getStringExtra("com.mivorio.dev695461.app856365.extra.NOW_PLAYING_TEXT");
                // A missing or empty text falls back to the "no track" string. That string is also
                // the marker that the stopped-state checks below and in updatePlaybackUi compare
                // statusText against.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService !=  null) {
                    AudioService.PlayerState state = audioService.getPlayerState();
                    // While stopped, a real title is blanked unless the status line is empty or
                    // already shows "no track". In those two cases the incoming text is shown
                    // anyway.
                    if (state == AudioService.PlayerState.Stopped) {
                        // Don't show a track title while stopped, unless the status text is empty
                        // or already shows "no track".
                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                            // Nothing to do
                        } else {
                            text = "";
                        }
                    }
                }
                setTrackTitleText(text);
            }
            else if ("com.mivorio.dev695461.app856365.broadcast.TRACK_CHANGED".equals(s)) {
                // Nothing to do.
            }
            else if ("com.mivorio.dev695461.app856365.broadcast.ERROR".equals(s)) {
                // Error text replaces the title only when the extra is present, and it stays until
                // the next title or state change overwrites it.
                String message = intent.getStringExtra("com.mivorio.dev695461.app856365.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitleText(message);
                }
            }
        }
    }

    /**
     * Applies the results of the manager's load and expand requests to this screen's playlist,
     * list, mode icons and refresh spinner, and passes the new playlist on to the audio service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev695461.app856365.Audio427073.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This test must run before the playlist field is replaced below, because it asks
                // whether the service held no playlist or the old one. Only then is the service
                // switched to the new playlist at the end of this branch.
                boolean syncWithService = (audioService != null)
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The saved modes are read before the new playlist is applied, so the user's
                // stored shuffle and repeat choices override those stored in the loaded file.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist loadedPlaylist = Audio427073_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist carries the service's current track and player state
                    // into the new playlist before it is shown. The explicit setPlaylist below
                    // then runs only under the condition computed above.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIcons();
                    // The freshly loaded playlist is written back through the manager, now
                    // carrying the preference modes set above.
                    savePlaylistToFile();

                    if (syncWithService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();

                    // If this playlist was already paused in the service, the blinking time label
                    // resumes at once instead of waiting for the next state broadcast.
                    if (audioService != null && isPlaylistPlaying()) {
                        AudioService.PlayerState state = audioService.getPlayerState();
                        if (state == AudioService.PlayerState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }

            }
            else if ("com.mivorio.dev695461.app856365.Audio427073.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When nothing could be loaded from the saved file, the playlist is rebuilt from
                // the resource arrays instead. The answer to that request arrives here later as
                // PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.mivorio.dev695461.app856365.Audio427073.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // This follows the same steps as PLAYLIST_LOADED, except that nothing is saved
                // here: expandPlaylist already asks the manager to save after expanding.
                boolean syncWithService = (audioService != null)
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist expandedPlaylist = Audio427073_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIcons();

                    if (syncWithService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when the manager returned no playlist, so a failed
                // expansion cannot leave it running.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev695461.app856365.Audio427073.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            }
            else if ("com.mivorio.dev695461.app856365.Audio427073.PlaylistManager.broadcast.ERROR".equals(action)) {
                String sStatus = intent.getStringExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.STATUS");
                if (sStatus != null) {
                    // Only ERROR_EXPANDING needs handling, because only expansion started the
                    // refresh spinner. valueOf throws for a status name that PlaylistStatus does
                    // not define.
                    PlaylistStatus status = PlaylistStatus.valueOf(sStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String s = intent.getAction();
            if (!"com.mivorio.dev695461.app856365.SetRingtoneService.RINGTONE_SET".equals(s)) {
                "com.mivorio.dev695461.app856365.SetRingtoneService.ERROR".equals(s);
            }
        }
    }

    /**
     * Brings the cache state of each playlist track back in line with the files on disk and with
     * what the audio service is playing. It walks the tracks in the background and returns a
     * Boolean saying whether any status changed. onPostExecute uses that flag to redraw the list.
     */
    final class CacheUpdateTask extends AsyncTask<Object, Object, Object> {
        Audio427073 owner;

        @Override
        protected Object doInBackground(Object[] objects) {
            Playlist currentPlaylist = owner.playlist;
            boolean updatedCacheStatus = false;
            // Nothing is checked without both a playlist and a cache service, and in that case the
            // task reports no change. The two network flags are read once here, before the loop,
            // so they apply to every track in this pass.
            if (currentPlaylist != null && owner.cacheService != null) {
                boolean cacheAllowed = NetworkState.isCacheAllowed();
                boolean downloadInBackground = NetworkState.isDownloadAllowed();
                if (owner.audioService != null) {
                    boolean playlistPlaying = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When another playlist is playing, the empty AudioItem is used as the current
                    // item, so no track in this list is treated as the current one.
                    AudioItem currentItem = (playlistPlaying) ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = owner.playlist.size();
                    // Allow the task to be cancelled
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.url;
                        boolean currentTrack = item.isSameAs(currentItem);
                        if (owner.cacheService.isLoaded(url)) {
                            CacheItem cacheItem = owner.cacheService.getCacheItem(url);
                            // A track already flagged as downloaded keeps that flag only while
                            // caching is allowed and its cache file still exists.
                            if (cacheItem.downloaded) {
                                // Track is marked downloaded; unmark it if caching is off or the file is gone.
                                if (!(cacheAllowed && owner.isCachedFilePresent(cacheItem.fileName))) {
                                    owner.cacheService.setDownloaded(url, false);
                                    updatedCacheStatus = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheAllowed && owner.isCachedFilePresent(cacheItem.fileName)) {
                                    owner.cacheService.setDownloaded(url, true);
                                }
                                else {
                                    owner.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                updatedCacheStatus = true;
                            }

                            // The state is read from the CacheItem fetched above. It decides
                            // whether a queued track is handed to the downloader or whether a
                            // stale playing marker is cleared.
                            CacheItem.CacheState itemState = cacheItem.state;
                            // Queued tracks are handed to the downloader only when background
                            // downloads are allowed, and never for live or non-downloadable items.
                            if (downloadInBackground && itemState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    owner.cacheService.enqueueDownload(item.url);
                                }
                            }
                            else if ((itemState == CacheItem.CacheState.PLAYING
                                    || itemState == CacheItem.CacheState.STREAMING)
                                    && (!playlistPlaying || !currentTrack)) {
                                owner.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                updatedCacheStatus = true;
                            }
                        }

                        // The current track's marker is then set from the service's live state. A
                        // stopped service leaves the marker as it is.
                        if (playlistPlaying && currentTrack) {
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    owner.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                updatedCacheStatus = true;
                            }
                            else if (owner.audioService.isPaused()) {
                                owner.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                updatedCacheStatus = true;
                            }
                        }
                    }
                }
                else {
                    // Without a connected audio service, only the downloaded flag is reconciled.
                    // Playback markers are left alone because there is nothing to compare them
                    // with.
                    int trackCount = owner.playlist.size();
                    // Allow the task to be cancelled
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.url;
                        if (owner.cacheService.isLoaded(url)) {
                            CacheItem cacheItem = owner.cacheService.getCacheItem(url);
                            if (cacheItem.downloaded) {
                                if (cacheAllowed && owner.isCachedFilePresent(cacheItem.fileName)) {
                                    continue;
                                }
                                owner.cacheService.setDownloaded(url, false);
                            }
                            else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheAllowed && owner.isCachedFilePresent(cacheItem.fileName)) {
                                    owner.cacheService.setDownloaded(url, true);
                                }
                                else {
                                    owner.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                            }
                            updatedCacheStatus = true;
                        }
                    }
                }
            }
            return new Boolean(updatedCacheStatus);
        }

        @Override
        protected void onPostExecute(Object object) {
            Boolean updatedCacheStatus = (Boolean)object;

            // A cancelled task, for example one cancelled by onStop, does not touch the list, even
            // if it changed statuses before the cancel took effect.
            if (!isCancelled() && updatedCacheStatus && owner.playlistView != null) {
                RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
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

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A primaryColor of -1 means the swatch supplied no primary color, so the control panel keeps
     * its background. The accentColor parameter hides the field of the same name and is passed on
     * to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout mediaControlPanel = (LinearLayout)findViewById(R.id.music_controls);
            if (mediaControlPanel != null) {
                mediaControlPanel.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(accentColor);
    }

    /**
     * The scroll position and player state are saved at every pause, so refreshPlaylistView can
     * restore the list position even after the process has been killed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();

        configChanging = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the track-info dialog state, the pending metadata lookup and the refresh flags so that
     * onCreate can restore them. The keys here must match the ones read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            // pendingItem is stored only while a lookup is running. Its presence after a restart
            // tells onCreate that track info was being fetched.
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollableView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollableView != null) {
                // The scroll offset is saved only while the info dialog is open and its scroll
                // view exists. Otherwise the key is absent and onCreate reads 0.
                trackInfoScrollY = scrollableView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // A spinner that could not be shown yet, because the refresh menu item was missing, is
        // saved so that onCreateOptionsMenu can start it after the restart.
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Undoes onStart: the service is unbound and the three receivers are unregistered. The cached
     * title and seek bar views are dropped so they are looked up again after a restart.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is written to its file here unless the manager is already saving
        // it, which avoids starting a second save of the same file.
        if (playlistExpandable && !Audio427073_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // The service is also unbound while a bind is still pending, because bindService was
        // already called for musicConnection and must be paired with an unbind.
        if (serviceBound || serviceBinding) {
            unbindService(musicConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            localBroadcaster.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcaster.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcaster.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Handles the return from the system write-settings screen opened by
     * requestWriteSettingsPermission. If the permission was granted, the stored request continues.
     * If it was refused, the stored request and position are cleared so a later grant cannot act
     * on them.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // The request only resumes when both stored values are set. A dialog cancelled
                // earlier already reset them to -1.
                if (permissionRequestCode != -1 && permissionPosition != -1) {
                    setRingtoneWithPermission(permissionRequestCode, permissionPosition);
                }
            }
            else {
                permissionRequestCode = -1;
                permissionPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio427073_activity_title);
    }

    private static String getEventName() {
        // Lower-cases the fixed prefix and yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the controls and the list, restores state saved by onSaveInstanceState, and then
     * obtains the playlist in one of three ways. It loads a saved copy through the manager, builds
     * it directly from resource arrays, or, when the manager is already busy, waits for its
     * broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The broadcaster must exist before onStart, which runs after onCreate and registers the
        // receivers through it.
        localBroadcaster = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio427073_activity_title);

        // The control bar is inflated from a stub. setInflatedId(View.NO_ID) keeps the id of
        // music_controls' own root, so the later lookup of R.id.music_controls in
        // onToolbarSwatchReady can still find the panel.
        ViewStub stubControl = (ViewStub)findViewById(R.id.music_controls);
        if (stubControl != null) {
            stubControl.setLayoutResource(R.layout.music_controls);
            stubControl.setInflatedId(View.NO_ID);
            View controls = stubControl.inflate();
            if (controls == null) {
                stubControl.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because updatePlayPauseButtons switches
        // between them. The other buttons are only given this activity as their click listener.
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

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // This view is used without a null check, so the layout must contain R.id.recycler.
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAppNameId(this);
        }

        // True when track info was being shown or fetched before the restart
        boolean restoringTrackInfo = false;
        // A restart after a configuration change or process death brings back the dialog contents,
        // the pending lookup and the refresh flags. A lookup that was still running counts as
        // restoring track info just like an open dialog.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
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
            statusText = savedInstanceState.getString("StatusText");
            // The title view shows the saved status text right away, before the service reconnects
            // and updatePlaybackUi replaces it.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The auto-play request is taken only from a fresh launch. After a restart it has either
        // run already or been dropped, and reading it again would replay the track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(ACTION_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        needRefresh = false;

        // When the manager is not loading, this screen decides how to get the playlist. An
        // expandable playlist goes through the manager, and any other is built right here,
        // synchronously.
        if (!Audio427073_PlaylistManager.isLoading(this)) {

            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio427073_track_types,
                    R.array.Audio427073_track_files);

            if (playlistExpandable) {
                // Only an expandable playlist shows the refresh action in the options menu.
                needRefreshAction = true;
                // Reload immediately when restoring track info; otherwise accept a playlist up to a day old.
                long expirationAge = ONE_DAY_MILLISECS;
                if (showingTrackInfo || restoringTrackInfo) {
                    expirationAge = 0;
                }
                requestPlaylistLoad(expirationAge);
            }
            else {
                // Builds the playlist directly from the four resource arrays, with the saved modes
                // and the class name as its id, and shows it at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio427073/playlist_856365_695461_427073";
                Playlist.PlaylistExpander expander = builder.addTracks(this,
                        R.array.Audio427073_track_files,
                        R.array.Audio427073_track_titles,
                        R.array.Audio427073_track_descriptions,
                        R.array.Audio427073_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getSavedShuffleMode();
                expander.repeatMode = getSavedRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        }
        else {
            // A load is already running, for example one started before a rotation. Its result is
            // delivered to PlaylistManagerReceiver once onStart registers it. needRefreshAction is
            // recomputed only on a fresh launch, because a restart restores it from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio427073_track_types,
                        R.array.Audio427073_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The spinner is shown again if an expansion is still in progress, so it stays visible
            // across a rotation.
            if (Audio427073_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        // The rotation at creation is stored in lastRotation.
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take its colors from the toolbar theme until
        // onToolbarSwatchReady supplies an accent.
        applyThemeColors(-1);
    }

    /**
     * Asks the manager to load the JSON playlist file, passing the allowed age as a long extra.
     * The caller in onCreate passes ONE_DAY_MILLISECS normally and 0 when track info is being
     * restored. The PLAYLIST_LOADED and PLAYLIST_NOT_LOADED branches of PlaylistManagerReceiver
     * handle the answers.
     */
    private void requestPlaylistLoad(long ageInMillisecs) {
        Intent loadIntent = new Intent("com.mivorio.dev695461.app856365.Audio427073.PlaylistManager.action.LOAD", null, this, Audio427073_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.FILENAME", "Audio427073_playlist.json");
        loadIntent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.MAX_AGE_MILLISECS", ageInMillisecs);
        startService(loadIntent);
    }

    /**
     * The shuffle and repeat modes live in this named preferences file. The list scroll index and
     * player state go to the activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev695461.app856365.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored shuffle mode, falling back to SEQUENTIAL when nothing has been saved. The
     * later fallbacks to the playlist, then the service, then SEQUENTIAL apply only when no
     * preferences object is returned. valueOf throws if the stored name is no longer a ShuffleMode
     * constant.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String savedModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(savedModeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same lookup as getSavedShuffleMode but for the repeat mode. It falls back to OFF when
     * nothing has been saved, for example "OFF" on first launch, and a name that is no longer a
     * RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String savedModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(savedModeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Records the first fully visible row, the player state and the current track index so the
     * list can be scrolled back later. commit writes synchronously, so the values are stored
     * before onPause returns.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            // When no row is fully visible, for example with an empty list, -1 is stored as 0 so
            // the later scrollToPosition targets the top.
            if (pos == -1) {
                pos = 0; //top - no visible items.
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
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
     * Shows the current playlist in the list and handles any pending start request. The adapter is
     * created once and afterwards only given the new playlist, and the list scrolls back to the
     * index stored by savePlaylistState. Pending auto-play and first-track requests run only if
     * the service is already connected. Otherwise onServiceConnected handles them.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }

        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio427073));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int savedIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedIndex);
            }
        }
        if (playlist != null && audioService != null) {
            // Example: a launch intent with AutoPlayTrack 3, a stopped service and a loaded
            // playlist play track 3. The request then becomes -1 even if the service was busy, so
            // it never runs twice.
            if (autoPlayTrack >= 0) {
                boolean playlistPlaying = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play runs only when the service is stopped, or is paused on a different
                // playlist. The request is cleared either way.
                if (audioService.isStopped()
                    || (audioService.isPaused() && !playlistPlaying)) {
                    playPlaylistTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // With no pending refresh this returns early and needRefresh keeps its value.
                // Playback of track 0 starts only when the service is stopped or paused on a
                // different playlist.
                if (!needRefresh) {
                    return;
                }
                boolean playlistPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                    || (audioService.isPaused() && !playlistPlaying)) {
                    playPlaylistTrack(0); //First track
                }
            }
            needRefresh = false;
        }
    }

    /**
     * The content ad is loaded again into the same layout when the base class reports a delayed ad
     * load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * The playlist travels through the manager's static setter, not the intent, so it must be set
     * before startService is called. Only the file name goes in the extras.
     */
    private void savePlaylistToFile() {
        Intent saveIntent = new Intent("com.mivorio.dev695461.app856365.Audio427073.PlaylistManager.action.SAVE", null, this, Audio427073_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.FILENAME", "Audio427073_playlist.json");
        Audio427073_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * From API level 23 on, changing system sounds needs the separate write-settings grant that
     * Settings.System.canWrite reports. Older versions need no such grant, so this returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (Settings.System.canWrite(this))
                return true;
            else
                return false;
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having phone service. Only a device that reports
     * PHONE_TYPE_NONE blocks the ringtone entry.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Example: title "Song", album "LP", artist "Band" and no extra give "Song (LP, Band)". A
     * streamable item then gets a space and its URL appended. With no title, only the URL is used.
     * The result is wrapped in R.string.listening_to, unless it is empty.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String extra = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasExtra = (extra != null && extra.length() > 0);
                // With only a year set, "Song" and "1999" give "Song (1999)". A title without
                // album, artist or year stays as it is, with no parentheses.
                if (hasAlbum || hasArtist || hasExtra) {
                    description = title + " (";
                    if (hasAlbum) {
                        description += album;
                        if (hasArtist) {
                            description += ", " + artist;
                        }
                        if (hasExtra) {
                            description += ", " + extra;
                        }
                    }
                    else if (hasArtist) {
                        description += artist;
                        if (hasExtra) {
                            description += ", " + extra;
                        }
                    }
                    else if (hasExtra) {
                        description += extra;
                    }
                    description += ")";
                } else {
                    description = title;
                }
                // isWebLink appends the URL after a space only on the titled path. An untitled
                // item already uses the URL alone.
                if (item.isWebLink()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.url;
                }
            }
            else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    description = item.url;
                }
            }
        }
        // An item with neither title nor URL yields "", and callers then fall back to a text built
        // from the app name.
        description = description.length() > 0 ? getString(R.string.listening_to, description) : "";
        return description;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity is being recreated for a configuration change. onPause resets it
        // to false.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private boolean isPlaylistPlaying() {
        // Only isSameAs decides whether the service is playing this screen's playlist. The
        // controls, receivers and seek handling use this check before they touch playback state.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean isCachedFilePresent(String filename) {
        // An empty or null file name counts as not cached. Otherwise the path comes from the cache
        // service and is checked on disk.
        return cacheService != null
                && filename != null
                && filename.length() > 0
                && new File(cacheService.getCachePath(filename)).exists();
    }

    /**
     * Hands the given playlist to the audio service, carrying over the service's current
     * track and player state when the service is playing a matching playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // The receivers call this right after assigning the new playlist to the field, so
                // the comparison against playlist below is usually a comparison with newPlaylist
                // itself.
                Playlist.checkState();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if it still points at the service's current
                    // item. Otherwise the item is searched for in the new list, first by identity
                    // and then by URL. Example: the service plays the item at index 2, and the new
                    // list has a track inserted before it, so indexOf finds it at 3.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOf(currentItem.url);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    // An index that was not found (-1) or is out of range leaves the new
                    // playlist's own current index untouched.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The player state is copied whenever the service holds any playlist, so the list
                // can mark a playing or paused track even after a reload.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    @Override
    public final void onItemClick(int adapterPos) {
        // Negative positions, such as the -1 RecyclerView reports for a row that is being removed,
        // are ignored.
        if (adapterPos < 0) {
            return;
        }
        playPlaylistTrack(adapterPos);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. The row position is stored as each item's id and the
     * action as its group id. onContextItemSelected reads both back. Every entry except track info
     * is gated by its feature flag, and the ringtone entry also needs phone service.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int adapterPosition) {
        if (playlist != null && playlist.isValidIndex(adapterPosition)) {
            AudioItem item = playlist.getItem(adapterPosition);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, adapterPosition, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(MENU_GROUP_RINGTONES, adapterPosition, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_GROUP_NOTIFICATIONS, adapterPosition, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_GROUP_ALARMS, adapterPosition, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, adapterPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item ID is the row position set in onCreateItemContextMenu, and View.NO_ID (-1)
        // means no row. The group ID selects the action.
        int adapterPosition = item.getItemId();
        if (adapterPosition != View.NO_ID) {
            int group = item.getGroupId();
            // Track info is handled in the else branch below, and every other group is dispatched
            // here. A case that breaks out without acting still reaches the return true after the
            // switch, so the selection counts as consumed.
            if (group != MENU_GROUP_TRACK_INFO) {
                switch (group) {
                    case MENU_GROUP_RINGTONES:
                        if (ringtoneEnabled) {
                            // Each sound action either runs at once or first asks for the
                            // write-settings grant. The position and request code are stored in
                            // fields, so the action can resume in onActivityResult.
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(REQUEST_SET_RINGTONE, adapterPosition);
                            }
                            else {
                                requestWriteSettingsPermission(REQUEST_SET_RINGTONE, adapterPosition);
                            }
                            return true;
                        }
                        break;
                    case MENU_GROUP_NOTIFICATIONS:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(REQUEST_SET_NOTIFICATION, adapterPosition);
                            }
                            else {
                                requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, adapterPosition);
                            }
                            return true;
                        }
                        break;
                    case MENU_GROUP_ALARMS:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(REQUEST_SET_ALARM, adapterPosition);
                            }
                            else {
                                requestWriteSettingsPermission(REQUEST_SET_ALARM, adapterPosition);
                            }
                            return true;
                        }
                        break;
                    case MENU_GROUP_SHARE:
                        if (shareEnabled) {
                            // The share text comes from describeTrack, with the app name as the
                            // fallback. A missing playlist or item shows a toast instead, and that
                            // case ends in the return true after the switch.
                            int errorMessageId = 0;
                            Intent intent = null;

                            if (playlist != null) {
                                AudioItem track = playlist.getItem(adapterPosition);
                                if (track != null) {
                                    String description = describeTrack(track);
                                    if (description.length() == 0) {
                                        description = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                                    }

                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, description);
                                }
                                else {
                                    errorMessageId = R.string.error_could_not_get_selected_item;
                                }
                            }
                            else {
                                errorMessageId = R.string.error_no_playlist;
                            }
                            if (errorMessageId != 0) {
                                Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    // Live streams are excluded. A downloadable track is fetched into the cache
                    // with a play intent attached, so the cache service can start playback once
                    // the file is ready.
                    case MENU_GROUP_CACHE:
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(adapterPosition);
                            // Live streams can't be cached
                            if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                                // A fresh request code from IdGenerator keeps this PendingIntent
                                // from matching and replacing an earlier one that has the same
                                // action and component.
                                int requestCode = IdGenerator.next();
                                Playlist currentPlaylist = playlist;
                                String title = track.title;
                                Intent playIntent = new Intent("com.mivorio.dev695461.app856365.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev695461.app856365.extra.TRACK_INDEX", adapterPosition);
                                playIntent.putExtra("com.mivorio.dev695461.app856365.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.mivorio.dev695461.app856365.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                playIntent.putExtra("com.mivorio.dev695461.app856365.extra.PLAYLIST_MANAGER_PREFIX", Audio427073_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev695461.app856365.extra.TITLE", title);
                                }
                                // The play intent carries a pending load intent, so the audio
                                // service can reload this playlist from its file if it has lost
                                // it.
                                Intent loadIntent = Audio427073_PlaylistManager.newLoadIntent(this, "Audio427073_playlist.json");
                                PendingIntent loadPendingIntent = PendingIntent.getService(this,
                                        IdGenerator.next(), loadIntent, 0);
                                playIntent.putExtra("com.mivorio.dev695461.app856365.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                                PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (playPendingIntent != null) {
                                    // With a bound cache service the download is requested
                                    // directly. Otherwise the cache service is started with a
                                    // DOWNLOAD intent carrying the same URL and play intent.
                                    if (cacheService != null) {
                                        cacheService.download(track.url, false, true, playPendingIntent);
                                    }
                                    else {
                                        Intent startCacheIntent = new Intent("com.mivorio.dev695461.app856365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        startCacheIntent.putExtra("com.mivorio.dev695461.app856365.extra.FROM_URI", track.url);
                                        startCacheIntent.putExtra("com.mivorio.dev695461.app856365.extra.AUTOPLAY", true);
                                        startCacheIntent.putExtra("com.mivorio.dev695461.app856365.extra.AUTOPLAY_INTENT", playPendingIntent);
                                        startService(startCacheIntent);
                                    }
                                }
                                else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                        }
                        break;
                    // Queues a plain download without auto-play. The cache service is used
                    // directly when bound, and started with a DOWNLOAD intent otherwise.
                    case MENU_GROUP_DOWNLOAD:
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(adapterPosition);
                            if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.enqueueDownload(track.url);
                                    return true;
                                }
                                Intent intent = new Intent("com.mivorio.dev695461.app856365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev695461.app856365.extra.FROM_URI", track.url);
                                intent.putExtra("com.mivorio.dev695461.app856365.extra.AUTOPLAY", false);
                                startService(intent);
                                return true;
                            }
                        }
                        break;
                    case MENU_GROUP_CANCEL_DOWNLOAD:
                        if (playlist != null && cacheService != null) {
                            AudioItem track = playlist.getItem(adapterPosition);
                            if (track != null) {
                                cacheService.cancelDownload(track.url);
                                return true;
                            }
                        }
                        break;
                    case MENU_GROUP_UNCACHE:
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(adapterPosition);
                            if (track != null) {
                                if (cacheService != null) {
                                    cacheService.deleteCached(track.url);
                                    return true;
                                }
                                Intent intent = new Intent("com.mivorio.dev695461.app856365.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev695461.app856365.extra.FROM_URI", track.url);
                                startService(intent);
                                return true;
                            }
                        }
                        break;
                    case MENU_GROUP_PLAY:
                    case MENU_GROUP_PLAY1:
                        playPlaylistTrack(adapterPosition);
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    // Pause and stop act only when this row is the current track of the playlist
                    // that the service is playing. Auto-play is turned off first so that the
                    // service does not move on to another track by itself.
                    case MENU_GROUP_PAUSE:
                        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(adapterPosition)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                            return true;
                        }
                        break;
                    case MENU_GROUP_STOP:
                        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(adapterPosition)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                            return true;
                        }
                        break;
                    // Resets the stored progress of the row to zero, and also seeks the service to
                    // 0 when the row is the playing track. The list is redrawn only when a reset
                    // happened.
                    case MENU_GROUP_RESET:
                        if (audioService != null && playlist != null) {
                            boolean reset = false;
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(adapterPosition)) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setProgress2(playlist.getUrl(adapterPosition), 0);
                                }
                                reset = true;
                            }
                            else if (cacheService != null) {
                                cacheService.setProgress2(playlist.getUrl(adapterPosition), 0);
                                reset = true;
                            }
                            if (reset) {
                                RecyclerView.Adapter adapter = playlistView.getAdapter();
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
                return true;
            }
            else {
                // Both branches store the row in pendingItem and open the progress dialog.
                // onPrepareDialog then picks the lookup, Shoutcast for live streams and file
                // metadata otherwise.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(adapterPosition);
                    if (track != null) {
                        if (track.type.isLiveStream()) {
                            pendingItem = track;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                        else {
                            pendingItem = track;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                }
            }
            return true;

        }
        return super.onContextItemSelected(item);
    }

    /**
     * Inflates the options menu, removes the share and refresh items when they are disabled, and
     * starts a spinner that was requested before the refresh item existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Configure the share menu
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Configure the refresh menu.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // refreshAnimating is true when startRefreshAnimation ran before this menu was built,
            // or when it was restored from the saved state.
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands the already inflated menu on to the base class through its three-argument variant.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the saved modes before the menu opens. Any shuffle
     * mode other than SEQUENTIAL shows as "on", and any repeat mode other than ONE_TRACK or
     * ALL_TRACKS shows as "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem selectedItem = shuffleMenu.findItem(itemId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem selectedItem = repeatMenu.findItem(itemId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save it to the JSON
     * file afterwards. A base playlist with the path, saved modes and class id is handed over
     * through the static setter before the service starts. The PLAYLIST_EXPANDED and ERROR
     * broadcasts lead to stopRefreshAnimation.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev695461.app856365.Audio427073.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio427073_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio427073/playlist_856365_695461_427073";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.id = getClass().getName();

        Playlist currentPlaylist = expander.build();
        Audio427073_PlaylistManager.setCurrentPlaylist(currentPlaylist);

        expandIntent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.FILES_RES_ID", R.array.Audio427073_track_files);
        expandIntent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio427073_track_titles);
        expandIntent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio427073_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio427073_track_types);

        expandIntent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.FILENAME", "Audio427073_playlist.json");
        expandIntent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        // The spinner starts now, or is deferred until the menu exists. Both PLAYLIST_EXPANDED and
        // ERROR_EXPANDING stop it again.
        startRefreshAnimation();
    }

    /**
     * If the refresh item does not exist yet, only the flag is set, and onCreateOptionsMenu starts
     * the spinner once the item is created. The flag is false while the spinner is actually
     * running.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshAnimating = false; //Active now
        }
        else {
            refreshAnimating = true; //Start progress when action ready
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (android.view.View) null);
        }
        refreshAnimating = false;
    }

    private void setTrackTitleText(String title) {
        // statusText mirrors the shown title. It is saved across restarts and compared against the
        // "no track" string to decide whether the title may be replaced.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The view is looked up on first use, and the lookup is repeated after onStop has cleared the
     * field.
     */
    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * SHUFFLE only recolors the button with activeColor and keeps its current drawable. SEQUENTIAL
     * and any other mode restore the plain shuffle drawable in inactiveColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            int iconColor = 0;
            switch (shuffleMode) {
                case SHUFFLE:
                    iconColor = activeColor;
                    break;
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iconColor = inactiveColor;
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable. OFF and ALL_TRACKS use the plain repeat
     * drawable, in the inactive and active color respectively.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            int iconColor = 0;
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconColor = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iconColor = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    iconColor = activeColor;
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            // This last filter decides the tint, so it replaces any filter that a case above set.
            repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The icons follow the saved preferences, not the playlist object, so they match what the
     * menus and buttons toggle.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getSavedShuffleMode());
        updateRepeatIcon(getSavedRepeatMode());
    }

    /**
     * Plays the track at the given playlist position.
     *
     * @param trackPosition the position of the track to start playing
     */
    private void playPlaylistTrack(int trackPosition) {
        if (playlist != null) {
            // The index is set on the playlist before it is handed to the service, so the service
            // receives it already pointing at the chosen track.
            playlist.setCurrentIndex(trackPosition);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        // The adapter lookup also checks the position: without an adapter item, or without a
        // connected service, nothing is sent.
        AudioItem audioItem = (adapter != null) ? adapter.getItem(trackPosition) : null;
        if (audioItem != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent playbackIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playbackIntent.putExtra("com.mivorio.dev695461.app856365.extra.TRACK_INDEX", trackPosition);
            startService(playbackIntent);

            // Clearing the cached title view makes updatePlaybackUi fetch the now-playing text
            // again, because it refreshes the title whenever trackTitleView is null.
            trackTitleView = null;

            // If the service is not bound yet, the play intent is also used to bind it, and
            // onServiceConnected updates the UI afterwards. When it is already bound, the UI is
            // updated right away.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playbackIntent, musicConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void updatePlaybackUi() {
        // The seek bar is looked up again on every call, because onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The controls are live only while the service is playing this screen's playlist.
            // Otherwise everything is reset to zero and the title shows "no track".
            if (audioService != null
                    && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The maximum is the track duration, which puts progress updates from
                    // broadcasts and from progressUpdater on the same scale.
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when it is missing or shows "no track", so an
                    // error message or a newer title set by a broadcast stays visible.
                    if (trackTitleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int curPosition = audioService.getPosition();
                    // A position of -1 is shown as zero progress and "0:00".
                    if (curPosition != -1) {
                        seekBar.setProgress(curPosition);
                        setCurrentTimeText(TimeFormat.format(curPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // While playing, progressUpdater is posted to refresh the bar after one
                    // second, and it keeps reposting itself for as long as playback continues.
                    if (audioService.isPlaying()) {
                        //Start the seek updates
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek the service. Progress set by broadcasts or
                        // the updater arrives with fromUser false, so it cannot cause a seek loop.
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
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
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The label is forced visible so that stopping the blink cannot leave it hidden. Nothing
     * happens while either the timer or the view is missing.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Dispatches the control buttons. Play, pause and stop go to the service. Previous and next go
     * to the service only when it plays this playlist, and otherwise just move the selection in
     * the local list. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF
     * again.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service is given this playlist first, so the play action starts it at
                    // its current index, or at 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.mivorio.dev695461.app856365.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev695461.app856365.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev) {
                if (isPlaylistPlaying()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null) {
                    // Without this playlist playing, previous and next only move the local
                    // selection and redraw the list, so the next play starts from the new
                    // position.
                    playlist.previous();

                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffle = getSavedShuffleMode();
                if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            }
            else if (id == R.id.indicator_repeat) {
                // Each tap advances one step, and the matching toast names the new mode.
                Playlist.RepeatMode repeat = getSavedRepeatMode();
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
                    default:
                        break;
                }

            }
        }
    }

    /**
     * Continues a ringtone, notification or alarm request once storage write permission is
     * granted. The request code and row are stored first, so that the rationale dialog or
     * onRequestPermissionsResult can finish the request later. When the permission is already
     * held, the sound is set at once and the stored values are cleared.
     */
    private void setRingtoneWithPermission(int requestCode, int audioActivityPosition) {
        permissionRequestCode = requestCode;
        permissionPosition = audioActivityPosition;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // If Android says a rationale should be shown, the explanation dialog appears first,
            // and only its OK button sends the permission request. Cancel, or dismissing the
            // dialog, clears the stored request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio427073.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        permissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionPosition = -1;
                                break;
                            default:
                                permissionRequestCode = -1;
                                permissionPosition = -1;
                        }
                    }
                },
                        new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionPosition = -1;
                    }
                });
            }
            else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        requestCode);
            }
        }
        else {
            // Each request code maps to a sound type. An unknown code does nothing but is still
            // cleared below.
            switch (requestCode) {
                case REQUEST_SET_RINGTONE:
                    setAsSound(audioActivityPosition, SOUND_TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION:
                    setAsSound(audioActivityPosition, SOUND_TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM:
                    setAsSound(audioActivityPosition, SOUND_TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            permissionPosition = -1;
        }
    }

    /**
     * Stores the pending request, then explains why write-settings access is needed. OK opens the
     * system screen for this package, and onActivityResult continues from there under
     * REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int requestCode, int audioActivityPosition) {
        permissionRequestCode = requestCode;
        permissionPosition = audioActivityPosition;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev695461.app856365"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        permissionPosition = -1;
                        break;

                    default:
                        permissionRequestCode = -1;
                        permissionPosition = -1;
                }
            }
        },
                new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionPosition = -1;
            }
        });
    }

    /**
     * Creates the two managed dialogs. The track-info view is inflated here and kept in
     * trackInfoView, because onPrepareDialog and onSaveInstanceState read from it. Closing the
     * dialog with OK or cancel clears showingTrackInfo, so it is not reopened after a restart.
     */
    @Override
    protected Dialog onCreateDialog(int id){
        switch(id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = (LayoutInflater.from(this)).inflate(R.layout.audio_track_info, null);
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                return dialog;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup and forgets the
                // pending item. The dialog is removed only when a task was actually running.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Fills both dialogs each time they are shown. The info dialog gets one heading, divider and
     * text per field, shown when the field has text and hidden otherwise. The progress dialog
     * starts the metadata lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty title is replaced by the "track has no title" string, so that
                        // row is never blank.
                        String onScreenTitle = (trackInfoTitle != null && trackInfoTitle.length() > 0)
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title);
                        titleView.setText(onScreenTitle);
                    }

                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
                        if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
                        if (artistLineView != null) artistLineView.setVisibility(View.GONE);
                        if (artistTextView != null) artistTextView.setVisibility(View.GONE);
                    }

                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) albumHeadingView.setVisibility(View.VISIBLE);
                        if (albumLineView != null) albumLineView.setVisibility(View.VISIBLE);
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) albumHeadingView.setVisibility(View.GONE);
                        if (albumLineView != null) albumLineView.setVisibility(View.GONE);
                        if (albumTextView != null) albumTextView.setVisibility(View.GONE);
                    }

                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) yearHeadingView.setVisibility(View.VISIBLE);
                        if (yearLineView != null) yearLineView.setVisibility(View.VISIBLE);
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) yearHeadingView.setVisibility(View.GONE);
                        if (yearLineView != null) yearLineView.setVisibility(View.GONE);
                        if (yearTextView != null) yearTextView.setVisibility(View.GONE);
                    }

                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null)
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        if (shoutcastLineView != null)
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null)
                            shoutcastHeadingView.setVisibility(View.GONE);
                        if (shoutcastLineView != null)
                            shoutcastLineView.setVisibility(View.GONE);
                        if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
                    }

                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null)
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        if (descriptionLineView != null)
                            descriptionLineView.setVisibility(View.VISIBLE);
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // Restore the saved scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so that it runs after the current layout
                                // pass, when the new text has been measured and the saved offset
                                // can be reached.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null)
                            descriptionHeadingView.setVisibility(View.GONE);
                        if (descriptionLineView != null)
                            descriptionLineView.setVisibility(View.GONE);
                        if (descriptionTextView != null)
                            descriptionTextView.setVisibility(View.GONE);
                    }
                }
                break;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                // A restored pendingItem starts its lookup again here, which is how a lookup
                // interrupted by a restart resumes.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream())
                    {
                        // A live-stream URL whose previous lookup returned nothing is not fetched
                        // again, and the dialog opens without station data.
                        if (!isNewTrackHtml(item.url)) {
                            // Same page as the last failed lookup; show the track info without metadata.
                            onTrackInfoLoaded(item, ShoutcastInfo.empty());
                        } else {
                            pendingItem = item;
                            RemoteInfoTask.LoadCallback listener = new RemoteInfoTask.LoadCallback() {
                                @Override
                                public void onShoutcastInfo(ShoutcastInfo remoteInfo) {
                                    onTrackInfoLoaded(item, remoteInfo);
                                }
                            };
                            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                            metadataTask = remoteTask;
                            remoteTask.execute(item.url);
                        }
                    }
                    else {
                        pendingItem = item;

                        TrackInfoCallback listener = new Audio427073TrackInfoCallback(this, item);

                        // Assets are read from the playlist folder when one is set: a folder
                        // "sounds" and a URL "a.mp3" open "sounds/a.mp3".
                        if (item.isAsset()) {
                            //Read from assets folder
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            metadataTask = assetTask;
                            try {
                                String filename = item.url;
                                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                    filename = playlist.folder + "/" + filename;
                                }
                                AssetFileDescriptor aFD = getAssets().openFd(filename);
                                assetTask.execute(aFD);
                            }
                            catch (IOException ioe) {
                                ioe.printStackTrace();

                                metadataTask = null;
                                pendingItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                                return;
                            }
                        } else {
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            metadataTask = streamTask;
                            streamTask.execute(item.url);
                        }
                    }
                }
                else {
                    // With no pending item there is nothing to fetch, so the dialog is removed
                    // through the same posted step.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    private boolean isNewTrackHtml(String html) {
        // A null URL never counts as new, so it never triggers a remote lookup.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Receives the result of a metadata lookup, possibly from a task callback, and posts all view
     * and dialog work to uiHandler. The task and pending item are cleared before that post runs,
     * so a cancel in between finds nothing left to cancel.
     */
    void onTrackInfoLoaded(final AudioItem item, final ShoutcastInfo info) {
        metadataTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcastText;
                    // ShoutcastInfo.empty() is compared by identity, so only that exact object or
                    // null means "no station data".
                    if (info == null || info == ShoutcastInfo.empty()) {
                        shoutcastText = "";
                        trackInfoTitle = item.title;
                    } else {
                        String lineSeparator = System.getProperty("line.separator");

                        // A station song title is added below the item title after a blank line.
                        // Example: "Radio" and "Tune" become "Radio", an empty line, then "Tune".
                        trackInfoTitle = (info.getSongTitle().length() > 0) ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;

                        String innerText = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + lineSeparator + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + lineSeparator + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + lineSeparator + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));

                        shoutcastText = innerText;
                    }

                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are cleared, so the dialog hides those rows for this
                    // result.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // A live stream that returned no data has its URL remembered in lastBadHtml,
                    // so the next lookup of the same URL skips the network. The field is also
                    // saved across restarts.
                    if (isNewTrackHtml(item.url) && item.type.isLiveStream()
                            && (info == null || info == ShoutcastInfo.empty())) {
                        lastBadHtml = item.url;
                    }
                }
            });
        }
    }

    /**
     * Exactly one of the two buttons is visible. Pause appears only while playing and while the
     * service plays this screen's playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // The pause button is only shown while this playlist is the one playing
        boolean showPause = playing && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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
     * Completes a sound request after the storage permission dialog, using the row saved in
     * permissionPosition. Empty result arrays mean the request was cancelled. The stored request
     * is cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionPosition, SOUND_TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_SET_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionPosition, SOUND_TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_SET_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionPosition, SOUND_TYPE_ALARM);
                }
                break;
            }
            default:{
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        permissionRequestCode = -1;
        permissionPosition = -1;
    }

    /**
     * The same listener serves OK and Cancel, and the which argument tells the buttons apart.
     * Dismissing the dialog goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * A single Toast is reused, so quick mode toggles replace its text instead of queueing several
     * messages. Empty or null messages are ignored.
     */
    private void showToast(String message) {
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
     * Applies the repeat mode to the service, the local playlist, the icon and the preferences, in
     * that order. The stored name is read back by getSavedRepeatMode, so it must stay a RepeatMode
     * constant name.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String associatedMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (associatedMessage != null && associatedMessage.length() > 0) {
            showToast(associatedMessage);
        }
    }

    /**
     * Turning shuffle on shuffles the local playlist. The service's playlist gets the same mode
     * but is reshuffled only when there is no local playlist or hasSameOrder reports a different
     * order from ours.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String associatedMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (associatedMessage != null && associatedMessage.length() > 0) {
           showToast(associatedMessage);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The shuffle items leave handled false, so they are also passed on to the base class
        // after being applied. The repeat items count as handled only when a playlist exists.
        boolean handled = false;
        int id = item.getItemId();

        if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
        else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        }
        else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }
        else if (id == R.id.share) {
            String description = "";
            // With a track in the service, the now-playing text is shared, unless it is the "no
            // track" string, and a web link's URL is appended. Without one, the current playlist
            // item is described instead, and the app name is the last fallback.
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    description = getString(R.string.listening_to, title);
                }
                AudioItem item2 = audioService.getCurrentItem();
                if (item2 != null && item2.isWebLink()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item2.url;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                description = describeTrack(playlist.getCurrentItem());
            }
            if (description.length() == 0) {
                description = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, description);
            startActivity(intent);

            handled = true;
        }
        else if (id == R.id.refresh) {
            // Saves the scroll position before the playlist is rebuilt, so refreshPlaylistView can
            // scroll back when the expanded list arrives.
            savePlaylistState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
        }

        // Anything this screen did not handle goes to the base class, and false is returned only
        // if the base class did not handle it either.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }

    /**
     * Hands a track to SetRingtoneService to become a ringtone, notification or alarm sound. It
     * requires mounted external storage and a valid row. Live streams are refused, and ringtones
     * are refused on devices without phone service. Each refusal shows a toast naming the sound
     * type.
     */
    private void setAsSound(int position, int type) {
        String extState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extState)) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == SOUND_TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent toRingtoneService = new Intent(this, SetRingtoneService.class);
                        toRingtoneService.putExtra("com.mivorio.dev695461.app856365.SetRingtoneService.AUDIO_ITEM", item);
                        toRingtoneService.putExtra("com.mivorio.dev695461.app856365.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        toRingtoneService.putExtra("com.mivorio.dev695461.app856365.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(toRingtoneService);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three sound type constants are accepted, and any other value throws
     * IllegalArgumentException. The toasts in setAsSound therefore pass only those values.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case SOUND_TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case SOUND_TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case SOUND_TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * Binds the audio service and registers the three local receivers that onStop removes again.
     * updatePlaybackUi then shows the controls in their disconnected state until
     * onServiceConnected refreshes them.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding prevents a second bind while the first one is still connecting. Both
        // flags are cleared in onStop.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent bindIntent = new Intent("com.mivorio.dev695461.app856365.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.mivorio.dev695461.app856365.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, musicConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only when its field is null, which onStop restores, so a
        // receiver is never registered twice.
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev695461.app856365.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev695461.app856365.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev695461.app856365.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev695461.app856365.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev695461.app856365.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcaster.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev695461.app856365.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev695461.app856365.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcaster.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev695461.app856365.Audio427073.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev695461.app856365.Audio427073.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev695461.app856365.Audio427073.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev695461.app856365.Audio427073.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev695461.app856365.Audio427073.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcaster.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * After the screen returns from the background, an expandable playlist is refreshed from the
     * manager's last status. EXPANDED expands again, and SAVED reloads a file up to one day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio427073_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(ONE_DAY_MILLISECS);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // A running metadata lookup is cancelled, so its result cannot post dialogs to a destroyed
        // activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;

        blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * Works out the active and inactive colors and tints the controls with them. -1 takes the
     * primary color of the toolbar theme. Without a toolbar theme attribute, activeColor keeps its
     * previous value. The inactive color is the theme's secondary text color derived from the
     * active one.
     */
    private void applyThemeColors(int accentColor) {
        // -1 means: take the primary color of the toolbar theme
        if (accentColor == -1) {
            int toolbarThemeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0) {
                int primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeRes));
                this.activeColor = primaryColor;
            }
        }
        else {
            activeColor = accentColor;
        }
        inactiveColor = activeColor;

        int toolbarThemeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            int toolbartint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeRes), activeColor);
            inactiveColor = toolbartint;
        }

        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }

        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcaster;

    private CacheUpdateTask cacheTask;

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, which fits in an int.
     */
    static private final int ONE_DAY_MILLISECS = 24 * 60 * 60 * 1000;

    static final String ACTION_AUTO_PLAY_TRACK = "AutoPlayTrack";
    static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * Used both as permission request codes and in the switches of onRequestPermissionsResult and
     * setRingtoneWithPermission.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;
    /**
     * Kept apart from the values 1 to 3, so onActivityResult can tell the write-settings screen
     * from other results.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Passed to SetRingtoneService as RINGTONE_TYPE and mapped to display names by
     * getSoundTypeName.
     */
    private static final int SOUND_TYPE_RINGTONE = 1;
    private static final int SOUND_TYPE_NOTIFICATION = 2;
    private static final int SOUND_TYPE_ALARM = 4;

    private Toast toast = null;

    private View trackInfoView;
    /**
     * Written by onTrackInfoLoaded, shown by onPrepareDialog and saved across restarts in
     * onSaveInstanceState.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The track whose info is being fetched, or null when no lookup is pending.
     */
    AudioItem pendingItem;

    /**
     * A position to play once the service is connected, or -1 for none.
     */
    private int autoPlayTrack = -1;
    private boolean needRefresh;

    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * The running metadata lookup, kept so that a cancel or onDestroy can stop it.
     */
    TrackInfoTask metadataTask;

    /**
     * serviceBound is true once onServiceConnected has run. serviceBinding is true from the bind
     * request until onStop unbinds.
     */
    private boolean serviceBound;
    private boolean serviceBinding;

    /**
     * The URL of the last live stream whose lookup returned no data, used by isNewTrackHtml to
     * skip repeated lookups.
     */
    volatile String lastBadHtml;

    private boolean configChanging;

    /**
     * True while the track-info dialog should be shown, including after a restart.
     */
    boolean showingTrackInfo;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * Null until onCreateOptionsMenu keeps the refresh item, and set back to null when that item
     * is removed.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshAnimating;
    private boolean needRefreshAction;
    private boolean playlistExpandable;

    /**
     * The playlist shown in the list. It may be replaced by the service's own object in
     * onServiceConnected, so both then share the same state.
     */
    private Playlist playlist;
    private CacheController serviceLink;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    private String statusText;

    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so the runnables posted to it from metadata
     * callbacks run where the views may be touched.
     */
    private final Handler uiHandler = new Handler();

    private int lastRotation = -1;

    /**
     * The request and row waiting for a permission answer, or -1 when nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int permissionPosition = -1;

    /**
     * Group ids stored on context-menu items. onContextItemSelected switches on them, and the item
     * id carries the row.
     */
    static final int MENU_GROUP_TRACK_INFO = 6;
    static final int MENU_GROUP_RINGTONES = 1;
    static final int MENU_GROUP_NOTIFICATIONS = 2;
    static final int MENU_GROUP_ALARMS = 3;
    static final int MENU_GROUP_SHARE = 4;
    static final int MENU_GROUP_CACHE = 11;
    static final int MENU_GROUP_DOWNLOAD = 12;
    static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    static final int MENU_GROUP_PLAY = 14;
    static final int MENU_GROUP_PLAY1 = 15;
    static final int MENU_GROUP_PAUSE = 16;
    static final int MENU_GROUP_STOP = 17;
    static final int MENU_GROUP_RESET = 18;
    static final int MENU_GROUP_UNCACHE = 19;

    private PlayerType playerType = PlayerType.STREAM;

    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Feature switches for the context-menu entries and the share action. As declared, only
     * sharing is enabled.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Receive notifications from the audio service
     */
    private ServiceConnection musicConnection = new ServiceConnection(){
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is expected to be a ServiceBinder, and the service object is taken from
            // its serviceRef.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            // Marks the connection as made, so playPlaylistTrack updates the UI directly instead
            // of binding again.
            serviceBound = true;

            updatePlaybackUi();

            // A playlist found paused on connect starts the blinking time label at once.
            if (audioService != null && isPlaylistPlaying()) {
                AudioService.PlayerState state = audioService.getPlayerState();
                if (state == AudioService.PlayerState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service receives this screen's playlist. A service holding the same
                // playlist is kept, and this screen adopts the service's object so that both act
                // on a single instance.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else {
                    // Adopt the service's playlist when it matches ours
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist; // Replace ours with theirs
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A pending auto-play, or else a pending first-track start, runs now that the
                // service exists. Either one is then cleared so it cannot run twice.
                if (autoPlayTrack >= 0) {
                    playPlaylistTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needRefresh = false;
                }
                else if (needRefresh) {
                    playPlaylistTrack(0); //First track
                    needRefresh = false;
                }
            }

            // The icons are refreshed from the saved modes after the handoff, so they match what
            // the service was told.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connection the cache service is given its working file and then told to load this
     * screen's cache data file, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.load("Audio427073_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            serviceLink = null;
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible. stopBlinking makes it
     * visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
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

    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Refreshes the bar and the time label from the service position, shows "0:00" when
            // the position is -1, and reposts itself every 1000 ms only while the service is still
            // playing.
            if (audioService != null && seekBar != null) {
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    String displayTime = TimeFormat.format(currentPosition);
                    setCurrentTimeText(displayTime);
                }
                else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }
                // Repeat if we're still playing
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

}
