/*
 * Runs an audio playlist screen: a RecyclerView of tracks above a control bar with play, pause,
 * previous, next, shuffle and repeat buttons, a seek bar and time labels. Playback goes through a
 * bound AudioService. Loading, saving and expanding the playlist go to the
 * Audio427057_PlaylistManager service as intents, and the results come back as local broadcasts to
 * PlaylistManagerReceiver, while the playlist object itself passes through the manager's static
 * setCurrentPlaylist and getCurrentPlaylist. onStart binds the player and registers three
 * receivers, and onStop saves, unbinds and unregisters them, so the two must stay paired. The
 * long-press menu offers track info fetched asynchronously behind a progress dialog, sharing,
 * cache downloads and setting a track as ringtone after a permission flow. Shuffle and repeat
 * choices persist in SharedPreferences and are pushed to the local playlist and the service's
 * playlist.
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
import android.text.format.DateUtils;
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

import com.mivorio.dev695461.app856365.AudioService.PlayerState;
import com.mivorio.dev695461.app856365.CacheItem.CacheState;
import com.mivorio.dev695461.app856365.Playlist.RepeatMode;
import com.mivorio.dev695461.app856365.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity listens to its own control buttons through onClick, and to the playlist rows
 * through onItemClick and onCreateItemContextMenu, because the adapter is built with this activity
 * passed as its listeners.
 */
public class Audio427057 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Only used to form the analytics event name below, so changing it changes that name too.
     */
    static private final String ACTIVITY_TITLE = "Audio";
    /**
     * Lower-cases the title and appends a suffix, so "Audio" gives "audio_event".
     */
    static private String getAnalyticsEventName()
	{
        return ACTIVITY_TITLE.toLowerCase() + "_event";
    }

    /**
     * Returned by getActivityTypeForAnalytics as the activity type.
     */
    static private final String ACTIVITY_TYPE = "Audio";
    /**
     * Set as the path of every playlist this screen builds, both the one built from resources in
     * onCreate and the template sent for expansion in expandPlaylist.
     */
    static private final String PLAYLIST_FOLDER = "Audio427057/playlist_856365_695461_427057";
    /**
     * One file name shared by the load, save and expand requests and by the load intent attached
     * to download-and-play, so all of them read and write the same stored playlist.
     */
    static private final String PLAYLIST_STATE_FILENAME = "Audio427057_playlist.json";
    /**
     * Passed to the cache service's load call as soon as cacheConnection connects.
     */
    static private final String CACHE_METADATA_FILENAME = "Audio427057_cache.dat";
    /**
     * Passed to the cache service's setCurrentFile on connect, before the metadata load.
     */
    static final private String CACHED_FILENAME = "audio_cache.dat";
    static private boolean initialized = true;
    /**
     * Shared by all instances; isParentReachable asks it about this activity with the "material"
     * key.
     */
    static private MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    // Context menu groups
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * Group ids 1 to 3 are also used as runtime permission request codes:
     * requestRingtonePermission passes the group as the request code, and
     * onRequestPermissionsResult maps codes 1, 2 and 3 back to ringtone, notification and alarm.
     * Renumbering them breaks that mapping.
     */
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    /**
     * In every group the menu item id carries the playlist position, which onContextItemSelected
     * reads back with getItemId.
     */
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_RESUME = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET_POSITION = 18;
    private static final int MENU_GROUP_DELETE_DOWNLOAD = 19;

    /**
     * Set to true when the non-configuration instance is retained and back to false in onPause.
     */
    private boolean retainingInstance = false;
    /**
     * Obtained in onCreate and used by onStart and onStop to register and unregister all three
     * receivers, so it must exist before onStart runs.
     */
    private LocalBroadcastManager broadcastManager = null;

    /**
     * 0xffffffff marks the value as not yet set; onCreate then fills it from AppInfo.getAppNameId,
     * and the share paths pass it to AppInfo.getAppName for the fallback text.
     */
    int accentColor = 0xffffffff;
    /**
     * Set by onToolbarSwatchReady and used as the background of the inflated music controls.
     */
    private int toolbarColor;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; nearly every control
     * path checks it for null first and does nothing without it.
     */
    private AudioService audioService = null;
    /**
     * Inflated anew each time onCreateDialog builds the track-info dialog, filled by
     * onPrepareDialog, and read by onSaveInstanceState to capture the scroll offset.
     */
    private View infoDialogView;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set by cacheConnection. When it is null the download, delete and download-and-play actions
     * fall back to starting AudioCacheService with an intent instead.
     */
    private AudioCacheService cacheService = null;
    private boolean cacheBound = false;
    /**
     * True from showTrackInfo until the track-info dialog is confirmed or cancelled;
     * onPrepareDialog fills the dialog only while it is true, and it is saved so a recreated
     * activity can tell the dialog was up.
     */
    boolean showingTrackInfo = false;
    /**
     * The item whose info is being fetched. It is parcelled into the saved state while set, and it
     * is cleared when the fetch ends, fails or is cancelled.
     */
    AudioItem selectedItem = null;
    /**
     * The running info task, if any. Cancelling the progress dialog and onDestroy cancel it, and
     * each callback clears it when the task finishes.
     */
    TrackInfoTask infoTask;
    /**
     * The live stream whose status page failed last, saved and restored under the "LastBad7Html" key.
     */
    volatile String lastInfoUrl;

    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is true
     * whenever the playlist can be expanded from resources.
     */
    private boolean needRefreshAction = false;
    /**
     * Remembers a spinner request made before the refresh menu item existed; onCreateOptionsMenu
     * starts the spinner when it finds this set.
     */
    private boolean refreshSpinning = false;
    /**
     * True when Playlist.isExpandable reports that the resource track lists can be expanded, which
     * switches onCreate, onStop and onRestart to the manager-service path.
     */
    private boolean playlistExpandable = false;
    /**
     * When set, playTrack(0) runs once the service and the playlist are both ready; onCreate
     * clears it, and each path that acts on it clears it again.
     */
    private boolean autoPlayPending = false;
    /**
     * Null until the options menu is created, and also null when needRefreshAction removed the
     * refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Re-found by refreshPlaybackUi and resetProgress, and cleared in onStop, which also stops
     * progressUpdater from rescheduling itself.
     */
    private SeekBar seekBar;

    /**
     * Built from resources in onCreate, replaced by the playlist the manager broadcasts, or
     * replaced by the service's own instance when onServiceConnected finds the two are the same.
     */
    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheController pendingLoader;

    /**
     * Mirrors the last text put in the track title view, even when the view is missing. It is
     * saved under "StatusText" and compared against the no_track string to decide whether a new
     * now-playing text may overwrite the title.
     */
    private String statusText;
    /**
     * These fields hold what the track-info dialog shows, and are saved and restored with the
     * instance state so the dialog can be rebuilt after a configuration change.
     */
    String trackTitleInfo;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Vertical scroll offset of the info dialog; it is reapplied after the description is set and
     * reset to 0 for each newly shown track.
     */
    int infoScrollY;

    /**
     * Looked up in onCreate without a null check, so the layout must contain R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    //--------------------------------------------------------------------------------------------------------------------------------------------------

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared helper with this activity and the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Reads the class-name list from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView()
    {
        // Supplies the audio_main layout that onCreate later searches with findViewById.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Uses the localized activity title string, unlike getAnalyticsEventName, which uses the
        // fixed ACTIVITY_TITLE.
        return getString(R.string.Audio427057_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return ACTIVITY_TYPE;
    }

    //--------------------------------------------------------------------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must come before onStart, which registers the receivers on this manager.
        broadcastManager = LocalBroadcastManager.getInstance(Audio427057.this);

        setToolbarTitle(R.string.Audio427057_activity_title);

        // The control bar is a ViewStub inflated once. setInflatedId(View.NO_ID) lets the inflated
        // root keep the id from its own layout, which onToolbarSwatchReady later looks up as
        // R.id.music_controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if(inflated==null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields and may already have been found by
        // updatePlayPauseVisibility; the other buttons are looked up only here.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(Audio427057.this);
        recyclerView.setLayoutManager(layoutManager);

        // Replaces the 0xffffffff not-set marker, so a value already set is kept.
        if (accentColor == 0xffffffff)
        {
            accentColor = AppInfo.getAppNameId(this);
        }

        // true when track info was being shown or fetched before the restart
        boolean trackInfoPending;

        if(savedInstanceState != null)
        {
            // A saved "ShowingTrackInfo" of true, or a non-null saved item whose fetch was still
            // running, both count as pending track info.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastInfoUrl = savedInstanceState.getString("LastBad7Html");
            selectedItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(selectedItem != null)
            {
                trackInfoPending = true;
            }
            trackTitleInfo = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The restored status text goes back into the title view at once, through
            // setTrackTitle, which also keeps statusText.
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null)
            {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        // Autoplay is read only on a fresh start, not after recreation, so a rotation does not
        // start the requested track again. Without the extra, autoPlayTrack stays -1.
        if(intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager service is not already loading or expanding, this screen chooses the
        // playlist source itself; otherwise it waits for the running job's broadcast.
        if(!Audio427057_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio427057_track_types, R.array.Audio427057_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Example: a fresh launch with no dialog pending passes DateUtils.DAY_IN_MILLIS,
                // 86,400,000 ms; a recreation while the track-info dialog was open or its fetch
                // was running passes 0 instead.
                long maxAge = !showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0;
                loadPlaylist(maxAge);
            }
            else
            {
                // Non-expandable case: the playlist is built synchronously from the four resource
                // arrays, with the persisted shuffle and repeat modes and the class name as id,
                // the same id expandPlaylist gives its template.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = PLAYLIST_FOLDER;
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this,
                        R.array.Audio427057_track_files,
                        R.array.Audio427057_track_titles,
                        R.array.Audio427057_track_descriptions,
                        R.array.Audio427057_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();

                refreshPlaylistView();
            }
        }
        else
        {
            // On a fresh start the expandable flags are recomputed; after recreation the values
            // restored from the bundle are kept.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio427057_track_types, R.array.Audio427057_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio427057_PlaylistManager.isExpanding(this))
            {
                // If the refresh item does not exist yet, this only sets refreshSpinning, and
                // onCreateOptionsMenu starts the spinner later.
                startRefreshSpinner();
            }
        }
        // Routes the hardware volume keys to the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // 0xffffffff tells applyTheme to take the primary colour from the toolbar theme instead of
        // an accent.
        applyTheme(0xffffffff);
    }

    /**
     * DIALOG_TRACK_INFO shows the collected info; DIALOG_LIVE_OPTIONS is the indeterminate
     * progress dialog shown while that info is fetched.
     */
    protected static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_LIVE_OPTIONS = 3;
    /**
     * Rotation of the default display recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track index requested through the "AutoPlayTrack" extra; -1 means none, and each path that
     * plays it resets it to -1.
     */
    private int autoPlayTrack = -1;

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Managed dialogs are built here once per id, until removeDialog discards them; each later
        // showDialog runs onPrepareDialog on the same instance.
        Dialog ret = null;

        switch (id)
        {
            // Both the OK button and cancelling clear showingTrackInfo, so a recreated activity
            // does not show the dialog again.
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                infoDialogView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                ret = builder.setCancelable(true).setView((View) infoDialogView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case DIALOG_LIVE_OPTIONS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch, forgets the item and removes the
                // dialog, so the next showDialog builds a fresh one. Nothing happens when no task
                // is running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            selectedItem = null;
                            removeDialog(DIALOG_LIVE_OPTIONS);
                        }
                    }
                });
                ret = progressDialog;
                break;

            default:
                ret = super.onCreateDialog(id);
        }

        return ret;
    }

    /**
     * Runs each time a managed dialog is about to be shown. For the progress dialog this is where
     * the fetch starts, so every showDialog(DIALOG_LIVE_OPTIONS) launches exactly one task.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dlg)
    {
        super.onPrepareDialog(id, dlg);
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // Skips filling when the dialog is no longer meant to be shown, or when its view
                // was not inflated in this activity instance.
                if (!showingTrackInfo || infoDialogView == null)
                {
                    return;
                }

                TextView titleText = (TextView) infoDialogView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // An empty or null title shows the track_has_no_title string instead.
                    String text = trackTitleInfo != null && trackTitleInfo.length() > 0 ? trackTitleInfo : getString(R.string.track_has_no_title);
                    titleText.setText(text);
                }

                // Each of the five sections follows the same rule: a non-empty value shows its
                // heading, divider line and text, and an empty or null value hides all three.
                View heading = infoDialogView.findViewById(R.id.artist_heading);
                View line = infoDialogView.findViewById(R.id.artist_line);
                TextView content = (TextView) infoDialogView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (content != null)
                    {
                        content.setText(trackArtist);
                        content.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (content != null)
                    {
                        content.setVisibility(View.GONE);
                    }
                }

                heading = infoDialogView.findViewById(R.id.album_heading);
                line = infoDialogView.findViewById(R.id.album_line);
                content = (TextView) infoDialogView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (content != null)
                    {
                        content.setText(trackAlbum);
                        content.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (content != null)
                    {
                        content.setVisibility(View.GONE);
                    }
                }

                heading = infoDialogView.findViewById(R.id.year_heading);
                line = infoDialogView.findViewById(R.id.year_line);
                content = (TextView) infoDialogView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (content != null)
                    {
                        content.setText(trackYear);
                        content.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (content != null)
                    {
                        content.setVisibility(View.GONE);
                    }
                }

                heading = infoDialogView.findViewById(R.id.shoutcast_heading);
                line = infoDialogView.findViewById(R.id.shoutcast_line);
                content = (TextView) infoDialogView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (content != null)
                    {
                        content.setText(trackShoutcast);
                        content.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (content != null)
                    {
                        content.setVisibility(View.GONE);
                    }
                }

                heading = infoDialogView.findViewById(R.id.description_heading);
                line = infoDialogView.findViewById(R.id.description_line);
                content = (TextView) infoDialogView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (content != null)
                    {
                        content.setText(trackDescription);
                        content.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new text has been laid out;
                        // ScrollView clamps scrollTo to the current content height, so scrolling
                        // at once could lose the saved offset.
                        final ScrollView scrollView = (ScrollView) infoDialogView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override public void run()
                                {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (content != null)
                    {
                        content.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_LIVE_OPTIONS:
                AudioItem item = selectedItem;
                if (item != null)
                {
                    // Live streams read remote stream status through RemoteInfoTask; other items
                    // read their tags from an asset file descriptor or from the URL.
                    if (item.type.isLiveStream())
                    {
                        // Live streams fetch Shoutcast info only for a URL other than the last one
                        // that failed. Otherwise empty info is shown at once.
                        if (isNewInfoUrl(item.url))
                        {
                            selectedItem = item;
                            RemoteInfoCallback remoteCallback = new RemoteInfoCallback(this, item);
                            RemoteInfoTask remoteTask = new RemoteInfoTask(remoteCallback);
                            infoTask = remoteTask;
                            remoteTask.execute(new String[]{item.url});
                        }
                        else
                        {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    }
                    else
                    {
                        selectedItem = item;

                        TrackInfoCallback callback = new TrackInfoCallback(Audio427057.this, item);
                        if (item.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            infoTask = assetTask;

                            try
                            {
                                // The playlist folder is prefixed to the asset path: folder
                                // "music" and url "a.mp3" give "music/a.mp3", while a null or
                                // empty folder leaves the url unchanged.
                                String assetPath = item.url;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder))
                                {
                                    assetPath = folder + "/" + assetPath;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            }
                            catch(IOException e)
                            {
                                e.printStackTrace();

                                infoTask = null;
                                selectedItem = null;

                                if (handler != null)
                                {
                                    handler.post(new ShowTrackInfoRunnable(Audio427057.this, item));
                                }
                            }
                        }
                        else // file or stream
                        {
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{item.url});
                        }
                    }
                }
                else
                {
                    // With no selected item there is nothing to fetch, so removing the progress
                    // dialog is posted to run after this prepare call returns.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(DIALOG_LIVE_OPTIONS);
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
     * Asks the playlist manager service to load the stored playlist, passing the state file name
     * and the maximum age; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.mivorio.dev695461.app856365.Audio427057.PlaylistManager.action.LOAD", null, Audio427057.this, Audio427057_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.FILENAME", PLAYLIST_STATE_FILENAME);
        intent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play, pause and stop only act while the service is bound; previous
     * and next move the service when it is playing this playlist, or otherwise just move the local
     * cursor and redraw the list.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // The play button hands the whole playlist to the service from position 0 and
                    // asks for the playlist's current index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio427057.this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev695461.app856365.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev695461.app856365.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio427057.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio427057.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // When another playlist, or none, is playing, previous only shifts the highlighted
                // track, so the selection changes without interrupting the other playback.
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Audio427057.this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(Audio427057.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, Audio427057.this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(Audio427057.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // The shuffle button toggles: SEQUENTIAL goes to SHUFFLE, and any other mode goes
                // back to SEQUENTIAL.
                ShuffleMode mode = getShuffleMode();
                if (mode == ShuffleMode.SEQUENTIAL)
                {
                    setShuffleModeAndPersist(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleModeAndPersist(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a
                // toast for each step.
                RepeatMode mode = getRepeatMode();
                switch (mode)
                {
                    case OFF:
                        setRepeatModeAndPersist(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatModeAndPersist(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatModeAndPersist(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Re-read on every start so a changed preference applies when the screen returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceStarting covers the gap between bindService and onServiceConnected, so a second
        // onStart in that gap does not bind twice.
        if (!serviceBound && !serviceStarting)
        {
            serviceStarting = true;
            Intent intent = new Intent("com.mivorio.dev695461.app856365.audio.action.START", null, Audio427057.this, AudioService.class);
            intent.putExtra("com.mivorio.dev695461.app856365.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters and nulls
        // them, so every registration has exactly one matching unregistration.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev695461.app856365.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev695461.app856365.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev695461.app856365.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev695461.app856365.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev695461.app856365.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
				broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev695461.app856365.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev695461.app856365.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev695461.app856365.Audio427057.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev695461.app856365.Audio427057.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev695461.app856365.Audio427057.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev695461.app856365.Audio427057.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev695461.app856365.Audio427057.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
				broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Brings the controls in line with whatever audioService currently holds; a fresh bind
        // updates them again in onServiceConnected.
        refreshPlaybackUi();
    }

    @Override
	protected void onStop()
	{
		super.onStop();

        // The playlist is saved only when it came from the expandable path and the manager is not
        // already saving or expanding, so two writes to the state file do not overlap.
        if (playlistExpandable && !Audio427057_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbindService is also needed while the bind is still pending, because bindService was
        // already called.
        if (serviceBound || serviceStarting)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

        if (ringtoneReceiver != null)
        {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
			broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the cached views makes them be looked up again; a null trackTitleView also lets
        // refreshPlaybackUi replace the title with the service's now-playing text.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0)
        {
            playTrack(position);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for one row. Every entry uses the row position as its item id,
     * and the track-info entry is added only when the item exists.
     */
    @Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both its flag and a phone radio; the notification, alarm
            // and share entries need only their own flags.
            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
	}

    /**
     * The item id is the playlist position, and -1 means the item is not one of this screen's
     * entries, so it goes to the superclass. Every matched group that falls through to the end
     * still returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();
        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        if (groupId == MENU_GROUP_TRACK_INFO)
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null)
                {
                    audioItem.type.isLiveStream();
                    // The progress dialog's onPrepareDialog reads selectedItem and starts the
                    // fetch, so it must be set before showDialog.
                    selectedItem = audioItem;
                    showDialog(DIALOG_LIVE_OPTIONS);
                }
            }
            return true;
        }

        Intent intent = null;
        switch (groupId)
        {
            case MENU_GROUP_RINGTONE:
                if (ringtoneEnabled)
                {
                    // Without write-settings access the flow goes to the settings screen first,
                    // and onActivityResult resumes with the storage-permission step; with access
                    // it goes straight to that step.
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(MENU_GROUP_RINGTONE, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(MENU_GROUP_RINGTONE, position);
                    }
                    return true;
                }
                break;

            case MENU_GROUP_NOTIFICATION:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(MENU_GROUP_NOTIFICATION, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(MENU_GROUP_NOTIFICATION, position);
                    }
                    return true;
                }
                break;

            case MENU_GROUP_ALARM:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(MENU_GROUP_ALARM, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(MENU_GROUP_ALARM, position);
                    }
                    return true;
                }
                break;

            case MENU_GROUP_SHARE:
                if (shareEnabled)
                {
                    if (playlist != null)
                    {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null)
                        {
                            // describeItem returns an empty string only when the item has neither
                            // title nor URL, and then the text falls back to listening_to with the
                            // app name.
                            String val = describeItem(item2);
                            if (val.length() == 0)
                            {
                                val = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, val);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            case MENU_GROUP_DOWNLOAD_AND_PLAY:
            {
                if (playlist != null)
                {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream())
                    {
                        // Each pending intent gets a fresh request code. PendingIntent matching
                        // ignores extras, so with flags 0 a repeated PLAY intent for AudioService
                        // would otherwise reuse the first one and keep its old track index.
                        int requestId = IdGenerator.next();
                        Playlist useThis = playlist;
                        String title = item2.title;
                        Intent playIntent = new Intent("com.mivorio.dev695461.app856365.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev695461.app856365.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev695461.app856365.extra.PLAYER_TYPE", 0);
                        if (useThis != null)
                        {
                            playIntent.putExtra("com.mivorio.dev695461.app856365.extra.PLAYLIST_ID", useThis.id);
                        }
                        playIntent.putExtra("com.mivorio.dev695461.app856365.extra.PLAYLIST_MANAGER_PREFIX", Audio427057_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.mivorio.dev695461.app856365.extra.TITLE", title);
                        }
                        // The play intent carries a pending load intent for the stored playlist
                        // and the manager's action prefix, along with the track index, playlist id
                        // and title.
                        Intent loadIntent = Audio427057_PlaylistManager.createLoadIntent(this, PLAYLIST_STATE_FILENAME);
                        playIntent.putExtra("com.mivorio.dev695461.app856365.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent action = PendingIntent.getService(this, requestId, playIntent, 0);
                        if (action == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // Bound case hands the pending play intent to the cache service directly;
                        // unbound case sends the same request as a DOWNLOAD intent with the
                        // AUTOPLAY extras.
                        if (cacheService != null)
                        {
                            cacheService.download(item2.url, false, true, action);
                        }
                        else
                        {
                            Intent service = new Intent("com.mivorio.dev695461.app856365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            service.putExtra("com.mivorio.dev695461.app856365.extra.FROM_URI", item2.url);
                            service.putExtra("com.mivorio.dev695461.app856365.extra.AUTOPLAY", true);
                            service.putExtra("com.mivorio.dev695461.app856365.extra.AUTOPLAY_INTENT", action);
                            startService(service);
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            }

            case MENU_GROUP_DOWNLOAD:
            {
                if (playlist != null)
                {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream())
                    {
                        // A bound cache service queues the download; otherwise a DOWNLOAD intent
                        // with autoplay off starts the service.
                        if (cacheService != null)
                        {
                            cacheService.enqueueDownload(item2.url);
                            return true;
                        }
                        intent = new Intent("com.mivorio.dev695461.app856365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev695461.app856365.extra.FROM_URI", item2.url);
                        intent.putExtra("com.mivorio.dev695461.app856365.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;
            }

            case MENU_GROUP_CANCEL_DOWNLOAD:
            {
                if (playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.url);
                        return true;
                    }
                }
                break;
            }

            case MENU_GROUP_PLAY:
            case MENU_GROUP_RESUME:
                playTrack(position);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;

            case MENU_GROUP_PAUSE:
                // Pause and stop act only when the service holds this same playlist and the row is
                // its current track; otherwise they fall through and the method still returns
                // true.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, Audio427057.this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            case MENU_GROUP_STOP:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, Audio427057.this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            case MENU_GROUP_RESET_POSITION:
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    // For the track currently loaded in the service the player also seeks to 0;
                    // for any other track only the progress stored in the cache service is reset,
                    // and only when that service is bound.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setProgress2(playlist.getUrl(position), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress2(playlist.getUrl(position), 0);
                        changed = true;
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            case MENU_GROUP_DELETE_DOWNLOAD:
            {
                if (playlist != null)
                {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteCached(item2.url);
                            return true;
                        }
                        intent = new Intent("com.mivorio.dev695461.app856365.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev695461.app856365.extra.FROM_URI", item2.url);
                        startService(intent);
                        return true;
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

		return true;
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entries that match the persisted modes, so the menu reflects the
        // stored choice rather than the service's state.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu shuffleMenu = item.getSubMenu();
            if (shuffleMenu != null)
            {
                ShuffleMode mode = getShuffleMode();
                int resId = mode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = shuffleMenu.findItem(resId);
                if (subItem != null)
                {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu repeatMenu = item.getSubMenu();
            if (repeatMenu != null)
            {
                // OFF, and any mode without its own entry, check the repeat-off item.
                int resId = R.id.repeat_mode_off;
                RepeatMode mode = getRepeatMode();
                switch (mode)
                {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem subItem = repeatMenu.findItem(resId);
                if (subItem != null)
                {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is pinned to the toolbar when shown, and removed from the menu
        // otherwise.
        if (shareMenuVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only for expandable playlists; a spinner requested before this
        // point starts now.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshSpinning)
            {
                startRefreshSpinner();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
	{
        // Items that leave ret false, including both shuffle entries, are offered to the
        // superclass afterwards.
        boolean ret = false;
		switch(item.getItemId())
		{
			case R.id.goto_current_track:
			{
                Toast.makeText(Audio427057.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                ret = true;
				break;
			}

            case R.id.refresh:
            {
                // Refresh stores the list position and player state first, then asks the manager
                // to rebuild the playlist from resources.
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                ret = true;
                break;
            }

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatModeAndPersist(RepeatMode.ALL_TRACKS, null);
                    ret = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatModeAndPersist(RepeatMode.OFF, null);
                    ret = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatModeAndPersist(RepeatMode.ONE_TRACK, null);
                    ret = true;
                }
                break;

            case R.id.share:
            {
                String val = "";
                // While the service has a track, the share text uses its now-playing text,
                // skipping the no_track placeholder, and appends the URL for web links; otherwise
                // it describes the playlist's current item.
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        val = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isWebLink())
                    {
                        if (val.length() > 0)
                        {
                            val += " ";
                        }
                        val += item2.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem item2 = playlist.getCurrentItem();
					val = describeItem(item2);
                }
                if (val.length() == 0)
                {
                    val = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, val);
                startActivity(intent);

                ret = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleModeAndPersist(ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleModeAndPersist(ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
			{
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, Audio427057.this, audioService.getClass()));
                }
                ret = true;
				break;
			}

            default:
                break;
		}

        if (ret == false)
        {
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }
        }

        return ret;
	}

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data)
    {
        // Back from the system write-settings screen: if access was granted and a request is
        // pending, the flow continues to the storage-permission step; otherwise the pending
        // request is dropped.
        if(requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingRequestType != -1 && pendingTrackIndex != -1)
                {
                    requestRingtonePermission(pendingRequestType, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Codes 1, 2 and 3 are the ringtone, notification and alarm menu groups passed as request
		// codes in requestRingtonePermission.
		switch (requestCode)
        {
            case 1:
            case 2:
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    if (requestCode == 1)
                    {
                        setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                    else if (requestCode == 2)
                    {
                        setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    else if (requestCode == 3)
                    {
                        setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after any result, granted or not, including codes handled
        // by the superclass.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
	}

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Runs on every pause, so the list position and player state are stored even if the
        // process is killed later.
        savePlaylistState();

        retainingInstance = false;
    }

    /**
     * Writes the first fully visible row, or 0 when none is, plus the player state name and
     * current track index, into this activity's own preferences; refreshPlaylistView reads
     * "listIndex" back to restore the scroll.
     */
    private void savePlaylistState()
    {
        // Remember the list position and the player state
        if (layoutManager != null)
        {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION)
            {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

    @Override
	public void onSaveInstanceState(Bundle saveState)
	{
		super.onSaveInstanceState(saveState);
        if(selectedItem != null)
        {
            saveState.putParcelable("GettingTrackInfo", selectedItem);
        }
        saveState.putString("LastBad7Html", lastInfoUrl);
        saveState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read and stored only while the dialog is shown; on restore a
        // missing value defaults to 0.
        if(showingTrackInfo && infoDialogView != null)
        {
            View scrollView = infoDialogView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                infoScrollY = scrollView.getScrollY();
                saveState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        saveState.putString("TrackInfoTitle", trackTitleInfo);
        saveState.putString("TrackInfoAlbum", trackAlbum);
        saveState.putString("TrackInfoArtist", trackArtist);
        saveState.putString("TrackInfoYear", trackYear);
        saveState.putString("TrackInfoShoutcast", trackShoutcast);
        saveState.putString("TrackInfoDescription", trackDescription);
        saveState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        saveState.putBoolean("NeedRefreshAction", needRefreshAction);
        saveState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        saveState.putString("StatusText", statusText);
    }

	@Override
    protected void onDestroy()
    {
        // Cancels any running info fetch and clears audioService, so callbacks arriving after
        // destruction find no service.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        selectedItem = null;

        audioService = null;

		blinker.stop();
		super.onDestroy();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbar, int accent)
    {
        // 0xffffffff means no toolbar colour was found, and the control bar background is then
        // left unchanged.
        if (toolbar != 0xffffffff)
        {
            toolbarColor = toolbar;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyTheme(accent);
    }

    @Override
    protected void onRestart()
	{
		super.onRestart();
        // On a restart of an expandable playlist, the manager's last status decides the refresh:
        // EXPANDED expands again from resources, and SAVED reloads the stored file with a one-day
        // maximum age.
        if (playlistExpandable)
        {
            AdManager.resume();

            PlaylistStatus status = Audio427057_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
	protected void onResume()
	{
		super.onResume();
	}

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * This is false for a null URL or for the URL that failed last. For such a live stream,
     * onPrepareDialog shows empty Shoutcast info instead of fetching again.
     */
    private boolean isNewInfoUrl(String url)
    {
        return url != null && !url.equals(lastInfoUrl);
    }

    /**
     * Builds the share text. For example, title "Song", artist "A", album "B", year "1999" gives
     * "Song (A, B, 1999)", and album plus year alone give "Song (B, 1999)". Web streams append the
     * URL after a space. An item without a title uses its URL alone. The result is wrapped in
     * listening_to, unless it is empty.
     */
    private String describeItem(AudioItem item)
    {
        String val = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                boolean hasArtist = item.artist != null && item.artist.length() > 0;
                boolean hasAlbum = item.album != null && item.album.length() > 0;
                boolean hasYear = item.year != null && item.year.length() > 0;
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";
                    if (hasArtist)
                    {
                        details += item.artist;
                        if (hasAlbum)
                        {
                            details += ", " + item.album;
                        }
                        if (hasYear)
                        {
                            details += ", " + item.year;
                        }
                    }
                    else if (!hasAlbum)
                    {
                        if (hasYear)
                        {
                            details += item.year;
                        }
                    }
                    else
                    {
                        details += item.album;
                        if (hasYear)
                        {
                            details += ", " + item.year;
                        }
                    }
                    title = details + ")";
                }
                // For a web link the URL follows the title after one space.
                val = item.isWebLink() ? (title.length() > 0 ? title + " " : title) + item.url : title;
            }
            else if (item.url != null && item.url.length() > 0)
            {
                val = item.url;
            }
        }
        return val.length() > 0 ? getString(R.string.listening_to, val) : "";
    }

    /**
     * The playlist is handed over through the manager's static setCurrentPlaylist, not in the
     * intent, and that call comes before startService.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev695461.app856365.Audio427057.PlaylistManager.action.SAVE", null, Audio427057.this, Audio427057_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.FILENAME", PLAYLIST_STATE_FILENAME);
        Audio427057_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Moves the cursor first, so even when the adapter or the service is missing the selected row
     * still changes; playback needs both the adapter item and a bound service.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;
        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
        }
        else
        {
            return;
        }

        Intent intent = new Intent(audioService.getPlayAction(), null, Audio427057.this, audioService.getClass());
        intent.putExtra("com.mivorio.dev695461.app856365.extra.TRACK_INDEX", position);
        startService(intent);

        // Clearing the cached view lets the following refreshPlaybackUi take the new now-playing
        // text as title.
        trackTitleView = null;

        // When the service is not bound yet, the play intent doubles as the bind intent, and
        // onServiceConnected then refreshes the controls.
        if (!serviceBound)
        {
            serviceStarting = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            refreshPlaybackUi();
        }
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Shows exactly one of play and pause; pause is shown only while the service is playing and is
     * playing this playlist.
     */
    private void updatePlayPauseVisibility(boolean isPlaying)
    {
        isPlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null)
        {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null)
        {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
    }

    private TextView currentTimeView;
    /**
     * Looked up once and cached; nothing happens if the layout lacks the view.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if(currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private TextView totalTimeView;
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if(totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    private TextView trackTitleView;
    /**
     * statusText is recorded even when the view is missing, so the saved state keeps the text.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if(trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Resets both the seek bar and the elapsed-time label to zero.
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private Toast toast = null;

    /**
     * One Toast is reused, so quick repeated toggles replace the text of the visible toast instead
     * of queuing new ones; null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Request code for the write-settings screen, kept apart from the permission request codes 1
     * to 3.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Runtime write-settings access exists only from API 23, so earlier versions return true.
     */
    private boolean canWriteSettings()
	{
        if (Build.VERSION.SDK_INT >= 23)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
	}

    /**
     * Passed to the tag-reading tasks; it carries the item being inspected so the result can be
     * applied to it on the main thread.
     */
    public class TrackInfoCallback implements com.mivorio.dev695461.app856365.TrackInfoCallback
    {
        private Audio427057 activity;
        private AudioItem item;

        public TrackInfoCallback(Audio427057 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        /**
         * Clears infoTask before posting the result. The dialog work happens in
         * ShowTrackInfoRunnable on the handler.
         */
        public void onTrackInfo(final TrackInfo result)
        {
           	activity.infoTask = null;

           	if (handler != null)
	    	{
				handler.post(new ShowTrackInfoRunnable(activity, item, result));
	    	}
        }
    }

    /**
     * Applies a tag-read result on the handler's thread. A null result only removes the progress
     * dialog; FAILED or any other outcome removes an old info dialog and shows the item with empty
     * stream info.
     */
    public class ShowTrackInfoRunnable implements Runnable
    {
        private Audio427057 activity;
        private AudioItem item;
        private TrackInfo result;

        public ShowTrackInfoRunnable(Audio427057 activity, AudioItem item, TrackInfo result)
        {
            this.activity = activity;
            this.item = item;
            this.result = result;
        }

        public ShowTrackInfoRunnable(Audio427057 activity, AudioItem item)
        {
            this(activity, item, null);
        }

        public void run()
        {
            if (result == null)
            {
                activity.removeDialog(DIALOG_LIVE_OPTIONS);
            }
            else
            {
                if (result.result == TrackInfo.TagReadResult.FAILED)
                {
                    activity.removeDialog(DIALOG_TRACK_INFO);
                    activity.showTrackInfo(item, ShoutcastInfo.empty());
                }
                else if (result.result == TrackInfo.TagReadResult.SUCCESS)
                {
                    // With tags present, item.title is overwritten on the AudioItem passed in. For
                    // example, title "T", artist "A", album "B", year 2001 gives "T (A, B, 2001)".
                    // An empty year counts as absent.
                    String title = result.title;
                    boolean hasTitle = title != null && title.length() > 0;
                    boolean hasArtist = result.artist != null && result.artist.length() > 0;
                    boolean hasAlbum = result.album != null && result.album.length() > 0;
                    boolean hasYear = result.year != null && result.year.length() > 0;
                    if (hasTitle || hasArtist || hasAlbum || hasYear)
                    {
                        String val = "";
                        if (hasTitle)
                        {
                            val += result.title;
                        }
                        if (hasArtist)
                        {
                            if (hasTitle)
                            {
                                val += " ";
                            }
                            val += "(" + result.artist;
                            if (hasAlbum)
                            {
                                val += ", ";
                            }
                        }
                        if (hasAlbum)
                        {
                            if (!hasArtist)
                            {
                                val += hasTitle ? " (" : "(";
                            }
                            val += result.album;
                        }
                        if (hasYear)
                        {
                            // Other combinations: title plus year gives "T (2001)", artist plus
                            // year gives "T (A, 2001)", and year alone without a title gives
                            // "(2001)".
                            val += (hasArtist || hasAlbum ? ", " : hasTitle ? " (" : "(") + result.year;
                        }
                        if (hasArtist || hasAlbum || hasYear)
                        {
                            val += ")";
                        }
                        item.title = val;
                    }

                    // After a successful read no dialog is removed, because showDialog runs
                    // onPrepareDialog again and that refills the existing dialog from the fields.
                    activity.showTrackInfo(item, ShoutcastInfo.empty());
                }
                else
                {
                    activity.removeDialog(DIALOG_TRACK_INFO);
                    activity.showTrackInfo(item, ShoutcastInfo.empty());
                }
            }
        }
    }

    /**
     * Clears the fetch state right away, then does the view work on the handler: it fills the
     * dialog fields from the item and the stream info and shows the dialog. It is called from task
     * callbacks as well as from the main thread.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        infoTask = null;
        selectedItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_LIVE_OPTIONS);
                    String shoutcast;
                    // ShoutcastInfo.empty() is compared by identity, so only that shared instance
                    // counts as no info.
                    if (info != null && info != ShoutcastInfo.empty())
                    {
                        String newLine = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0)
                        {
                            // A non-empty song title is placed after a blank line below the item
                            // title.
                            trackTitleInfo = item.title + newLine + newLine + info.getSongTitle();
                        }
                        else
                        {
                            trackTitleInfo = item.title;
                        }
                        // Stream status lines: online or offline depending on whether online is
                        // non-zero, then current and unique listeners, peak, maximum and bitrate,
                        // one per line.
                        shoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackTitleInfo = item.title;
                        shoutcast = "";
                    }
                    trackShoutcast = shoutcast;
                    // This path has no tag data, so artist, album and year are cleared and their
                    // dialog sections hide.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewInfoUrl(item.url);
                }
            });
        }
    }

    public class RemoteInfoCallback implements RemoteInfoTask.LoadCallback
    {
        private Audio427057 activity;
        private AudioItem item;

        public RemoteInfoCallback(Audio427057 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        /**
         * Records the URL when no status was read, so that stream is not fetched again, then
         * closes the progress dialog and shows the result.
         */
        public void onShoutcastInfo(final ShoutcastInfo result)
        {
            // Example: a fetch that returns the empty instance stores this URL, and the next info
            // request for it shows empty info without fetching; any other result clears the field,
            // so a later request fetches again.
            lastInfoUrl = result == ShoutcastInfo.empty() ? item.url : null;
           	activity.infoTask = null;

           	if (handler != null)
	    	{
				handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(DIALOG_LIVE_OPTIONS);
                    }
                });
	    	}

            showTrackInfo(item, result);
        }
    }

    /**
     * Publishes an empty template playlist with the persisted modes and the class-name id through
     * setCurrentPlaylist, then asks the manager to fill it from the resource arrays and save it
     * afterwards. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev695461.app856365.Audio427057.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio427057_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = PLAYLIST_FOLDER;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        Audio427057_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.FILES_RES_ID", R.array.Audio427057_track_files);
        intent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio427057_track_titles);
        intent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio427057_track_descriptions);
        intent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio427057_track_types);
        intent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.FILENAME", PLAYLIST_STATE_FILENAME);
        intent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshSpinner();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * stored scroll position and handles any pending autoplay.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio427057);
                recyclerView.setAdapter(adapter);
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (playlist != null && audioService != null)
            {
                // The requested track plays only when the service is stopped, or paused on another
                // playlist, so it does not take over this playlist's paused position. Example:
                // autoPlayTrack 3 with the service paused on this playlist plays nothing, and the
                // request is still cleared.
                if (autoPlayTrack >= 0)
                {
                    boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist))
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist))
                    {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    // Hands a freshly loaded playlist to the audio service, keeping its current track where possible
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Does nothing without a service or a new playlist; the steps below run only when the
        // service already holds a playlist.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkState();
                // When the service's playlist differs from the one this screen showed, it is
                // replaced only if it is the same playlist as the newly loaded one.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // If the service playlist's own cursor no longer matches the item the service
                    // is on, the index is searched in the new playlist, first by item and then by
                    // URL; a miss leaves the new playlist's cursor unchanged.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOf(currentItem.url);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's player state, so row states stay right
                // after the swap.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // startPosition is reset to 0 whenever a playlist is handed to the service, as at every
            // other setPlaylist call in this class.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Handles the playlist manager's results. Loaded and expanded playlists replace the local one
     * with the persisted modes reapplied; a failed load falls back to expanding from resources; an
     * expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev695461.app856365.Audio427057.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the local playlist is replaced: the service gets the new playlist
                // only if it had none, or held the one this screen is about to drop.
                boolean replaceAudioService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio427057_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded playlist is saved straight back to the state file once the modes
                    // and current index have been applied.
                    savePlaylist();
                    if (replaceAudioService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    // A paused service on this playlist makes the elapsed time blink, just as a
                    // PAUSED state broadcast does.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == PlayerState.Paused)
                    {
						if (blinker != null)
						{
							blinker.start();
						}
                    }
                }
            }
            else if ("com.mivorio.dev695461.app856365.Audio427057.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.mivorio.dev695461.app856365.Audio427057.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean replaceAudioService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio427057_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (replaceAudioService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshSpinner();
            }
            else if ("com.mivorio.dev695461.app856365.Audio427057.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev695461.app856365.Audio427057.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // valueOf throws for a name that is not a PlaylistStatus constant, so the
                    // extra must carry a valid name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev695461.app856365.SetRingtoneService.RINGTONE_SET".equals(action))
            {}
            else if ("com.mivorio.dev695461.app856365.SetRingtoneService.ERROR".equals(action))
            {}
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The service comes from the binder's serviceRef; the null checks below cover a
            // reference that returns null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == PlayerState.Paused)
            {
				if (blinker != null)
				{
					blinker.start();
				}
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist receives this screen's playlist; a matching
                // one is adopted here instead, so both sides share one instance and one cursor.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(servicePlaylist))
                {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Unlike refreshPlaylistView, autoplay here does not check whether the service is
                // already busy.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * On connect, the cache service is given its current file name before loading the metadata
     * file; on disconnect the pending loader is dropped.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            cacheService.setCurrentFile(CACHED_FILENAME);
            cacheService.load(CACHE_METADATA_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            pendingLoader = null;
        }
    };

    // Brings the cache states of the playlist items in line with the stored files and the player
    final class CacheSyncTask extends AsyncTask<Object, Object, Object>
    {
    	Audio427057 owner;

		@Override
		protected void onCancelled()
		{
        }

		@Override
		protected Object doInBackground(Object... params)
		{
			// Returns whether any cache state changed; onPostExecute redraws the list only then,
			// and only when the task was not cancelled.
			boolean changed = false;

			if (owner.playlist != null && owner.cacheService != null)
            {
                // The cache-allowed flag also gates whether a downloaded file is still accepted;
                // the download-allowed flag gates resubmitting queued items.
                boolean isWifiActive = NetworkState.isCacheAllowed();
                boolean isOnline = NetworkState.isDownloadAllowed();
                if (owner.audioService != null)
                {
                    boolean isSourceOfAudioService = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When the service plays another playlist, a placeholder item stands in for
                    // the current item instead of null.
                    AudioItem audioItem = isSourceOfAudioService ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    // The loop checks isCancelled on each step, so the cancel in onStop ends a
                    // long scan early.
                    for (int idx = 0; idx < count && !isCancelled(); idx++)
                    {
                        AudioItem item = owner.playlist.getItem(idx);
                        if (item != null)
                        {
	                        String key = item.url;
							boolean isCurrentItem = item.isSameAs(audioItem);
	                    	if (owner.cacheService.isLoaded(key))
	                        {
	                        	CacheItem cacheItem = owner.cacheService.getCacheItem(key);
	                        	// A downloaded flag is cleared when caching is not allowed or the
	                        	// file is gone; a DOWNLOADED state is turned into the flag when
	                        	// the file is usable, and reset to NONE otherwise.
	                        	if (cacheItem.downloaded)
	                        	{
	                        		if (!(isWifiActive && owner.cachedFileExists(cacheItem.fileName)))
	                        		{
	                        			owner.cacheService.setDownloaded(key, false);
	                        			changed = true;
	                        		}
	 	                        }
	                        	else if (cacheItem.state == CacheState.DOWNLOADED)
	                        	{
	                        		if (isWifiActive && owner.cachedFileExists(cacheItem.fileName))
	                        		{
		                        		owner.cacheService.setDownloaded(key, true);
	                        		}
	                        		else
	                        		{
		                        		owner.cacheService.setStatus(key, CacheState.NONE);
	                        		}
		                        	changed = true;
	                        	}

                                final CacheState state = cacheItem.state;
                                // Queued items are resubmitted while online. Live streams and
                                // non-downloadable items are skipped.
                                if (isOnline && state == CacheState.QUEUED)
	                        	{
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        owner.cacheService.enqueueDownload(item.url);
                                    }
	                        	}
	                        	else if (state == CacheState.PLAYING || state == CacheState.STREAMING)
	                        	{
	                        		// A row still marked playing or streaming that is not the
	                        		// service's current item is set to STOPPED.
	                        		if (!isSourceOfAudioService || !isCurrentItem)
	                        		{
			                        	owner.cacheService.setStatus(key, CacheState.STOPPED);
			                        	changed = true;
	                        		}
	                        	}
	                        }

	                        // the item the player is on shows the player's state
	                        if (isSourceOfAudioService && isCurrentItem)
	                        {
                                // The current row mirrors the player: STREAMING or PLAYING while
                                // playing, PAUSED while paused, and unchanged when stopped.
                                if (owner.audioService.isPlaying())
	                            {
		                        	owner.cacheService.setStatus(key, owner.audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
		                        	changed = true;
	                            }
	                            else if (owner.audioService.isPaused())
	                            {
		                        	owner.cacheService.setStatus(key, CacheState.PAUSED);
		                        	changed = true;
		                        }
	                        }
                        }
                    }
                }
                else
                {
                    // Without a service only the downloaded and DOWNLOADED checks run; queued and
                    // playing states are left alone.
                    int count = owner.playlist.size();
                    for (int idx = 0; idx < count && !isCancelled(); idx++)
                    {
                        AudioItem item = owner.playlist.getItem(idx);
                        if (item != null)
                        {
	                        String key = item.url;
	                    	if (owner.cacheService.isLoaded(key))
	                        {
	                        	CacheItem cacheItem = owner.cacheService.getCacheItem(key);
	                        	if (cacheItem.downloaded)
	                        	{
	                        		if (!(isWifiActive && owner.cachedFileExists(cacheItem.fileName)))
	                        		{
	                        			owner.cacheService.setDownloaded(key, false);
			 	                        changed = true;
	                        		}
	                        	}
	                        	else if (cacheItem.state == CacheState.DOWNLOADED)
	                        	{
	                        		if (isWifiActive && owner.cachedFileExists(cacheItem.fileName))
	                        		{
		                        		owner.cacheService.setDownloaded(key, true);
	                        		}
	                        		else
	                        		{
		                        		owner.cacheService.setStatus(key, CacheState.NONE);
	                        		}
			 	                    changed = true;
	                        	}
	                        }
                        }
                    }
                }
            }
			else if (owner.playlist != null)
            {
                AudioCacheService service = owner.cacheService;
            }

            return new Boolean(changed);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			Boolean val = (Boolean) result;
			if (!isCancelled() && val && owner.recyclerView != null)
			{
		        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
		        if (adapter != null)
		        {
		            adapter.notifyDataSetChanged();
		        }
	        }
        }
    }

    private CacheSyncTask cacheSyncTask;

    /**
     * False when no cache service is bound or the path is null or empty; otherwise checks the path
     * resolved by the cache service on disk.
     */
    private boolean cachedFileExists(String path)
    {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getCachePath(path)).exists();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Applies player broadcasts to the controls. Every action is dropped unless the service is
     * playing this screen's playlist, so broadcasts about another playlist leave this screen
     * alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.mivorio.dev695461.app856365.broadcast.STATE_CHANGED".equals(action))
            {
				String stateString = intent.getStringExtra("com.mivorio.dev695461.app856365.extra.STATE");
                intent.getIntExtra("com.mivorio.dev695461.app856365.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlayerState constant; Enum.valueOf throws for null
				// or unknown names.
				PlayerState st = PlayerState.valueOf(stateString);
                switch (st)
                {
                    // Preparing shows the pause button, stops blinking, shows the service's
                    // now-playing text and zeroes the progress.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                	// Stopped resets progress and shows play; the title is blanked unless it
                	// already shows no_track.
                	case Stopped:
                        resetProgress();
                        updatePlayPauseVisibility(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    // Playing reruns refreshPlaybackUi, which sets the duration and schedules
                    // progressUpdater.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseVisibility(false);
						if (blinker != null)
						{
							blinker.start();
						}
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list so the rows show the new player state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev695461.app856365.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates are shown only while a seek bar is cached; after onStop they
                // are ignored until refreshPlaybackUi finds it again.
                if (seekBar != null)
				{
                    int position = intent.getIntExtra("com.mivorio.dev695461.app856365.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
            }
            else if ("com.mivorio.dev695461.app856365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.mivorio.dev695461.app856365.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A real text arriving while the service is stopped
                // becomes blank, unless the title already shows no_track.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlayerState() == PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    text = "";
                }
				setTrackTitle(text);
            }
            else if ("com.mivorio.dev695461.app856365.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev695461.app856365.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.mivorio.dev695461.app856365.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    /**
     * True only when a service is bound, a playlist exists, and the service holds the same
     * playlist.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Shuffle and repeat modes live in this named file, apart from the list position, which
     * savePlaylistState keeps in the activity's own preferences.
     */
    private SharedPreferences getPrefs()
	{
        return getSharedPreferences("com.mivorio.dev695461.app856365.AudioActivity", MODE_PRIVATE);
	}

    private RepeatMode getRepeatMode()
	{
		RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if(prefs != null)
        {
            // A missing key gives OFF, and valueOf throws for a stored name that is not a
            // RepeatMode; the playlist and service fallback below runs only when getPrefs returns
            // null.
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if (repeatMode == null)
		{
            repeatMode = playlist != null ? playlist.repeatMode : (audioService != null ? audioService.getRepeatMode() : RepeatMode.OFF);
		}
		return repeatMode;
	}

    private ShuffleMode getShuffleMode()
	{
		ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if(prefs != null)
        {
            // Same rule as repeat: a missing key gives SEQUENTIAL, and the fallback runs only
            // without preferences.
            shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null)
		{
            shuffleMode = playlist != null ? playlist.shuffleMode : (audioService != null ? audioService.getShuffleMode() : ShuffleMode.SEQUENTIAL);
		}
		return shuffleMode;
	}

    /**
     * 0xffffffff takes the primary colour from the toolbar theme; any other value is used as is.
     * The secondary colour is the theme's secondary text colour for that primary, or the primary
     * itself when the theme attribute is missing.
     */
    private void applyTheme(int accent)
	{
        if (accent == 0xffffffff)
        {
            int toolbarAttr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarAttr != 0)
            {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarAttr));
            }
        }
        else
        {
            primaryColor = accent;
        }
		secondaryColor = primaryColor;

        int toolbarAttr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarAttr != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarAttr), primaryColor);
        }

        // Play, pause, previous, next, the title and both time labels use the primary colour; the
        // shuffle and repeat indicators start with the secondary colour.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
		{
            textView.setTextColor(primaryColor);
		}
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
		{
            textView.setTextColor(primaryColor);
		}

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
		{
            textView.setTextColor(primaryColor);
		}
	}

    /**
     * With the refresh item present, its action view becomes the progress layout; without it, the
     * request is remembered for onCreateOptionsMenu.
     */
    private void startRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshSpinning = false;
        }
        else
        {
            refreshSpinning = true;
        }
    }

    private void stopRefreshSpinner()
    {
        if(refreshMenuItem != null)
        {
            // Clearing the action view restores the plain refresh icon; the flag is cleared either
            // way, so no deferred start remains.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (android.view.View) null);
        }
        refreshSpinning = false;
    }

    private void showPermissionDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancel)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        // Both buttons share the one listener, which tells them apart by the which argument.
        builder.setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancel).create().show();
    }

    /**
     * -1 means no request is pending. These hold the menu group and the track across the settings
     * screen, the rationale dialog and the permission callback.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    private void requestRingtonePermission(int type, final int trackIndex)
    {
        pendingRequestType = type;
        pendingTrackIndex = trackIndex;

        Context context = this;

        // Storage permission is checked before the track is handed on; when it is missing, the
        // menu group becomes the request code so onRequestPermissionsResult can map the answer
        // back.
        boolean needStoragePermission = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;

        if (needStoragePermission)
        {
            // When the system says a rationale should be shown, the explanation dialog runs first
            // and its OK button asks for the permission; its cancel button or dismissal clears the
            // pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio427057.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String msg = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio427057.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                            break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener()
                {
                    @Override public void onCancel(DialogInterface dialogInterface)
                    {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showPermissionDialog(msg, listener, cancel);
            }
            else
            {
                ActivityCompat.requestPermissions(Audio427057.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else
        {
            // With the permission already granted, the track is set at once and the pending
            // request is cleared.
            switch (type)
            {
                case MENU_GROUP_RINGTONE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case MENU_GROUP_NOTIFICATION:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case MENU_GROUP_ALARM:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Explains why write-settings access is needed; its OK button opens the system screen for this
     * package, and the answer returns to onActivityResult with REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex)
    {
        pendingRequestType = type;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev695461.app856365"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener()
        {
            @Override public void onCancel(DialogInterface dialogInterface)
            {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancel);
    }

    /**
     * The local playlist gets the mode and, for SHUFFLE, a reshuffle; the service's playlist is
     * reshuffled only when its order differs from the local one, so a shared or already matching
     * order is not reshuffled a second time. The mode is then stored under PLAYLIST_MODE.
     */
    private void setShuffleModeAndPersist(ShuffleMode mode, String message)
	{
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist p = audioService != null ? audioService.getPlaylist() : null;
        if (p != null)
        {
            p.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE && (playlist != null ? !p.hasSameOrder(playlist) : true))
            {
                p.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // The menu path passes null and stays silent, while the control button passes a message
        // and shows a toast.
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private void updateShuffleIcon(ShuffleMode mode)
	{
        ImageView imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            // SHUFFLE keeps the current drawable and tints it primary; SEQUENTIAL and any other
            // mode reset the drawable and tint it secondary.
            switch (mode)
            {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
	}

    /**
     * The service is updated first, then the local playlist, the icon and the stored REPEAT_MODE.
     */
    private void setRepeatModeAndPersist(RepeatMode mode, String message)
	{
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
		}
        if (playlist != null)
        {
            playlist.repeatMode = mode;
		}
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
	}

    private void updateRepeatIcon(RepeatMode mode)
	{
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            // ONE_TRACK switches to the repeat-one drawable; OFF and other modes use the plain
            // drawable with the secondary tint, and ALL_TRACKS uses it with the primary tint.
            switch (mode)
            {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
			}
        }
	}

	/**
	 * Used until applyTheme runs and by the icon updates afterwards.
	 */
	private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    /**
     * serviceBound is true between onServiceConnected and onStop or disconnection; serviceStarting
     * is true from bindService until onStop.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Each tick flips the elapsed-time label between visible and invisible, which makes a paused
     * position flash; ticks do nothing before the label has been looked up.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

    /**
     * Makes the label visible again after stopping, so it does not stay hidden from the middle of
     * a blink.
     */
    private void stopBlinking()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Needs mounted external storage, a track that is not a live stream, and, for ringtones, a
     * phone radio; each failed check shows a toast naming the sound type, and otherwise
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setAsRingtone(int position, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(position))
                {
                    item = playlist.getItem(position);
                }
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev695461.app856365.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev695461.app856365.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev695461.app856365.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only a phone type of NONE returns
        // false.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private String getRingtoneTypeName(int ringtoneType)
    {
        // Callers pass only the ringtone, notification and alarm types; any other value throws.
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks run
     * there.
     */
    private final Handler handler = new Handler();

    /**
     * These flags decide which long-press entries are built and which options are handled; share
     * starts on, and ringtone, notification and alarm start off.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;

    /**
     * Next visibility the blinker applies to the elapsed-time label.
     */
    private boolean blinkVisible = false;

	private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener()
	{
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
			// Only user drags act: the service seeks only while it plays this playlist, but the
			// elapsed-time label follows the thumb either way.
			if(fromUser && audioService != null)
			{
				if (isPlayingThisPlaylist())
                {
					audioService.seekTo(progress);
                }
				setCurrentTimeText(TimeFormat.format(progress));
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {}
	};

    /**
     * Re-finds the seek bar, then either mirrors the service's track, enabled with duration,
     * position and both times, or shows the idle state with everything zeroed and no_track as
     * title.
     */
    private void refreshPlaybackUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced by the now-playing text only when the view was
                    // dropped, nothing was shown yet, or it shows no_track, so an error message or
                    // the stopped-state blank stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String text;
                    int position = audioService.getPosition();
                    // A position or duration of -1 from the service is shown as "0:00".
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        text = TimeFormat.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);
                    position = audioService.getDuration();
                    text = position != -1 ? TimeFormat.format(position) : "0:00";
                    setTotalTimeText(text);
                    if (audioService.isPlaying())
                    {
                        // While playing, progressUpdater is scheduled one second later and keeps
                        // rescheduling itself.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
                updatePlayPauseVisibility(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseVisibility(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Polls the service position about once a second; it stops rescheduling once playback is not
     * running, the service is gone, or onStop has dropped the seek bar.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null)
            {
                return;
            }
            if (seekBar != null)
            {
                int position = audioService.getPosition();
                String text;
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    text = TimeFormat.format(position);
                }
                else
                {
                    seekBar.setProgress(position);
                    text = "0:00";
                }
				setCurrentTimeText(text);
				if (audioService.isPlaying())
				{
	                seekBar.postDelayed(progressUpdater, 1000);
				}
            }
        }
    };
}
