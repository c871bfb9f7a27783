/*
 * Shows one fixed playlist of audio tracks in a RecyclerView under a bar of playback controls, and
 * drives a separate AudioService that does the playing. The playlist is either built at once from
 * resource arrays or loaded, expanded and saved by the Audio427079_PlaylistManager service, which
 * reports back through local broadcasts. onStart binds AudioService and registers the broadcast
 * receivers, and onStop undoes both. While bound, the UI follows the service's playlist, state and
 * position, but only when that playlist matches this one. Long-pressing a row opens a context menu
 * for track info, sharing, downloads and setting the track as a ringtone, notification or alarm
 * sound; the last three run through a chain of permission steps that share the permissionRequest
 * and permissionTrack fields.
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
import android.graphics.Color;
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
 * The activity is the click listener for every control button, and also the row-click and
 * context-menu listener handed to the PlaylistAdapter in refreshPlaylistView.
 */
public class Audio427079 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  /**
   * Stays -1 until onCreate resolves it through AppInfo.getAppNameId; the share actions use it to
   * name the app when no track text is available.
   */
  int appId = -1;
  /**
   * permissionRequest holds the pending request code (1 ringtone, 2 notification, 3 alarm) and
   * permissionTrack the row index. Both survive across permission dialogs and the system settings
   * screen, -1 means nothing is pending, and every path that completes or cancels the request sets
   * both back to -1.
   */
  private int permissionRequest = -1;
  private int permissionTrack = -1;
  /**
   * Overwritten in onStart from PodcastPreferences each time the activity becomes visible.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One Toast is reused by showToast, so a new shuffle or repeat message replaces the one on
   * screen instead of queueing behind it.
   */
  private Toast toast = null;
  private int toolbarColor;
  /**
   * Both colours start at the same constant and are replaced by applyThemeColor; the shuffle and
   * repeat icons use colorActive when a mode is on and colorInactive when it is off.
   */
  private int colorActive = -536870913;
  private int colorInactive = -536870913;
  /**
   * serviceBound becomes true in onServiceConnected; bindPending is true from the moment
   * bindService is called until onStop. onStart binds only when both are false, and onStop unbinds
   * when either is true, so a bind still in flight is also released.
   */
  private boolean serviceBound = false;
  private boolean bindPending = false;
  /**
   * With these starting values, onCreateItemContextMenu adds the share entry, while the ringtone,
   * notification and alarm entries stay hidden.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;
  private boolean showShare = true;
  /**
   * Flipped on every blink tick; it decides whether the next tick shows or hides the current-time
   * label.
   */
  private boolean blinkVisible = false;
  /**
   * Created while the activity is constructed on the main thread, so runnables posted to it from
   * showTrackInfo and onPrepareDialog run on the UI thread.
   */
  private final Handler uiHandler = new Handler();
  private int displayRotation = -1;
  /**
   * Builds "title (album, artist, year)", leaving out empty parts and their commas; with title
   * "Song", no album, artist "Band" and year "1999" it gives "Song (Band, 1999)", and a title
   * alone gives just "Song". The non-empty result is wrapped in the listening_to string resource.
   */
  private String getListeningText(AudioItem ai) {
    String s = "";
    if (ai != null) {
      String title = ai.title;
      if (title != null && title.length() > 0) {
        String album = ai.album;
        String artist = ai.artist;
        String year = ai.year;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasAlbum || hasArtist || hasYear) {
          s = title + " (";
          if (hasAlbum) {
            s += album;
            if (hasArtist) {
              s += ", " + artist;
            }
            if (hasYear) {
              s += ", " + year;
            }
          }
          else if (hasArtist) {
            s += artist;
            if (hasYear) {
              s += ", " + year;
            }
          }
          else if (hasYear) {
            s += year;
          }
          s += ")";
        }
        else {
          s = title;
        }
        // For web links the url is appended after a space, so a shared message carries both the
        // readable title and the address.
        if (ai.isWebLink()) {
          String extra = ai.url;
          if (s.length() > 0) {
            s += " ";
          }
          s += extra;
        }
      }
      else {
        // Without a title the url alone is used when it is non-empty. A null item, or no title and
        // no url, leaves s empty, and then the result is empty.
        String extra = ai.url;
        if (extra != null && extra.length() > 0) {
          s = ai.url;
        }
      }
    }
    // The caller receives "" when nothing usable was found, and the share code then falls back to
    // the app name.
    return s.length() > 0 ? getString(R.string.listening_to, s) : "";
  }

  /**
   * Third step of the set-as-sound flow, reached after write-settings access is confirmed. The
   * request is stored first because the rationale dialog callbacks and onRequestPermissionsResult
   * read it back from the fields rather than from these parameters.
   */
  private void requestStorageAndSet(int rst, int track) {
    permissionRequest = rst;
    permissionTrack = track;
    if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // When Android says a rationale should be shown, the explanation dialog comes first. OK
      // requests the permission; Cancel or dismissing the dialog clears the pending request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // permissionRequest still equals rst here, because nothing changes it between
                // storing it and this button press; the answer then arrives in
                // onRequestPermissionsResult under this code.
                ActivityCompat.requestPermissions(Audio427079.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequest);
                break;
              default:
                permissionRequest = -1;
                permissionTrack = -1;
                break;
            }
          }
        };
        showChoiceDialog(getString(R.string.file_save_permission_request), onClickListener, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            permissionRequest = -1;
            permissionTrack = -1;
          }
        });
      }
      else {
        // No rationale is needed, so the system prompt is shown straight away, and its result
        // comes back to onRequestPermissionsResult with rst as the request code.
        ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, rst);
      }
    }
    else {
      // Permission is already held, so the action runs immediately. A code outside 1 to 3 does
      // nothing, and the pending state is cleared either way.
      switch (rst) {
        case 1:
          setTrackAs(track, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setTrackAs(track, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setTrackAs(track, RingtoneManager.TYPE_ALARM);
          break;
      }
      permissionRequest = -1;
      permissionTrack = -1;
    }
  }

  /**
   * Both buttons share one listener, which tells them apart by the `which` argument. A back press
   * or an outside tap goes to cancelListener instead, so callers must reset their state in both
   * places.
   */
  private void showChoiceDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  private static boolean launched = true;

  /**
   * Static, so one helper is shared by every instance of this activity; isParentReachable asks it
   * whether the "material" parent can be reached.
   */
  private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

  @Override
  protected boolean isParentReachable() {
    return activityHelper.isReachable(this, "material");
  }

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Mirrors the text last given to setTrackTitle, even when the title view is missing. Several
   * places compare it with the no_track string to decide whether the title should be replaced, and
   * it is saved under "StatusText" so a recreated activity shows it again.
   */
  private String statusText;
  private AudioService audioService;
  private AudioCacheService audioCacheService;
  /**
   * Background cache reconciliation; onStop cancels it and drops the reference.
   */
  private CacheSyncTask cacheSync;
  private Playlist playlist;
  /**
   * True when the resource track types and files require the playlist manager to expand the list.
   * It decides between loading and building in onCreate, and it drives the extra work in onRestart
   * and onStop.
   */
  private boolean playlistExpandable;
  /**
   * When true, track 0 starts as soon as both the service and the playlist are ready; onCreate
   * sets it to false.
   */
  private boolean autoStartPending;
  /**
   * Controls whether the refresh menu item is kept in onCreateOptionsMenu.
   */
  private boolean refreshNeeded;
  /**
   * Remembers that the refresh spinner was asked for before the options menu existed, so
   * onCreateOptionsMenu can show it once refreshItem is found.
   */
  private boolean progressPending;
  /**
   * True while the track info dialog is open; it is saved across recreation and cleared by the
   * dialog's OK and cancel handlers.
   */
  boolean showingTrackInfo;
  private boolean cacheBound;
  /**
   * Row index from the launching intent's "AutoPlayTrack" extra, or -1. It is consumed once by
   * whichever of onServiceConnected or refreshPlaylistView first has both a service and a
   * playlist.
   */
  private int autoPlayTrack = -1;
  private CacheController cacheController;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private MenuItem refreshItem;

  /**
   * Null or empty messages are ignored, and the single Toast is created on first use and then
   * reused.
   */
  private void showToast(String msg) {
    if (msg != null && msg.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(Audio427079.this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(msg);
        toast.show();
      }
    }
  }

  /**
   * Color.WHITE means "use the toolbar theme's primary colour"; onCreate passes it so the controls
   * have a colour before any swatch arrives. If the toolbar_theme attribute resolves to 0,
   * colorActive keeps its previous value.
   */
  private void applyThemeColor(int color) {
    if (color == Color.WHITE) {
      int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        colorActive = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
      }
    }
    else {
      colorActive = color;
    }
    // colorInactive defaults to colorActive and is then replaced by a secondary text colour
    // derived from it. The shuffle and repeat indicators start in this colour, and setShuffleIcon
    // and setRepeatIcon recolour them later according to the current mode.
    colorInactive = colorActive;
    int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      colorInactive = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), colorActive);
    }
    ImageView playImg = (ImageView) findViewById(R.id.play);
    if (playImg != null) {
      playImg.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
    }
    playImg = (ImageView) findViewById(R.id.pause);
    if (playImg != null) {
      playImg.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(colorActive);
    }
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(colorActive);
    }
    ImageView controlImg = (ImageView) findViewById(R.id.prev);
    if (controlImg != null) {
      controlImg.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
    }
    controlImg = (ImageView) findViewById(R.id.next);
    if (controlImg != null) {
      controlImg.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
    }
    controlImg = (ImageView) findViewById(R.id.indicator_shuffle);
    if (controlImg != null) {
      controlImg.setColorFilter(colorInactive, PorterDuff.Mode.SRC_IN);
    }
    controlImg = (ImageView) findViewById(R.id.indicator_repeat);
    if (controlImg != null) {
      controlImg.setColorFilter(colorInactive, PorterDuff.Mode.SRC_IN);
    }
    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(colorActive);
    }
  }

  /**
   * Checks run in this order: external storage mounted, playlist present, index valid, track not a
   * live stream, and telephony present when the target is a ringtone. Each failure shows a long
   * toast. On success, SetRingtoneService receives the item, the playlist folder and the
   * RingtoneManager type, and it reports back through broadcasts that SetRingtoneReceiver listens
   * for.
   */
  private void setTrackAs(int i, int type) {
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(i)) {
          item = playlist.getItem(i);
        }
        if (item != null) {
          boolean isLive = item.type.isLiveStream();
          if (!isLive) {
            // Only the ringtone type needs a phone radio; notification and alarm sounds are
            // allowed on devices without one.
            if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.mivorio.dev695461.app856365.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("com.mivorio.dev695461.app856365.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.mivorio.dev695461.app856365.SetRingtoneService.RINGTONE_TYPE", type);
              startService(intent);
            }
            else {
              Toast.makeText(Audio427079.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
          }
          else {
            Toast.makeText(Audio427079.this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
          }
        }
        else {
          Toast.makeText(Audio427079.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText(Audio427079.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(Audio427079.this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * The view is looked up once and cached, so later calls reach it even after the layout search
   * would have to be repeated.
   */
  private void setTotalTime(String msg) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(msg);
    }
  }

  private void setCurrentTime(String msg) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(msg);
    }
  }

  /**
   * Called with getShuffleMode() after the service connects and after playlist loads, so the
   * indicator follows the stored preference.
   */
  private void setShuffleIcon(Playlist.ShuffleMode mode) {
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      switch (mode) {
        case SHUFFLE:
          shuffleButton.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
          break;
        case SEQUENTIAL:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(colorInactive, PorterDuff.Mode.SRC_IN);
          break;
        default:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(colorInactive, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Picks the repeat-one drawable for ONE_TRACK and the plain repeat drawable otherwise. ONE_TRACK
   * and ALL_TRACKS are drawn in colorActive, and OFF or any other mode in colorInactive.
   */
  private void setRepeatIcon(Playlist.RepeatMode mode) {
    ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      switch (mode) {
        case ONE_TRACK:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatButton.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          repeatButton.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
          break;
        case OFF:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(colorInactive, PorterDuff.Mode.SRC_IN);
          break;
        default:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(colorInactive, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Applies the mode to the local playlist and to the service's playlist, then updates the icon
   * and stores the mode name under PLAYLIST_MODE, where getShuffleMode reads it. commit writes the
   * preference synchronously, so the next getShuffleMode call sees the new value.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String shuffleMessage) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    if (audioService != null) {
      Playlist p = audioService.getPlaylist();
      if (p != null) {
        p.shuffleMode = mode;
        if (mode == Playlist.ShuffleMode.SHUFFLE) {
          if (playlist != null) {
            // The service's list is shuffled only when hasSameOrder reports it differs from the local
            // list, which was already shuffled above.
            if (!p.hasSameOrder(playlist)) {
              p.shuffle();
            }
          }
          else {
            p.shuffle();
          }
        }
      }
    }
    setShuffleIcon(mode);
    // Uses the named preferences file shared by shuffle and repeat, not the activity-private file
    // that savePosition uses.
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if (shuffleMessage != null && shuffleMessage.length() > 0) {
      showToast(shuffleMessage);
    }
  }

  /**
   * The service receives the mode through its own setter rather than a playlist field, so it
   * applies even when the service is playing a different playlist object; the mode is then stored
   * under REPEAT_MODE.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String repeatMessage) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    setRepeatIcon(mode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (repeatMessage != null && repeatMessage.length() > 0) {
      showToast(repeatMessage);
    }
  }

  /**
   * Exactly one of the play and pause buttons is visible. Pause shows only when the service
   * reports playing and its playlist is this one, so a different playlist playing elsewhere leaves
   * the play button here.
   */
  private void setPlayPauseVisible(boolean playing) {
    boolean isActive = playing && isPlaylistActive();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (isActive) {
        playButton.setVisibility(View.GONE);
      }
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (isActive) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * The three receivers are created and registered in onStart and unregistered and nulled in
   * onStop, through LocalBroadcastManager, so they hear only in-process broadcasts while the
   * activity is started.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private android.support.v4.content.LocalBroadcastManager broadcastManager;

  /**
   * Negative positions are ignored; any other row is handed to playTrack, which does nothing until
   * the service is bound.
   */
  @Override
  public final void onItemClick(int position) {
    if (position < 0) return;
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Encodes each action in the menu item: the group id is the CM_ action and the item id is the
   * row position, which onContextItemSelected decodes. Nothing is added for an invalid row, and
   * the info entry is added only when the item itself exists.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (playlist != null) {
      if (playlist.isValidIndex(position)) {
        AudioItem item = playlist.getItem(position);
        if (item != null) {
          menu.setHeaderTitle(item.title);
          menu.add(CM_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
          menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasTelephony()) {
          menu.add(CM_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
          menu.add(CM_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
          menu.add(CM_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
          menu.add(CM_SHARE, position, 0, R.string.audio_context_menu_share);
        }
      }
    }
  }

  /**
   * Marks the row as current, gives this playlist to the service, and sends its play action with
   * TRACK_INDEX. Clearing titleView makes the check in updatePlaybackUi refetch the now-playing
   * text. If the service is not bound yet, the same intent is used to bind, and onServiceConnected
   * updates the UI once the connection is made.
   */
  private void playTrack(int i) {
    if (playlist != null) {
      playlist.setCurrentIndex(i);
    }
    AudioItem item = null;
    // Get the correct item from the adapter, which is the one currently shown.
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if (adapter != null) {
      item = adapter.getItem(i);
    }
    if (item != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, Audio427079.this, audioService.getClass());
        intent.putExtra("com.mivorio.dev695461.app856365.extra.TRACK_INDEX", i);
        startService(intent);
        titleView = null;
        if (!serviceBound) {
          bindPending = true;
          bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        else {
          updatePlaybackUi();
        }
      }
    }
  }

  /**
   * Handles the AudioService binding. On connect it stores the service, refreshes the UI,
   * reconciles which playlist object the service and the activity hold, and then starts any
   * pending automatic play.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;
      updatePlaybackUi();
      if (audioService != null) {
        if (isPlaylistActive()) {
          // When this list is active and paused, the time label blinks.
          if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
            if (blinkTimer != null) {
              blinkTimer.start();
            }
          }
        }
      }
      // If the service already holds a non-empty list that isSameAs this one, the activity adopts
      // the service's object, so the current index and state the service has moved on are shown
      // here. If the service holds a different non-empty list, neither side is changed.
      if (playlist != null && audioService != null) {
        Playlist p = audioService.getPlaylist();
        if (p != null && p.size() != 0) {
          if (playlist.isSameAs(p)) {
            playlist = p;
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(p);
            }
          }
        }
        else {
          // Reached when the service has no playlist or an empty one, so this activity's list
          // becomes the service's list without starting playback.
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
        }
        // An explicit track from the intent takes priority over the generic start of track 0, and
        // both flags are cleared so the auto-start happens once.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoStartPending = false;
        }
        else if (autoStartPending) {
          playTrack(0);
          autoStartPending = false;
        }
      }
      // The icons are read from preferences rather than from the service, so they match what the
      // menu shows.
      setShuffleIcon(getShuffleMode());
      setRepeatIcon(getRepeatMode());
    }

    // Only the bound flag is cleared; the audioService reference is kept until onDestroy sets it
    // to null.
    @Override
    public final void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };

  /**
   * On connect, the cache service is stored, the current cache file name is set, and the cache
   * state is loaded from this activity's own data file. On disconnect, the flag and the controller
   * are dropped.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheBound = true;
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.load("Audio427079_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      cacheController = null;
    }
  };


  /**
   * Called when the user returns from the system write-settings screen. If access was granted and
   * a request is still pending, the flow continues with the storage permission step; otherwise the
   * pending request is discarded.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case RC_SETTINGS_WRITE:
        if (canWriteSettings()) {
          if (permissionRequest != -1 && permissionTrack != -1) {
            requestStorageAndSet(permissionRequest, permissionTrack);
          }
        }
        else {
          permissionRequest = -1;
          permissionTrack = -1;
        }
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Below API 23 there is no runtime write-settings permission, so the answer there is true.
   */
  private boolean canWriteSettings() {
    boolean b = true;
    if (Build.VERSION.SDK_INT >= 23) {
      b = Settings.System.canWrite(this);
    }
    return b;
  }

  /**
   * Counts as telephony whenever the TelephonyManager is unavailable; false is returned only when
   * it reports PHONE_TYPE_NONE.
   */
  private boolean hasTelephony() {
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (tm != null) {
      if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
        return false;
      }
    }
    return true;
  }

  /**
   * Second step of the set-as-sound flow on API 23 and above. The track is remembered, the reason
   * is explained, and on OK the system write-settings page for this package opens with
   * RC_SETTINGS_WRITE, whose result reaches onActivityResult.
   */
  private void requestWriteSettings(int rst, int track) {
    permissionRequest = rst;
    permissionTrack = track;
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.mivorio.dev695461.app856365"));
            startActivityForResult(intent, RC_SETTINGS_WRITE);
            break;
          default:
            permissionRequest = -1;
            permissionTrack = -1;
            break;
        }
      }
    };
    showChoiceDialog(getString(R.string.write_settings_permission_request), listener, new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        permissionRequest = -1;
        permissionTrack = -1;
      }
    });
  }

  /**
   * Group ids for the row context menu. onContextItemSelected also handles the bare values 14, 15
   * and 18, which have no named constant here.
   */
  private final int CM_RINGTONE = 1;
  private final int CM_NOTIFICATION = 2;
  private final int CM_ALARM = 3;
  private final int CM_SHARE = 4;
  private final int CM_INFO = 6;
  private final int CM_DOWNLOAD = 11;
  private final int CM_QUEUE_DOWNLOAD = 12;
  private final int CM_CANCEL_DOWNLOAD = 13;
  private final int CM_PAUSE = 16;
  private final int CM_STOP = 17;
  private final int CM_DELETE = 19;

  /**
   * Ids for managed dialogs. showDialog creates them once through onCreateDialog and refills them
   * through onPrepareDialog on every show.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_PROGRESS = 3;

  /**
   * Each tick shows or hides the current-time label, alternating with blinkVisible, to mark paused
   * playback. Ticks before currentTimeView has been found do nothing.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      if (currentTimeView != null) {
        if (blinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        }
        else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Pulls the position from the service once per second. It reschedules itself only while the
   * service reports playing, so after a pause or stop the loop ends on its next run.
   */
  private Runnable progressRunnable = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int pos = audioService.getPosition();
          if (pos != -1) {
            seekBar.setProgress(pos);
            setCurrentTime(TimeFormat.format(pos));
          }
          else {
            seekBar.setProgress(pos);
            setCurrentTime("0:00");
          }
          // Returning here is what ends the one-second polling loop once playback is no longer
          // running.
          if (!audioService.isPlaying()) return;
          seekBar.postDelayed(progressRunnable, 1000);
        }
      }
    }
  };

  /**
   * Syncs the seek bar, times, title and play/pause with the service. When this playlist is not
   * the active one everything is reset to zero and the time label stops blinking.
   */
  private void updatePlaybackUi() {
    // The seek bar is looked up again on each call because onStop sets the field to null.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlaylistActive()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          // The title is refetched from the service only when there is no cached view, no status
          // text, or the placeholder is still shown, so an error message or other text already set
          // is not overwritten on every refresh.
          if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int pos = audioService.getPosition();
          if (pos != -1) {
            seekBar.setProgress(pos);
            setCurrentTime(TimeFormat.format(pos));
          }
          else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
          int dur = audioService.getDuration();
          if (dur != -1) {
            setTotalTime(TimeFormat.format(dur));
          }
          else {
            setTotalTime("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000);
          }
        }
        else {
          seekBar.setProgress(0);
        }
        // A new listener replaces the previous one on every refresh. Only user drags are acted on:
        // the service seeks only while this playlist is active, and the time label follows the
        // thumb.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
              if (audioService != null) {
                if (isPlaylistActive()) {
                  audioService.seekTo(progress);
                }
                setCurrentTime(TimeFormat.format(progress));
              }
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar seekBar) {

          }

          @Override
          public final void onStopTrackingTouch(SeekBar seekBar) {

          }
        });
        setPlayPauseVisible(audioService.isPlaying());
      }
      else {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        setPlayPauseVisible(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();
        // Redraws the rows so nothing in this list is still drawn as playing once another playlist
        // owns the service.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Stops the blink with the label visible; does nothing until currentTimeView has been found.
   */
  private void stopBlinking() {
    if (blinkTimer != null) {
      if (currentTimeView != null) {
        blinkTimer.stop();
        currentTimeView.setVisibility(View.VISIBLE);
      }
    }
  }


  /**
   * A named private file shared by the shuffle and repeat settings, separate from the
   * getPreferences file that holds the list position.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.mivorio.dev695461.app856365.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Reads PLAYLIST_MODE with SEQUENTIAL as the default. Enum.valueOf throws
   * IllegalArgumentException for a string that is not a constant name, so values stored under this
   * key must come from mode.name(), as setShuffleMode writes them.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (mode == null) {
      if (playlist != null) {
        return playlist.shuffleMode;
      }
      if (audioService != null) {
        return audioService.getShuffleMode();
      }
      else {
        return Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  /**
   * Reads REPEAT_MODE with OFF as the default. As with shuffle, the stored string must be a
   * RepeatMode constant name or valueOf throws.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode mode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (mode == null) {
      if (playlist != null) {
        return playlist.repeatMode;
      }
      if (audioService != null) {
        return audioService.getRepeatMode();
      }
      else {
        return Playlist.RepeatMode.OFF;
      }
    }
    return mode;
  }

  /**
   * True for a non-null url that differs from lastHtml. In the DIALOG_PROGRESS branch this decides
   * whether a live stream's info is fetched remotely or shown with empty stream details.
   */
  private boolean isNewHtml(String newHtml) {
    return newHtml != null && !newHtml.equals(lastHtml);
  }

  /**
   * Stores the first fully visible row, using 0 when no row is fully visible, together with the
   * playlist's player state and current index. refreshPlaylistView scrolls back to listIndex, so
   * calling this before a refresh or on pause keeps the list in place.
   */
  private void savePosition() {
    if (layoutManager != null) {
      int position = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == -1) {
        position = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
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
  }

  /**
   * True only when the service exists, this activity has a playlist, and the service's playlist
   * isSameAs it. Most playback UI updates and control actions are gated on this.
   */
  private boolean isPlaylistActive() {
    if (audioService != null && playlist != null) {
      Playlist p = audioService.getPlaylist();
      return playlist.isSameAs(p);
    }
    return false;
  }

  /**
   * Asks the playlist manager service to load this activity's JSON playlist with the given maximum
   * age. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
   * PlaylistManagerReceiver.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent = new Intent("com.mivorio.dev695461.app856365.Audio427079.PlaylistManager.action.LOAD", null, this, Audio427079_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.FILENAME", "Audio427079_playlist.json");
    intent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Returns "audio_event".
   */
  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Request code for the write-settings screen, kept apart from the permission request codes 1 to
   * 3 that onRequestPermissionsResult handles.
   */
  private final int RC_SETTINGS_WRITE = 50;

  /**
   * Saved and restored under "LastBad7Html" and compared by isNewHtml.
   */
  volatile String lastHtml;

  /**
   * Clears the in-flight task and item first, so a later cancel or destroy does not act on a
   * finished fetch. The UI work is then posted to uiHandler, which keeps it on the main thread
   * whatever thread makes this call.
   */
  void showTrackInfo(final AudioItem item, final ShoutcastInfo si) {
    trackInfoTask = null;
    trackInfoItem = null;
    if (uiHandler != null) {
      // The progress dialog is removed, not just dismissed, so the next
      // showDialog(DIALOG_PROGRESS) recreates it and runs onPrepareDialog again to start a new
      // fetch.
      uiHandler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(DIALOG_PROGRESS);
          // Stream details are shown only for a real result; ShoutcastInfo.empty() is compared by
          // identity.
          if (si != null && si != ShoutcastInfo.empty()) {
            // With a song title, the dialog title becomes the item title, a blank line, then the
            // song; for example "Radio\n\nTune" where the separator is "\n".
            String eol = System.getProperty("line.separator");
            if (si.getSongTitle().length() > 0) {
              trackInfoTitle = item.title + eol + eol + si.getSongTitle();
            }
            else {
              trackInfoTitle = item.title;
            }
            // Builds five lines: status (online when si.online is non-zero), current and unique
            // listeners, peak listeners, maximum listeners, and bitrate.
            trackInfoShoutcast = getString(si.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol;
            trackInfoShoutcast += getString(R.string.metadata_current_listeners, Integer.valueOf(si.currentListeners), Integer.valueOf(si.uniqueListeners)) + eol;
            trackInfoShoutcast += getString(R.string.metadata_peak_listeners, Integer.valueOf(si.peakListeners)) + eol;
            trackInfoShoutcast += getString(R.string.metadata_max_listeners, Integer.valueOf(si.maxListeners)) + eol;
            trackInfoShoutcast += getString(R.string.metadata_bitrate, Integer.valueOf(si.bitrate));
          }
          else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          // Each new info dialog starts scrolled to the top; a saved scroll offset applies only
          // when restoring after recreation.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          // The return value is discarded.
          isNewHtml(item.url);
        }
      });
    }
  }

  /**
   * Reacts to the playlist manager: a loaded or expanded playlist replaces the current one, a
   * failed load triggers an expansion, and an expansion error hides the refresh spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev695461.app856365.Audio427079.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // allowPlay is computed against the old playlist before it is replaced. For example, no
        // service gives false, a service with no playlist gives true, and a service playing a list
        // not isSameAs this one gives false. When it is true, audioService is non-null.
        boolean allowPlay = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
        // Modes are read from preferences first, so the incoming playlist takes the user's stored
        // shuffle and repeat settings rather than whatever it was saved with.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist p = Audio427079_PlaylistManager.getCurrentPlaylist();
        if (p != null) {
          playlist = p;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          applyPlaylistFromManager(playlist);
          refreshPlaylistView();
          setShuffleIcon(getShuffleMode());
          setRepeatIcon(getRepeatMode());
          // A loaded playlist is saved back straight away; the expanded branch does not do this,
          // because the expand request already asks the manager to save after expanding.
          savePlaylist();
          if (allowPlay == true) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          updatePlaybackUi();
          if (audioService != null) {
            if (isPlaylistActive()) {
              if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (blinkTimer != null) {
                  blinkTimer.start();
                }
              }
            }
          }
        }
      }
      else if ("com.mivorio.dev695461.app856365.Audio427079.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No stored playlist could be used, so the list is rebuilt through the manager, which
        // shows the refresh spinner.
        expandPlaylist();
      }
      else if ("com.mivorio.dev695461.app856365.Audio427079.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean allowPlay = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist p = Audio427079_PlaylistManager.getCurrentPlaylist();
        if (p != null) {
          playlist = p;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          applyPlaylistFromManager(playlist);
          refreshPlaylistView();
          setShuffleIcon(getShuffleMode());
          setRepeatIcon(getRepeatMode());
          if (allowPlay == true) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        // The spinner is hidden even when the manager has no current playlist, so a failed expand
        // does not leave it running.
        hideRefreshProgress();
      }
      else if ("com.mivorio.dev695461.app856365.Audio427079.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }
      else if ("com.mivorio.dev695461.app856365.Audio427079.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The STATUS extra must name a PlaylistStatus constant or valueOf throws; only
        // ERROR_EXPANDING changes anything on screen.
        String status = intent.getStringExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.STATUS");
        if (status != null) {
          PlaylistStatus ps = PlaylistStatus.valueOf(status);
          switch (ps) {
            case ERROR_EXPANDING:
              hideRefreshProgress();
              break;
            case ERROR_LOADING:
              break;
            case ERROR_SAVING:
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Passes a freshly loaded playlist to the service without losing its place. If the service plays
   * a list not equal to the old one but isSameAs the new one, the current index is carried over.
   * If the service plays an unrelated list, the method returns and leaves it alone. With no
   * service playlist, p is simply handed over.
   */
  private void applyPlaylistFromManager(Playlist p) {
    if (audioService == null) return;
    if (p == null) return;
    Playlist playing = audioService.getPlaylist();
    if (playing != null) {
      Playlist.checkState();
      if (!playing.isEqualTo(playlist)) {
        if (playing.isSameAs(p)) {
          // The playing list's own index is trusted only when its item still matches the service's
          // current item. Otherwise the new list is searched for that item, first by item and then
          // by url; for example, an item found only by url at row 4 makes index 4.
          int index = playing.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(playing.getItem(index), audioService.getCurrentItem())) {
            AudioItem ai = audioService.getCurrentItem();
            index = -1;
            if (ai != null) {
              index = p.indexOf(ai);
              if (index == -1) {
                index = p.indexOf(ai.url);
              }
            }
          }
          // An index of -1 or one outside the new list leaves p's current index unchanged.
          if (p.isValidIndex(index)) {
            p.setCurrentIndex(index);
          }
        }
        else {
          // The service is playing a list unrelated to this one, so it is not given this playlist.
          return;
        }
      }
      // Copying the service's state means a paused or playing track shows that way in the reloaded
      // list.
      p.playerState = audioService.getPlayerState();
    }
    audioService.setPlaylist(p);
    audioService.startPosition = 0;
  }


  /**
   * Every broadcast is ignored unless this activity's playlist is the one the service holds, so
   * another list's playback never changes this screen.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlaylistActive()) return;
      if ("com.mivorio.dev695461.app856365.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.mivorio.dev695461.app856365.extra.STATE");
        intent.getIntExtra("com.mivorio.dev695461.app856365.extra.PLAYER_TYPE", 0);
        // The STATE extra must be the name of a PlayerState constant. Paused starts the blinking;
        // playing, preparing and stopped stop it.
        switch (AudioService.PlayerState.valueOf(state)) {
          case Paused:
            setPlayPauseVisible(false);
            if (blinkTimer != null) {
              blinkTimer.start();
            }
            break;
          case Playing:
            updatePlaybackUi();
            setPlayPauseVisible(true);
            stopBlinking();
            break;
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            setPlayPauseVisible(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          case Stopped:
            // Stopped can arrive after onStop set seekBar to null and before updatePlaybackUi
            // found it again, so it is looked up here before resetting.
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            setPlayPauseVisible(false);
            stopBlinking();
            // A stopped player clears the title unless it is already empty or the no_track
            // placeholder.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          default:
            break;
        }
        // Every state change redraws the rows, which may mark the playing track differently.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.mivorio.dev695461.app856365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // An empty text becomes the no_track placeholder. For example, when the player is stopped
        // and the title shows "Song", a non-empty text still becomes "", so the title is blanked
        // rather than showing a stale track.
        String nowPlayingText = intent.getStringExtra("com.mivorio.dev695461.app856365.extra.NOW_PLAYING_TEXT");
        if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
          nowPlayingText = getString(R.string.no_track);
        }
        else if (audioService != null) {
          if (audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
            if (!(statusText == null || statusText.equals(getString(R.string.no_track)))) {
              nowPlayingText = "";
            }
          }
        }
        setTrackTitle(nowPlayingText);
      }
      else if ("com.mivorio.dev695461.app856365.broadcast.POSITION_CHANGED".equals(action)) {
        // Position updates are dropped while seekBar is null, for example before updatePlaybackUi
        // has run after a restart.
        if (seekBar != null) {
          int position = intent.getIntExtra("com.mivorio.dev695461.app856365.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormat.format(position));
        }
      }
      else if ("com.mivorio.dev695461.app856365.broadcast.TRACK_CHANGED".equals(action)) {
      }
      else if ("com.mivorio.dev695461.app856365.broadcast.ERROR".equals(action)) {
        // A player error replaces the track title with the message.
        String error = intent.getStringExtra("com.mivorio.dev695461.app856365.extra.ERROR_MESSAGE");
        if (error != null) {
          setTrackTitle(error);
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev695461.app856365.SetRingtoneService.RINGTONE_SET".equals(action)) {
      }
      else if ("com.mivorio.dev695461.app856365.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Puts an empty playlist shell, carrying the stored modes and this class name as id, into the
   * manager's static slot. It then sends EXPAND with the four resource array ids, so the manager
   * fills the list in the background and saves it, and shows the refresh spinner until
   * PLAYLIST_EXPANDED or ERROR arrives.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev695461.app856365.Audio427079.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio427079_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Audio427079/playlist_856365_695461_427079";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.id = getClass().getName();
    // The manager takes the playlist from this static slot, so it must be set before the service
    // is started.
    Audio427079_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.FILES_RES_ID", R.array.Audio427079_track_files);
    intent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio427079_track_titles);
    intent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio427079_track_descriptions);
    intent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio427079_track_types);
    intent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.FILENAME", "Audio427079_playlist.json");
    intent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshProgress();
  }

  /**
   * If the options menu does not exist yet, the request is kept in progressPending and
   * onCreateOptionsMenu shows the spinner once it has found refreshItem.
   */
  private void showRefreshProgress() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
      progressPending = false;
    }
    else {
      progressPending = true;
    }
  }

  /**
   * Also clears progressPending, so a later menu rebuild does not bring back a spinner that was
   * meant to stop.
   */
  private void hideRefreshProgress() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
    }
    progressPending = false;
  }

  /**
   * Like expandPlaylist, this passes the playlist through the manager's static slot before
   * starting the SAVE action.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev695461.app856365.Audio427079.PlaylistManager.action.SAVE", null, this, Audio427079_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev695461.app856365.PlaylistManager.extra.FILENAME", "Audio427079_playlist.json");
    Audio427079_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Creates the adapter on the first call, with this activity as context, click listener and
   * context-menu listener; later calls only swap in the new playlist. It then restores the saved
   * scroll row and, when the service is present, runs a pending automatic play.
   */
  private void refreshPlaylistView() {
    if (recyclerView == null) return;
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio427079));
    }
    else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
    if (playlist != null) {
      if (audioService != null) {
        if (autoPlayTrack >= 0) {
          boolean allowPlay = playlist.isSameAs(audioService.getPlaylist());
          // && binds tighter than ||: playback starts when the service is stopped, or when it is
          // paused on a playlist that does not match this one.
          if (audioService.isStopped() || audioService.isPaused() && !allowPlay) {
            playTrack(autoPlayTrack);
          }
          // The requested track is consumed even when it was not played, so a later refresh does
          // not start it unexpectedly.
          autoPlayTrack = -1;
        }
        else {
          if (autoStartPending) {
            boolean allowPlay = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !allowPlay) {
              playTrack(0);
            }
          }
          else {
            // Nothing is pending, so the method returns before clearing autoStartPending.
            return;
          }
        }
        autoStartPending = false;
      }
    }
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * A paletteColor of -1 leaves the controls bar background unchanged; the dominant colour always
   * goes to applyThemeColor, and white there means the toolbar theme's primary colour.
   */
  @Override
  protected void onToolbarSwatchReady(int paletteColor, int dominantColor) {
    if (paletteColor != -1) {
      toolbarColor = paletteColor;
      // set music controls bar color
      LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColor(dominantColor);
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio427079_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * Setup order matters: the music controls stub is inflated before any control is looked up, the
   * buttons are wired, the list is prepared, saved state is restored, and then the playlist is
   * loaded, expanded or built. Nothing is played from here; playback waits for the service
   * connection or for refreshPlaylistView.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    boolean showTrackInfo = false;
    super.onCreate(savedInstanceState);
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio427079_activity_title);
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // NO_ID lets the inflated controls keep the id from their own layout instead of taking one
      // from the stub.
      stub.setInflatedId(android.view.View.NO_ID);
      if (stub.inflate() == null) {
        stub.setVisibility(android.view.View.GONE);
      }
    }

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
    ImageButton button = (ImageButton) findViewById(R.id.prev);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.next);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setOnClickListener(this);
    }
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (appId == -1) {
      appId = AppInfo.getAppNameId(this);
    }
    // Restores the track info dialog and refresh state after recreation. A saved
    // "GettingTrackInfo" item means a fetch was still running, so the info dialog is treated as
    // needing to show again.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showTrackInfo = showingTrackInfo;
      lastHtml = savedInstanceState.getString("LastBad7Html");
      trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (trackInfoItem != null) {
        showTrackInfo = true;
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
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    // AutoPlayTrack is read only on a fresh start, so a rotation does not start the track again.
    Intent intent = getIntent();
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoStartPending = false;
    // While the manager is already loading or expanding, its broadcast will deliver the playlist,
    // so no new request is sent.
    if (!Audio427079_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio427079_track_types, R.array.Audio427079_track_files);
      if (playlistExpandable) {
        refreshNeeded = true;
        // The maximum age is 0 when the track info dialog is being restored, and otherwise 24 * 60
        // * 60 * 1000 = 86,400,000 ms, which is one day.
        loadPlaylist(showingTrackInfo || showTrackInfo ? 0 : 24 * 60 * 60 * 1000);
      }
      else {
        // Without expansion, the playlist is built directly from the four resource arrays and
        // shown at once, without the manager.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio427079/playlist_856365_695461_427079";
        Playlist.PlaylistExpander withTracks = expander.addTracks(this, R.array.Audio427079_track_files, R.array.Audio427079_track_titles, R.array.Audio427079_track_descriptions, R.array.Audio427079_track_types);
        withTracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
        withTracks.shuffleMode = getShuffleMode();
        withTracks.repeatMode = getRepeatMode();
        withTracks.id = getClass().getName();
        playlist = withTracks.build();
        refreshPlaylistView();
      }
    }
    else {
      // On a fresh start expandability is worked out here; after recreation it was restored from
      // saved state.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio427079_track_types, R.array.Audio427079_track_files);
        refreshNeeded = playlistExpandable;
      }
      if (Audio427079_PlaylistManager.isExpanding(this)) {
        showRefreshProgress();
      }
    }
    // Makes the hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    // Load the ads in the content layout
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
    // Gives the controls the toolbar theme's primary colour until onToolbarSwatchReady supplies a
    // palette.
    applyThemeColor(Color.WHITE);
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
  protected void onUserLeaveHint() {
  }

  /**
   * Shows share as a permanent action with its icon. It keeps the refresh item only when
   * refreshNeeded, and caches refreshItem so showRefreshProgress can put a spinner on it, applying
   * a spinner request that came before the menu existed.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (showShare) {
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
    if (refreshNeeded) {
      refreshItem = menu.findItem(R.id.refresh);
      if (progressPending) {
        showRefreshProgress();
      }
    }
    else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels a running info fetch and stops the blink timer so neither touches this activity after
   * it is gone; the audioService reference is also dropped here.
   */
  @Override
  protected void onDestroy() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;
    audioService = null;
    blinkTimer.stop();
    super.onDestroy();
  }

  /**
   * Handled items return true; items left unhandled go to super. The shuffle entries change the
   * mode but still set handled to false, so super is also offered them.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    boolean handled = true;
    switch (id) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      case R.id.refresh:
        savePosition();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        }
        else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        }
        else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        }
        else {
          handled = false;
        }
        break;
      case R.id.share:
        Intent intent = null;
        String listeningText = "";
        // Prefers what the service reports as now playing, appending the url for web links.
        // Without a service track, the local current item is used, and the app name is the last
        // fallback. The service text is used even when the service is playing another playlist.
        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            listeningText = getString(R.string.listening_to, title);
          }
          AudioItem ai = audioService.getCurrentItem();
          if (ai != null && ai.isWebLink()) {
            String extra = ai.url;
            if (listeningText.length() > 0) {
              listeningText += " ";
            }
            listeningText += extra;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
          listeningText = getListeningText(playlist.getCurrentItem());
        }
        // No track text was found, so the message names the app instead.
        if (listeningText.length() == 0) {
          listeningText = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
        }
        intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningText);
        startActivity(intent);
        break;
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
          Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio427079.this, audioService.getClass());
          startService(stopIntent);
        }
        break;
      default:
        handled = false;
        break;
    }
    if (handled == false) {
      if (super.onOptionsItemSelected(item)) {
        return true;
      }
    }
    else {
      return true;
    }
    return false;
  }

  /**
   * Saving here means the list position and current track survive both leaving the screen and
   * recreation.
   */
  @Override
  protected void onPause() {
    super.onPause();
    savePosition();
    retainingConfig = false;
  }

  /**
   * Set in onRetainCustomNonConfigurationInstance, which the platform calls when the activity is
   * being recreated for a configuration change, and cleared again in onPause.
   */
  private boolean retainingConfig;

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * For an expandable playlist the list is refreshed on return. If the last manager step was an
   * expansion, it runs again; if the list was saved, it is reloaded when no older than one day
   * (86,400,000 ms).
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.resume();
      PlaylistStatus status = Audio427079_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(24 * 60 * 60 * 1000);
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

  /**
   * Besides the dialog texts and flags, the info dialog's scroll offset is captured from its
   * scroll view, but only while the dialog is showing and its view exists.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (trackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    outState.putString("LastBad7Html", lastHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // When the dialog is not showing, no scroll key is written, and onCreate then restores
    // trackInfoScrollY as 0.
    if (showingTrackInfo) {
      if (trackInfoView != null) {
        final View scrollito = trackInfoView.findViewById(R.id.scrollview);
        if (scrollito != null) {
          trackInfoScrollY = scrollito.getScrollY();
          outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", progressPending);
    outState.putBoolean("NeedRefreshAction", refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Text shown by the track info dialog, filled by showTrackInfo or restored in onCreate and read
   * by onPrepareDialog; an empty or null section is hidden.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  private View trackInfoView;
  int trackInfoScrollY;
  /**
   * Non-null while info for this item is being fetched; it is saved under "GettingTrackInfo" so a
   * recreated activity can show the dialog again.
   */
  AudioItem trackInfoItem;
  /**
   * The running fetch, kept so that cancelling the progress dialog or destroying the activity can
   * stop it.
   */
  TrackInfoTask trackInfoTask;

  /**
   * For DIALOG_TRACK_INFO it fills the saved texts into the inflated view; for DIALOG_PROGRESS it
   * starts the background fetch for trackInfoItem. The fetch therefore starts each time the
   * progress dialog is shown, not when it is created.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case DIALOG_TRACK_INFO:
        if (showingTrackInfo) {
          if (trackInfoView != null) {
            // A missing or empty title is replaced by the track_has_no_title string, so the dialog
            // never opens without one.
            TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
              if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                titleView.setText(trackInfoTitle);
              }
              else {
                titleView.setText(getString(R.string.track_has_no_title));
              }
            }
            // Artist, album, year, stream details and description follow one rule: the heading,
            // divider and text are shown together when the text is non-empty and are all gone
            // otherwise.
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistDiv = trackInfoView.findViewById(R.id.artist_line);
            TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
              if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
              }
              if (artistDiv != null) {
                artistDiv.setVisibility(View.VISIBLE);
              }
              if (artistView != null) {
                artistView.setText(trackInfoArtist);
                artistView.setVisibility(View.VISIBLE);
              }
            }
            else {
              if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
              }
              if (artistDiv != null) {
                artistDiv.setVisibility(View.GONE);
              }
              if (artistView != null) {
                artistView.setVisibility(View.GONE);
              }
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumDiv = trackInfoView.findViewById(R.id.album_line);
            TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
              if (albumHeading != null) {
                albumHeading.setVisibility(View.VISIBLE);
              }
              if (albumDiv != null) {
                albumDiv.setVisibility(View.VISIBLE);
              }
              if (albumView != null) {
                albumView.setText(trackInfoAlbum);
                albumView.setVisibility(View.VISIBLE);
              }
            }
            else {
              if (albumHeading != null) {
                albumHeading.setVisibility(View.GONE);
              }
              if (albumDiv != null) {
                albumDiv.setVisibility(View.GONE);
              }
              if (albumView != null) {
                albumView.setVisibility(View.GONE);
              }
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearDiv = trackInfoView.findViewById(R.id.year_line);
            TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {

              if (yearHeading != null) {
                yearHeading.setVisibility(View.VISIBLE);
              }
              if (yearDiv != null) {
                yearDiv.setVisibility(View.VISIBLE);
              }
              if (yearView != null) {
                yearView.setText(trackInfoYear);
                yearView.setVisibility(View.VISIBLE);
              }
            }
            else {
              if (yearHeading != null) {
                yearHeading.setVisibility(View.GONE);
              }
              if (yearDiv != null) {
                yearDiv.setVisibility(View.GONE);
              }
              if (yearView != null) {
                yearView.setVisibility(View.GONE);
              }
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastDiv = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {

              if (shoutcastHeading != null) {
                shoutcastHeading.setVisibility(View.VISIBLE);
              }
              if (shoutcastDiv != null) {
                shoutcastDiv.setVisibility(View.VISIBLE);
              }
              if (shoutcastView != null) {
                shoutcastView.setText(trackInfoShoutcast);
                shoutcastView.setVisibility(View.VISIBLE);
              }
            }
            else {
              if (shoutcastHeading != null) {
                shoutcastHeading.setVisibility(View.GONE);
              }
              if (shoutcastDiv != null) {
                shoutcastDiv.setVisibility(View.GONE);
              }
              if (shoutcastView != null) {
                shoutcastView.setVisibility(View.GONE);
              }
            }
            View descHeading = trackInfoView.findViewById(R.id.description_heading);
            View descDiv = trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
              if (descHeading != null) {
                descHeading.setVisibility(View.VISIBLE);
              }
              if (descDiv != null) {
                descDiv.setVisibility(View.VISIBLE);
              }
              if (descriptionView != null) {
                descriptionView.setText(trackInfoDescription);
                descriptionView.setVisibility(View.VISIBLE);
              }
              else break;
              // The scroll is restored only when there is a description to scroll through; without
              // a description view the case ends early.
              final ScrollView scrollito = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollito != null) {
                // Posting defers the scroll until after the new text has been laid out, since
                // scrolling before layout would be clamped to the old content height.
                scrollito.post(new Runnable() {
                  @Override
                  public final void run() {
                    scrollito.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
            else {
              if (descHeading != null) {
                descHeading.setVisibility(View.GONE);
              }
              if (descDiv != null) {
                descDiv.setVisibility(View.GONE);
              }
              if (descriptionView != null) {
                descriptionView.setVisibility(View.GONE);
              }
            }
          }
        }
        break;
      // Chooses how to fetch info. A live stream with a new url uses RemoteInfoTask; a live stream
      // with the same url opens with empty stream details; an asset uses AssetInfoTask; anything
      // else uses StreamInfoTask. Each task's callback ends in showTrackInfo.
      case DIALOG_PROGRESS:
        AudioItem item = trackInfoItem;
        if (item != null) {
          if (item.type.isLiveStream()) {
            if (isNewHtml(item.url)) {
              trackInfoItem = item;
              ShoutcastItemListener onLoadCallback = new ShoutcastItemListener(this, item);
              RemoteInfoTask rit = new RemoteInfoTask(onLoadCallback);
              trackInfoTask = rit;
              rit.execute(new String[]{item.url});
            }
            else {
              // The url matches the last one, so the dialog opens at once with no remote request.
              showTrackInfo(item, ShoutcastInfo.empty());
            }
          }
          else {
            trackInfoItem = item;
            TrackInfoReadyCallback onLoadCallback = new TrackInfoReadyCallback(this, item);
            if (item.isAsset()) {
              AssetInfoTask aif = new AssetInfoTask(onLoadCallback);
              trackInfoTask = aif;
              try {
                // Assets are opened relative to the playlist folder when there is one; for
                // example, folder "music" and url "a.mp3" open "music/a.mp3".
                String filename = item.url;
                String folder = playlist != null ? playlist.folder : null;
                if (folder != null && !"".equals(folder)) {
                  filename = folder + "/" + filename;
                }
                AssetFileDescriptor afd = getAssets().openFd(filename);
                aif.execute(new AssetFileDescriptor[]{afd});
              } catch (IOException e) {
                // If the asset cannot be opened, the fetch state is cleared and the info dialog is
                // posted through ShowTrackInfoRunnable for the item.
                e.printStackTrace();
                trackInfoTask = null;
                trackInfoItem = null;
                if (uiHandler != null) {
                  uiHandler.post(new ShowTrackInfoRunnable(this, item));
                }
              }
            }
            else {
              StreamInfoTask sit = new StreamInfoTask(onLoadCallback);
              trackInfoTask = sit;
              sit.execute(new String[]{item.url});
            }
          }
        }
        else {
          // With no item to fetch, TrackInfoFailedRunnable is posted instead.
          if (uiHandler != null) {
            uiHandler.post(new TrackInfoFailedRunnable(this));
          }
        }
        break;
    }
  }

  /**
   * The info view is inflated once and kept in trackInfoView so onPrepareDialog and
   * onSaveInstanceState can reach its children. OK and cancel both clear showingTrackInfo.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case DIALOG_TRACK_INFO:
        LayoutInflater factory = LayoutInflater.from(this);
        trackInfoView = factory.inflate(R.layout.audio_track_info, null);
        return new android.support.v7.app.AlertDialog.Builder(this)
                .setCancelable(true)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public final void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                  }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public final void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                  }
                })
                .create();
      case DIALOG_PROGRESS:
        ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.getting_track_info));
        pd.setIndeterminate(true);
        // Cancelling the spinner stops the fetch and removes the dialog, so the next request
        // builds a fresh one and onPrepareDialog starts a new task.
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              trackInfoItem = null;
              removeDialog(DIALOG_PROGRESS);
            }
          }
        });
        return pd;
    }
    return super.onCreateDialog(id);
  }

  /**
   * Checks the radio entries that match the stored modes, so the menu agrees with the indicator
   * icons.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null) {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem option = subMenu.findItem(id);
        if (option != null) {
          option.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu subMenu = repeatItem.getSubMenu();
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
            id = R.id.repeat_mode_off;
        }
        MenuItem option = subMenu.findItem(id);
        if (option != null) {
          option.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * These request codes match the rst values 1 to 3 that requestStorageAndSet switches on, so one
   * stored request code serves both the direct path and the permission callback.
   */
  private final int RC_RINGTONE = 1;
  private final int RC_NOTIFICATION = 2;
  private final int RC_ALARM = 3;

  /**
   * Only the first grant result is checked, since a single permission was requested. The pending
   * request is cleared on every path, including codes passed to super.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case RC_RINGTONE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAs(permissionTrack, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case RC_NOTIFICATION:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAs(permissionTrack, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case RC_ALARM:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAs(permissionTrack, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    permissionRequest = -1;
    permissionTrack = -1;
  }

  /**
   * Gives the user-facing name for the three RingtoneManager types used here and throws for any
   * other value.
   */
  private String getTypeName(int type) {
    switch (type) {
      case RingtoneManager.TYPE_ALARM:
        return getString(R.string.alarm_sound);
      case RingtoneManager.TYPE_NOTIFICATION:
        return getString(R.string.notification_sound);
      case RingtoneManager.TYPE_RINGTONE:
        return getString(R.string.ringtone);
    }
    throw new IllegalArgumentException("Invalid type: " + type);
  }

  /**
   * Items with id -1 skip straight to super. Any recognised group returns true even when its
   * action ends up doing nothing, and unknown groups go to super.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int i = item.getItemId();
    // The item id carries the list row and the group id carries the action, as set up in
    // onCreateItemContextMenu. An id of -1 goes straight to super.
    if (i != (-1)) {
      int t = item.getGroupId();
      AudioItem ai = null;
      Intent intent = null;
      switch (t) {
        // Showing the progress dialog is what starts the fetch: onPrepareDialog reads
        // trackInfoItem and launches the matching task.
        case CM_INFO:
          if (playlist != null) {
            ai = playlist.getItem(i);
            if (ai != null) {
              ai.type.isLiveStream();
              trackInfoItem = ai;
              showDialog(DIALOG_PROGRESS);
            }
          }
          break;
        // Ringtone, notification and alarm share one flow: write-settings access first on API 23
        // and above, then the storage permission, then setTrackAs with the row index.
        case CM_RINGTONE:
          if (ringtoneEnabled) {
            if (canWriteSettings()) {
              requestStorageAndSet(RC_RINGTONE, i);
            }
            else {
              requestWriteSettings(RC_RINGTONE, i);
            }
          }
          break;
        case CM_NOTIFICATION:
          if (notificationEnabled) {
            if (canWriteSettings()) {
              requestStorageAndSet(RC_NOTIFICATION, i);
            }
            else {
              requestWriteSettings(RC_NOTIFICATION, i);
            }
          }
          break;
        case CM_ALARM:
          if (alarmEnabled) {
            if (canWriteSettings()) {
              requestStorageAndSet(RC_ALARM, i);
            }
            else {
              requestWriteSettings(RC_ALARM, i);
            }
          }
          break;
        // The share text comes from the long-pressed row, not from the track that is playing, and
        // falls back to the app name when the row has nothing to show.
        case CM_SHARE:
          if (shareEnabled) {
            if (playlist != null) {
              ai = playlist.getItem(i);
              if (ai != null) {
                String listeningText = getListeningText(ai);
                if (listeningText.length() == 0) {
                  listeningText = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                }
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningText);
              }
              else {
                Toast.makeText(Audio427079.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            }
            else {
              Toast.makeText(Audio427079.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
              startActivity(intent);
            }
          }
          break;
        // Both values simply play the row.
        case 14:
        case 15:
          playTrack(i);
          getEventName();
          getActivityTitleForAnalytics();
          return true;
        // Pause and stop act only when the row is the current track of the list the service is
        // playing; other rows do nothing.
        case CM_PAUSE:
          if (audioService != null && playlist != null) {
            if (playlist.isSameAs(audioService.getPlaylist())) {
              boolean selectable = playlist.isCurrentIndex(i);
              if (selectable) {
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent iPause = new Intent(audioService.getPauseAction(), null, Audio427079.this, audioService.getClass());
                startService(iPause);
              }
            }
          }
          break;
        case CM_STOP:
          if (audioService != null && playlist != null) {
            if (playlist.isSameAs(audioService.getPlaylist())) {
              boolean selectable = playlist.isCurrentIndex(i);
              if (selectable) {
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent iStop = new Intent(audioService.getStopAction(), null, Audio427079.this, audioService.getClass());
                startService(iStop);
              }
            }
          }
          break;
        // Resets a row's saved progress to 0. For the current row of the active list the service
        // also seeks to 0; for other rows only the cache service's stored progress is reset, and
        // only if that service is bound.
        case 18:
          if (audioService != null && playlist != null) {
            boolean reset = false;
            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
              audioService.startPosition = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);
              if (audioCacheService != null) {
                audioCacheService.setProgress2(playlist.getUrl(i), 0);
              }
              reset = true;
            }
            else if (audioCacheService != null) {
              audioCacheService.setProgress2(playlist.getUrl(i), 0);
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
        // Uses the bound cache service directly when available, and otherwise sends a DELETE
        // intent with the url so the service handles it when it starts.
        case CM_DELETE:
          if (playlist != null) {
            ai = playlist.getItem(i);
            if (ai != null) {
              if (audioCacheService != null) {
                audioCacheService.deleteCached(ai.url);
              }
              else {
                Intent deleteIntent = new Intent("com.mivorio.dev695461.app856365.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.mivorio.dev695461.app856365.extra.FROM_URI", ai.url);
                startService(deleteIntent);
              }
            }
          }
          break;
        // Downloads a non-live track with auto-play. The cache service receives a PendingIntent
        // that later plays this row in AudioService and carries a second PendingIntent to reload
        // the playlist file first.
        case CM_DOWNLOAD:
          if (playlist != null) {
            ai = playlist.getItem(i);
            if (ai != null) {
              boolean downloadable = ai.isDownloadable();
              if (downloadable) {
                boolean live = ai.type.isLiveStream();
                if (!live) {
                  // Each PendingIntent gets a fresh request code from IdGenerator, so a second
                  // download does not match and replace an earlier PendingIntent with an equal
                  // intent.
                  int reqId = IdGenerator.next();
                  Playlist p = playlist;
                  String title = ai.title;
                  Intent playIntent = new Intent("com.mivorio.dev695461.app856365.audio.action.PLAY", null, this, AudioService.class);
                  playIntent.putExtra("com.mivorio.dev695461.app856365.extra.TRACK_INDEX", i);
                  playIntent.putExtra("com.mivorio.dev695461.app856365.extra.PLAYER_TYPE", 0);
                  if (p != null) {
                    playIntent.putExtra("com.mivorio.dev695461.app856365.extra.PLAYLIST_ID", p.id);
                  }
                  playIntent.putExtra("com.mivorio.dev695461.app856365.extra.PLAYLIST_MANAGER_PREFIX", Audio427079_PlaylistManager.getActionPrefix());
                  if (title != null && !title.isEmpty()) {
                    playIntent.putExtra("com.mivorio.dev695461.app856365.extra.TITLE", title);
                  }
                  Intent loadIntent = Audio427079_PlaylistManager.createLoadIntent(this, "Audio427079_playlist.json");
                  // The flags are 0, so any existing PendingIntent with the same request code and
                  // equal intent would be reused.
                  playIntent.putExtra("com.mivorio.dev695461.app856365.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                  PendingIntent pendingIntent = PendingIntent.getService(this, reqId, playIntent, 0);
                  if (pendingIntent != null) {
                    // A bound cache service gets the download directly; otherwise the same request
                    // goes through a DOWNLOAD intent with AUTOPLAY set.
                    if (audioCacheService != null) {
                      audioCacheService.download(ai.url, false, true, pendingIntent);
                    }
                    else {
                      Intent downloadIntent = new Intent("com.mivorio.dev695461.app856365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                      downloadIntent.putExtra("com.mivorio.dev695461.app856365.extra.FROM_URI", ai.url);
                      downloadIntent.putExtra("com.mivorio.dev695461.app856365.extra.AUTOPLAY", true);
                      downloadIntent.putExtra("com.mivorio.dev695461.app856365.extra.AUTOPLAY_INTENT", pendingIntent);
                      startService(downloadIntent);
                    }
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                  }
                  else {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  }
                }
              }
            }
          }
          break;
        // Queues a non-live downloadable track without auto-play, directly or through a DOWNLOAD
        // intent with AUTOPLAY false.
        case CM_QUEUE_DOWNLOAD:
          if (playlist != null) {
            ai = playlist.getItem(i);
            if (ai != null) {
              if (ai.isDownloadable() && !ai.type.isLiveStream()) {
                if (audioCacheService != null) {
                  audioCacheService.enqueueDownload(ai.url);
                }
                else {
                  Intent enqueueIntent = new Intent("com.mivorio.dev695461.app856365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  enqueueIntent.putExtra("com.mivorio.dev695461.app856365.extra.FROM_URI", ai.url);
                  enqueueIntent.putExtra("com.mivorio.dev695461.app856365.extra.AUTOPLAY", false);
                  startService(enqueueIntent);
                }
                return true;
              }
            }
          }
          break;
        // Cancelling needs the bound cache service; without one nothing happens and the case falls
        // through to return true.
        case CM_CANCEL_DOWNLOAD:
          if (playlist != null) {
            if (audioCacheService != null) {
              ai = playlist.getItem(i);
              if (ai != null) {
                audioCacheService.cancelDownload(ai.url);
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
    return super.onContextItemSelected(item);
  }

  /**
   * Background pass that checks each row's cache entry against files on disk and against what the
   * player is doing. It returns whether anything changed so onPostExecute can redraw the list.
   * Each loop stops early once the task is cancelled.
   */
  final class CacheSyncTask extends AsyncTask {
    /**
     * The task reads the activity's playlist and services through this field, from the background
     * thread.
     */
    Audio427079 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      boolean modified = false;
      if (activity.playlist != null && activity.audioCacheService != null) {
        // Used as they stand: wifiOnly decides whether a downloaded file may be confirmed on disk,
        // and autoCache whether queued items are sent for download.
        boolean wifiOnly = NetworkState.isCacheAllowed();
        boolean autoCache = NetworkState.isDownloadAllowed();
        if (activity.audioService != null) {
          // Worked out once per run; rows are compared with the service's current item only when
          // the service plays this playlist.
          boolean allowPlay = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          AudioItem ai = null;
          // While another playlist is playing, AudioItem.empty() takes the place of the current
          // item, so no row here counts as current.
          if (allowPlay) {
            ai = activity.audioService.getCurrentItem();
          }
          else {
            ai = AudioItem.empty();
          }
          for (int i = 0, l = activity.playlist.size(); i < l && !isCancelled(); ++i) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String fromUri = item.url;
              boolean currentItem = item.isSameAs(ai);
              // Rows without a loaded cache entry skip the cache checks but can still get a
              // playing or paused status below.
              if (activity.audioCacheService.isLoaded(fromUri)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                // A downloaded item stays marked downloaded only when wifiOnly is set and its cache
                // file exists; in every other case it is unmarked.
                if (cacheItem.downloaded) {
                  boolean isFile = false;
                  if (wifiOnly) {
                    String filename = cacheItem.fileName;
                    if (filename != null && filename.length() > 0) {
                      File file = new File(activity.audioCacheService.getCachePath(filename));
                      if (file.exists()) {
                        isFile = true;
                      }
                    }
                  }
                  if (isFile == false) {
                    activity.audioCacheService.setDownloaded(fromUri, false);
                    modified = true;
                  }
                }
                else {
                  // An entry not flagged as downloaded but in the DOWNLOADED state is resolved
                  // either way: flagged when its file exists (and wifiOnly is set), or reset to
                  // NONE.
                  CacheItem.CacheState state = cacheItem.state;
                  if (state == CacheItem.CacheState.DOWNLOADED) {
                    boolean isFile = false;
                    if (wifiOnly) {
                      String filename = cacheItem.fileName;
                      if (filename != null && filename.length() > 0) {
                        File file = new File(activity.audioCacheService.getCachePath(filename));
                        if (file.exists()) {
                          isFile = true;
                        }
                      }
                    }
                    if (isFile) {
                      activity.audioCacheService.setDownloaded(fromUri, true);
                    }
                    else {
                      activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                    }
                    modified = true;
                  }
                }
                // The state is read from the same cacheItem object after the changes above. A
                // QUEUED entry is sent for download only when autoCache allows it and the track is
                // downloadable and not live.
                CacheItem.CacheState state = cacheItem.state;
                if (autoCache && state == CacheItem.CacheState.QUEUED) {
                  boolean downloadable = item.isDownloadable();
                  if (downloadable) {
                    boolean live = item.type.isLiveStream();
                    if (!live) {
                      activity.audioCacheService.enqueueDownload(item.url);
                    }
                  }
                }
                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                  // Any row still marked PLAYING or STREAMING that is not the current item of the
                  // active list is set to STOPPED.
                  if (!allowPlay || !currentItem) {
                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                    modified = true;
                  }
                }
              }
              // The current row of the active list takes its status from the service: STREAMING or
              // PLAYING while playing, PAUSED while paused, and no change otherwise.
              if (allowPlay && currentItem) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                  }
                  else {
                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                  }
                  modified = true;
                }
                else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                  modified = true;
                }
              }
            }
          }
        }
        else {
          // Without the audio service only the downloaded-file checks run; no playing states are
          // touched.
          for (int i = 0, l = activity.playlist.size(); i < l && !isCancelled(); ++i) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String fromUri = item.url;
              if (activity.audioCacheService.isLoaded(fromUri)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                if (cacheItem.downloaded) {
                  boolean isFile = false;
                  if (wifiOnly) {
                    String filename = cacheItem.fileName;
                    if (filename != null && filename.length() > 0) {
                      File file = new File(activity.audioCacheService.getCachePath(filename));
                      if (file.exists()) {
                        isFile = true;
                      }
                    }
                  }
                  if (isFile == false) {
                    activity.audioCacheService.setDownloaded(fromUri, false);
                    modified = true;
                  }
                } else {
                  CacheItem.CacheState state = cacheItem.state;
                  if (state == CacheItem.CacheState.DOWNLOADED) {
                    boolean isFile = false;
                    if (wifiOnly) {
                      String filename = cacheItem.fileName;
                      if (filename != null && filename.length() > 0) {
                        File file = new File(activity.audioCacheService.getCachePath(filename));
                        if (file.exists()) {
                          isFile = true;
                        }
                      }
                    }
                    if (isFile) {
                      activity.audioCacheService.setDownloaded(fromUri, true);
                    } else {
                      activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                    }
                    modified = true;
                  }
                }
              }
            }
          }
        }
      }
      else if (activity.playlist != null) {
        AudioCacheService service = activity.audioCacheService;
      }
      return new Boolean(modified);
    }

    @Override
    protected final void onCancelled() {
    }

    /**
     * A cancelled task never redraws the list; a finished one redraws it only when a status
     * changed.
     */
    @Override
    protected final void onPostExecute(Object result) {
      Boolean modified = (Boolean) result;
      if (isCancelled() == false) {
        if (modified) {
          if (activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
      }
    }
  }

  /**
   * statusText is updated even when the title view cannot be found, so comparisons and saved state
   * still see the latest title.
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

  /**
   * Binds AudioService with its START action and registers the three receivers through
   * LocalBroadcastManager. The final updatePlaybackUi shows the idle state until
   * onServiceConnected refreshes it again.
   */
  @Override
  protected void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    // Only one bind is issued at a time; playTrack also binds when it finds no connection.
    if (serviceBound == false) {
      if (bindPending == false) {
        bindPending = true;
        Intent intent = new Intent("com.mivorio.dev695461.app856365.audio.action.START", null, this, AudioService.class);
        intent.putExtra("com.mivorio.dev695461.app856365.extra.PLAYER_TYPE", 0);
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      }
    }
    // Receivers are created only when onStop has released them, so each start registers each
    // receiver once.
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev695461.app856365.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev695461.app856365.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev695461.app856365.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev695461.app856365.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev695461.app856365.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev695461.app856365.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev695461.app856365.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        broadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev695461.app856365.Audio427079.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev695461.app856365.Audio427079.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev695461.app856365.Audio427079.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev695461.app856365.Audio427079.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev695461.app856365.Audio427079.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }
    updatePlaybackUi();
  }

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
   * the cache pass, unbinds and unregisters. The cached title view and seek bar are dropped so the
   * next start finds them again.
   */
  @Override
  protected void onStop() {
    super.onStop();
    if (playlistExpandable) {
      if (!Audio427079_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }
    if (cacheSync != null) {
      cacheSync.cancel(true);
      cacheSync = null;
    }
    // A bind still pending is released too, so a connection that was never completed is not left
    // open.
    if (serviceBound == true || bindPending == true) {
      unbindService(playerConnection);
      serviceBound = false;
      bindPending = false;
    }
    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    titleView = null;
    seekBar = null;
    hideRefreshProgress();
  }

  /**
   * Play hands this playlist to the service, even if another list was playing, and starts its
   * current row, or row 0 when there is no playlist. Previous and next go to the service only
   * while this list is active; otherwise they move the local index and redraw.
   */
  @Override
  public void onClick(View v) {
    if (v == null) return;
    switch (v.getId()) {
      case R.id.play:
        if (audioService != null) {
          audioService.setPlaylist(this.playlist);
          audioService.startPosition = 0;
          Intent iPlay = new Intent(audioService.getPlayAction(), null, Audio427079.this, audioService.getClass());
          int playTrack = playlist != null ? playlist.getCurrentIndex() : 0;
          iPlay.putExtra("com.mivorio.dev695461.app856365.extra.TRACK_INDEX", playTrack);
          iPlay.putExtra("com.mivorio.dev695461.app856365.extra.PLAYER_TYPE", 0);
          startService(iPlay);
          getEventName();
          getActivityTitleForAnalytics();
        }
        break;
      case R.id.pause:
        if (audioService != null) {
          Intent iPause = new Intent(audioService.getPauseAction(), null, Audio427079.this, audioService.getClass());
          startService(iPause);
        }
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio427079.this, audioService.getClass());
          startService(stopIntent);
        }
        break;
      case R.id.prev:
        if (isPlaylistActive()) {
          Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Audio427079.this, audioService.getClass());
          startService(prevIntent);
        }
        else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(Audio427079.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        break;
      case R.id.next:
        if (isPlaylistActive()) {
          Intent nextIntent = new Intent(audioService.getNextAction(), null, Audio427079.this, audioService.getClass());
          startService(nextIntent);
        }
        else if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(Audio427079.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        break;
      case R.id.indicator_shuffle:
        // Toggles between SEQUENTIAL and SHUFFLE, going by the stored preference rather than the
        // playlist object.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        break;
      case R.id.indicator_repeat:
        // Cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to OFF, toasting
        // the new setting each time.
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
        break;
    }
  }
}
