package com.mivorio.dev695461.app856365;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio427071 as the launcher opens it, bound to a real AudioService, its playlist expanded from the local
 * server: Morning and Evening Silence (tagged assets), Remote Silence (a file), Live Silence (a stream with a
 * Shoutcast page), then the feed's Episode One and Two. One test per job of the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio427071Test
{
    static final String LIVE_STATUS = "Stream is online\nListeners: 3 (5 unique)\nPeak listeners: 9\nMax listeners: 100\nBitrate: 128 kbps";
    static final List<String> MORNING_TAGS = Arrays.asList("Morning Silence", "Quiet Ensemble", "Still Hours", "2001", null,
            "A quiet morning, bundled with the app");

    private ScreenDriver driver;
    private ActivityController<Audio427071> controller;
    private Audio427071 screen;

    @Before
    public void setUp() throws Exception
    {
        driver = new ScreenDriver();
        controller = driver.open(Audio427071.class);
        screen = controller.get();
    }

    @After
    public void tearDown()
    {
        // LocalBroadcastManager outlives the test, so the screen's receivers must go with it.
        controller.pause().stop().destroy();
        driver.stop();
    }

    /** The list laid out, so that its rows exist as views. */
    static RecyclerView list(Activity screen)
    {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    static List<String> rowTitles(Activity screen)
    {
        RecyclerView list = list(screen);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
        {
            titles.add(text(list.getChildAt(i), R.id.row_title));
        }
        return titles;
    }

    /** A text view's text, null while it is hidden. */
    static String text(View root, int id)
    {
        TextView view = (TextView) root.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Picks an entry of a row's context menu: the group is the job, the item id the row. */
    static void rowMenu(Activity screen, int group, int row)
    {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        ShadowLooper.idleMainLooper();
    }

    /** What the track-info dialog shows: title, artist, album, year, station block, description. */
    static List<String> trackInfo()
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        View root = dialog.getWindow().getDecorView();
        return Arrays.asList(text(root, R.id.title_text), text(root, R.id.artist_text), text(root, R.id.album_text),
                text(root, R.id.year_text), text(root, R.id.shoutcast_text), text(root, R.id.description_text));
    }

    static String sharedText(Activity screen)
    {
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    static String playing(ScreenDriver driver)
    {
        return driver.audioService.getPlayerState() + " " + driver.audioService.getCurrentItem().title;
    }

    private void tap(int row)
    {
        list(screen).getChildAt(row).performClick();
        driver.runServices();
    }

    private void click(int id)
    {
        screen.findViewById(id).performClick();
        driver.runServices();
    }

    private void menu(int id)
    {
        shadowOf(screen).clickMenuItem(id);
        driver.runServices();
    }

    private String shown(int id)
    {
        return text(screen.getWindow().getDecorView(), id);
    }

    private SharedPreferences modes()
    {
        return screen.getSharedPreferences("com.mivorio.dev695461.app856365.AudioActivity", Context.MODE_PRIVATE);
    }

    @Test
    public void showsItsPlaylistWithTheFeedExpanded()
    {
        assertEquals(Arrays.asList("Morning Silence", "Evening Silence", "Remote Silence", "Live Silence", "Episode One", "Episode Two"),
                rowTitles(screen));
        assertEquals("No track", shown(R.id.track_title));
    }

    @Test
    public void tappedTrackPlays()
    {
        tap(1);
        assertEquals("Playing Evening Silence", playing(driver));
        assertEquals("Evening Silence", shown(R.id.track_title));
        assertEquals("0:03", shown(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void playButtonPlaysTheList()
    {
        click(R.id.play);
        assertEquals("Playing Morning Silence", playing(driver));
        assertEquals("Morning Silence", shown(R.id.track_title));
    }

    @Test
    public void pauseButtonPausesAndTheTimeBlinks()
    {
        tap(0);
        driver.play(1000);
        click(R.id.pause);
        assertEquals("Paused Morning Silence", playing(driver));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        assertEquals(View.VISIBLE, time.getVisibility());
        driver.play(BlinkTimer.INTERVAL_MILLIS);
        assertEquals(View.INVISIBLE, time.getVisibility());
    }

    @Test
    public void stopFromTheMenuStopsAndClearsTheBar()
    {
        tap(0);
        driver.play(1000);
        menu(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, driver.audioService.getPlayerState());
        assertEquals("", shown(R.id.track_title));
        assertEquals("0:00", shown(R.id.time_current));
        assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
    }

    @Test
    public void nextAndPreviousMoveThePlayer()
    {
        tap(0);
        click(R.id.next);
        assertEquals("Playing Evening Silence", playing(driver));
        assertEquals("Evening Silence", shown(R.id.track_title));
        click(R.id.prev);
        assertEquals("Playing Morning Silence", playing(driver));
    }

    @Test
    public void seekBarSeeksThePlayer()
    {
        tap(0);
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(ScreenDriver.TRACK_MILLIS, bar.getMax());
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        ShadowLooper.idleMainLooper();
        assertEquals(2000, driver.audioService.getPosition());
        assertEquals("0:02", shown(R.id.time_current));
    }

    @Test
    public void shuffleButtonAndMenuSetTheModeAndKeepIt()
    {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, driver.audioService.getShuffleMode());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals("SEQUENTIAL", modes().getString("PLAYLIST_MODE", null));
        menu(R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", modes().getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, driver.audioService.getShuffleMode());
    }

    @Test
    public void repeatButtonAndMenuSetTheModeAndKeepIt()
    {
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        String[] modes = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        for (int i = 0; i < 3; i++)
        {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], modes().getString("REPEAT_MODE", null));
            assertEquals(modes[i], driver.audioService.getRepeatMode().name());
        }
        menu(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, driver.audioService.getRepeatMode());
    }

    @Test
    public void refreshReadsTheFeedAgain()
    {
        String feed = new String(driver.server.pages.get("/feed.xml"), StandardCharsets.UTF_8).replace("Episode Two", "Episode Three");
        driver.server.put("/feed.xml", "application/rss+xml", feed.getBytes(StandardCharsets.UTF_8));
        menu(R.id.refresh);
        assertEquals(Arrays.asList("Morning Silence", "Evening Silence", "Remote Silence", "Live Silence", "Episode One", "Episode Three"),
                rowTitles(screen));
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAsset()
    {
        rowMenu(screen, 6, 0);
        assertEquals(MORNING_TAGS, trackInfo());
    }

    @Test
    public void trackInfoShowsTheShoutcastStatusOfALiveStream()
    {
        rowMenu(screen, 6, 3);
        assertEquals(Arrays.asList("Live Silence\n\nSilent Song", null, null, null, LIVE_STATUS, "A live stream of silence"), trackInfo());
    }

    /** This screen has no error toast: a status page that can't be fetched leaves the stream's own info. */
    @Test
    public void trackInfoWithoutAStatusPageShowsTheStreamAlone()
    {
        driver.server.pages.remove("/7.html");
        rowMenu(screen, 6, 3);
        assertEquals(Arrays.asList("Live Silence", null, null, null, null, "A live stream of silence"), trackInfo());
        assertFalse(shadowOf(screen).getDialogById(3) != null && shadowOf(screen).getDialogById(3).isShowing());
    }

    @Test
    public void cancellingTheWaitCancelsTheFetch()
    {
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        rowMenu(screen, 6, 3);
        Dialog wait = shadowOf(screen).getDialogById(3);
        assertTrue(wait.isShowing());
        wait.cancel();
        ShadowLooper.idleMainLooper();
        held.forEach(Runnable::run);
        ShadowLooper.idleMainLooper();
        assertFalse(wait.isShowing());
        assertNull(shadowOf(screen).getDialogById(2));
    }

    @Test
    public void shareSendsWhatIsPlaying()
    {
        tap(3);
        menu(R.id.share);
        assertEquals("Listening to Live Silence http://localhost:18765/live", sharedText(screen));
    }

    @Test
    public void shareATrackSendsItsTitleAndAddress()
    {
        rowMenu(screen, 4, 2);
        assertEquals("Listening to Remote Silence http://localhost:18765/audio/remote.mp3", sharedText(screen));
    }

    /**
     * The new screen reads back the track info and the title bar. Robolectric's showDialog bypasses the
     * framework's managed dialogs, which would show dialog 2 again; the test asks for it as the framework does.
     */
    @Test
    public void recreationKeepsTrackInfoAndWhatIsPlaying()
    {
        tap(1);
        rowMenu(screen, 6, 0);
        Dialog before = ShadowDialog.getLatestDialog();
        controller.recreate();
        driver.runServices();
        screen = controller.get();
        assertEquals("Evening Silence", shown(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(6, rowTitles(screen).size());
        assertTrue(screen.showingTrackInfo);
        screen.showDialog(2);
        assertNotSame(before, ShadowDialog.getLatestDialog());
        assertEquals(MORNING_TAGS, trackInfo());
    }
}
