package com.mivorio.dev695461.app856365;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Audio427079 as the launcher opens it, one test per job of the screen. */
@RunWith(RobolectricTestRunner.class)
public class Audio427079Test
{
    private static final int SHARE = 4;
    private static final int TRACK_INFO = 6;

    private ScreenDriver driver;
    private ActivityController<Audio427079> controller;
    private Audio427079 screen;

    @Before
    public void open() throws Exception
    {
        driver = new ScreenDriver();
        controller = driver.open(Audio427079.class);
        screen = controller.get();
    }

    /** Stops the screen, which takes its receivers off the LocalBroadcastManager singleton that outlives the test. */
    @After
    public void close()
    {
        controller.pause().stop().destroy();
        driver.stop();
    }

    private View row(int position)
    {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list.getChildAt(position);
    }

    private String text(int id)
    {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id)
    {
        screen.findViewById(id).performClick();
        driver.runServices();
    }

    private void tap(int position)
    {
        row(position).performClick();
        driver.runServices();
    }

    private void menu(int id)
    {
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        driver.runServices();
    }

    private void contextMenu(int group, int position)
    {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Dialog dialog(int id)
    {
        return shadowOf(screen).getDialogById(id);
    }

    private String dialogText(int id)
    {
        TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private String shared()
    {
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private String stored(String key)
    {
        return screen.getSharedPreferences("com.mivorio.dev695461.app856365.AudioActivity", Context.MODE_PRIVATE).getString(key, null);
    }

    private Menu optionsMenu()
    {
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void showsItsPlaylistWithTheFeedExpanded()
    {
        String[] titles = {"Morning Silence", "Evening Silence", "Remote Silence", "Live Silence", "Episode One", "Episode Two"};
        for (int i = 0; i < titles.length; i++)
        {
            assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        }
        assertEquals(titles.length, ((RecyclerView) screen.findViewById(R.id.recycler)).getChildCount());
    }

    @Test
    public void playsATappedTrack()
    {
        tap(1);
        assertEquals(AudioService.PlayerState.Playing, driver.audioService.getPlayerState());
        assertEquals("Evening Silence", driver.audioService.getCurrentItem().title);
        assertEquals("Evening Silence", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void playButtonPlaysTheCurrentTrack()
    {
        click(R.id.next);
        click(R.id.next);
        click(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, driver.audioService.getPlayerState());
        assertEquals("Evening Silence", driver.audioService.getCurrentItem().title);
    }

    @Test
    public void pauseButtonPauses()
    {
        tap(0);
        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, driver.audioService.getPlayerState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void stopFromTheMenuStopsAndClearsTheTitle()
    {
        tap(0);
        driver.play(1000);
        menu(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, driver.audioService.getPlayerState());
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void previousAndNextMoveThroughThePlaylist()
    {
        tap(1);
        click(R.id.next);
        assertEquals("Remote Silence", driver.audioService.getCurrentItem().title);
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Morning Silence", driver.audioService.getCurrentItem().title);
        assertEquals(AudioService.PlayerState.Playing, driver.audioService.getPlayerState());
    }

    @Test
    public void seekBarSeeksThePlayingTrack()
    {
        tap(0);
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(ScreenDriver.TRACK_MILLIS, bar.getMax());
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2000, driver.audioService.getPosition());
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void shuffleButtonTogglesWithToastsAndKeepsTheMode()
    {
        tap(0);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", stored("PLAYLIST_MODE"));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, driver.audioService.getPlaylist().shuffleMode);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals("SEQUENTIAL", stored("PLAYLIST_MODE"));
    }

    @Test
    public void repeatButtonCyclesWithToastsAndKeepsTheMode()
    {
        tap(0);
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, driver.audioService.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals("ALL_TRACKS", stored("REPEAT_MODE"));
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals("OFF", stored("REPEAT_MODE"));
    }

    @Test
    public void menuSubmenusSetTheModesAndShowThemKeptAfterReopening()
    {
        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, driver.audioService.getRepeatMode());
        controller.pause().stop().destroy();
        controller = driver.open(Audio427079.class);
        screen = controller.get();
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, driver.audioService.getPlaylist().shuffleMode);
    }

    @Test
    public void refreshReadsThePodcastFeedAgain()
    {
        driver.server.put("/feed.xml", "application/rss+xml", ("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Silence</title>"
                + "<item><title>Episode Three</title><description>Third quiet episode</description>"
                + "<enclosure url=\"" + LocalServer.BASE + "/audio/episode2.mp3\" type=\"audio/mpeg\" length=\"0\"/></item>"
                + "</channel></rss>").getBytes(StandardCharsets.UTF_8));
        menu(R.id.refresh);
        assertEquals("Episode Three", ((TextView) row(4).findViewById(R.id.row_title)).getText().toString());
        assertEquals(5, ((RecyclerView) screen.findViewById(R.id.recycler)).getChildCount());
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAsset()
    {
        contextMenu(TRACK_INFO, 0);
        assertTrue(dialog(2).isShowing());
        assertEquals("Morning Silence", dialogText(R.id.title_text));
        assertEquals("Quiet Ensemble", dialogText(R.id.artist_text));
        assertEquals("Still Hours", dialogText(R.id.album_text));
        assertEquals("2001", dialogText(R.id.year_text));
        assertNull(dialogText(R.id.shoutcast_text));
        assertEquals("A quiet morning, bundled with the app", dialogText(R.id.description_text));
    }

    @Test
    public void trackInfoShowsTheShoutcastStatusOfALiveStream()
    {
        contextMenu(TRACK_INFO, 3);
        String eol = System.getProperty("line.separator");
        assertEquals("Live Silence" + eol + eol + "Silent Song", dialogText(R.id.title_text));
        assertEquals("Stream is online" + eol + "Listeners: 3 (5 unique)" + eol + "Peak listeners: 9" + eol
                + "Max listeners: 100" + eol + "Bitrate: 128 kbps", dialogText(R.id.shoutcast_text));
        assertEquals("A live stream of silence", dialogText(R.id.description_text));
    }

    @Test
    public void trackInfoOfAStreamWhoseStatusPageFailsShowsItWithoutStatusAndIsNotFetchedAgain()
    {
        driver.server.pages.remove("/7.html");
        contextMenu(TRACK_INFO, 3);
        assertEquals("Live Silence", dialogText(R.id.title_text));
        assertNull(dialogText(R.id.shoutcast_text));
        dialog(2).dismiss();
        driver.server.put("/7.html", "text/html", LocalServer.STATUS_PAGE.getBytes(StandardCharsets.UTF_8));
        contextMenu(TRACK_INFO, 3);
        assertEquals("Live Silence", dialogText(R.id.title_text));
        assertNull(dialogText(R.id.shoutcast_text));
    }

    /** A saved playlist that names an asset the app no longer holds. */
    @Test
    public void trackInfoOfAnAssetThatCannotBeOpenedShowsTheRow() throws Exception
    {
        controller.pause().stop().destroy();
        driver.runServices();
        File saved = new File(screen.getFilesDir(), "Audio427079_playlist.json");
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        Files.write(saved.toPath(), json.replace("morning.mp3", "missing.mp3").getBytes(StandardCharsets.UTF_8));
        controller = driver.open(Audio427079.class);
        screen = controller.get();
        contextMenu(TRACK_INFO, 0);
        assertEquals("Morning Silence", dialogText(R.id.title_text));
        assertNull(dialogText(R.id.artist_text));
        assertEquals("A quiet morning, bundled with the app", dialogText(R.id.description_text));
    }

    @Test
    public void cancellingTheTrackInfoWaitStopsTheFetch()
    {
        List<Runnable> background = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        contextMenu(TRACK_INFO, 3);
        Dialog wait = dialog(3);
        assertTrue(wait.isShowing());
        wait.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        background.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(wait.isShowing());
        assertNull(dialog(2));
    }

    @Test
    public void sharesWhatIsPlaying()
    {
        tap(2);
        menu(R.id.share);
        assertEquals("Listening to Remote Silence http://localhost:18765/audio/remote.mp3", shared());
    }

    @Test
    public void sharesATrack()
    {
        contextMenu(SHARE, 1);
        assertEquals("Listening to Evening Silence", shared());
    }

    @Test
    public void keepsPlaybackAndTheTrackInfoDialogAcrossRecreation()
    {
        tap(1);
        contextMenu(TRACK_INFO, 0);
        controller.recreate();
        driver.runServices();
        screen = controller.get();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Morning Silence", dialogText(R.id.title_text));
        assertEquals("Quiet Ensemble", dialogText(R.id.artist_text));
        assertEquals("Evening Silence", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(6, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    /** Slip 9: the time label blinked while playing and froze when paused. */
    @Test
    public void timeLabelBlinksOnlyWhilePaused()
    {
        tap(0);
        View time = screen.findViewById(R.id.time_current);
        for (int i = 0; i < 2; i++)
        {
            driver.play(BlinkTimer.INTERVAL_MILLIS);
            assertEquals(View.VISIBLE, time.getVisibility());
        }
        click(R.id.pause);
        driver.play(BlinkTimer.INTERVAL_MILLIS);
        assertEquals(View.INVISIBLE, time.getVisibility());
        driver.play(BlinkTimer.INTERVAL_MILLIS);
        assertEquals(View.VISIBLE, time.getVisibility());
    }
}
