package com.mivorio.dev695461.app856365;

import static com.mivorio.dev695461.app856365.PlaylistScreenSteps.dialogText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Audio427061 as the launcher opens it: two assets, a remote file, a live stream and a two-episode feed. */
@RunWith(RobolectricTestRunner.class)
public class Audio427061Test
{
    private ScreenDriver driver;
    private Audio427061 activity;
    private PlaylistScreenSteps screen;

    @Before
    public void setUp() throws Exception
    {
        screen = new PlaylistScreenSteps(Audio427061.class);
        driver = screen.driver;
        activity = (Audio427061) screen.activity;
    }

    @After
    public void tearDown()
    {
        screen.leave();
    }

    @Test
    public void showsItsPlaylistWithTheFeedExpanded()
    {
        String[] titles = {"Morning Silence", "Evening Silence", "Remote Silence", "Live Silence", "Episode One", "Episode Two"};
        assertEquals(titles.length, screen.rows().getChildCount());
        for (int i = 0; i < titles.length; i++)
        {
            assertEquals(titles[i], screen.rowTitle(i));
        }
    }

    @Test
    public void playsATappedTrack()
    {
        screen.tap(1);
        assertTrue(driver.audioService.isPlaying());
        assertEquals("Evening Silence", driver.audioService.getNowPlayingText());
        assertEquals("Evening Silence", screen.text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void playButtonPlaysTheFirstTrack()
    {
        screen.click(R.id.play);
        assertTrue(driver.audioService.isPlaying());
        assertEquals("Morning Silence", screen.text(R.id.track_title));
    }

    @Test
    public void pauseButtonPauses()
    {
        screen.tap(0);
        screen.click(R.id.pause);
        assertTrue(driver.audioService.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void stopsFromTheMenu()
    {
        screen.tap(0);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.stop));
        driver.runServices();
        assertTrue(driver.audioService.isStopped());
        assertEquals("", screen.text(R.id.track_title));
        assertEquals("0:00", screen.text(R.id.time_current));
    }

    @Test
    public void previousAndNextMoveThroughTheList()
    {
        screen.tap(1);
        screen.click(R.id.next);
        assertEquals("Remote Silence", driver.audioService.getNowPlayingText());
        screen.click(R.id.prev);
        screen.click(R.id.prev);
        assertEquals("Morning Silence", driver.audioService.getNowPlayingText());
        assertTrue(driver.audioService.isPlaying());
    }

    @Test
    public void seekBarSeeksThePlayingTrack()
    {
        screen.tap(0);
        SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertEquals(ScreenDriver.TRACK_MILLIS, bar.getMax());
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2000, driver.audioService.getPosition());
        assertEquals("0:02", screen.text(R.id.time_current));
    }

    @Test
    public void shuffleFromTheButtonAndTheMenuIsKept()
    {
        screen.tap(0);
        screen.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, driver.audioService.getShuffleMode());
        screen.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());

        // The shuffle items report "not handled" (so the base class sees them too), but take effect.
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void repeatFromTheButtonAndTheMenuIsKept()
    {
        screen.tap(0);
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        String[] modes = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        for (int i = 0; i < toasts.length; i++)
        {
            screen.click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], prefs().getString("REPEAT_MODE", null));
        }
        assertTrue(shadowOf(activity).clickMenuItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, driver.audioService.getRepeatMode());
        assertEquals("ALL_TRACKS", prefs().getString("REPEAT_MODE", null));
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void refreshReadsThePodcastFeedAgain()
    {
        driver.server.put("/feed.xml", "application/rss+xml", ("<rss version=\"2.0\"><channel><item><title>Episode Three</title>"
                + "<enclosure url=\"" + LocalServer.BASE + "/audio/episode1.mp3\" type=\"audio/mpeg\"/></item></channel></rss>")
                .getBytes(StandardCharsets.UTF_8));
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        driver.runServices();
        assertEquals(5, screen.rows().getChildCount());
        assertEquals("Episode Three", screen.rowTitle(4));
        assertNull(optionsMenu().findItem(R.id.refresh).getActionView());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTitleAndDescription()
    {
        Dialog info = screen.trackInfo(0);
        assertTrue(info.isShowing());
        assertEquals("Morning Silence", dialogText(info, R.id.title_text));
        assertEquals("A quiet morning, bundled with the app", dialogText(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsItsShoutcastStatus()
    {
        Dialog info = screen.trackInfo(3);
        String newLine = System.getProperty("line.separator");
        assertEquals("Live Silence" + newLine + newLine + "Silent Song", dialogText(info, R.id.title_text));
        assertEquals("Stream is online" + newLine + "Listeners: 3 (5 unique)" + newLine + "Peak listeners: 9" + newLine
                + "Max listeners: 100" + newLine + "Bitrate: 128 kbps", dialogText(info, R.id.shoutcast_text));
    }

    @Test
    public void trackInfoWhoseFetchFailsShowsTheStreamWithoutStatus()
    {
        driver.server.pages.remove("/7.html");
        Dialog info = screen.trackInfo(3);
        assertTrue(info.isShowing());
        assertEquals("Live Silence", dialogText(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void cancellingTheWaitDropsTheFetch()
    {
        List<Runnable> background = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        screen.context(6, 3);
        Dialog waiting = shadowOf(activity).getDialogById(3);
        assertTrue(waiting.isShowing());
        waiting.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        background.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(waiting.isShowing());
        assertNull(shadowOf(activity).getDialogById(2));
    }

    @Test
    public void sharesWhatIsPlaying()
    {
        screen.tap(2);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.share));
        assertEquals("Listening to Remote Silence " + LocalServer.BASE + "/audio/remote.mp3", screen.sharedText());
    }

    @Test
    public void sharesATrackWithItsAlbumArtistAndYear()
    {
        AudioItem item = ((PlaylistAdapter) screen.rows().getAdapter()).getItem(0);
        item.album = "Still Hours";
        item.artist = "Quiet Ensemble";
        item.year = "2001";
        screen.context(4, 0);
        assertEquals("Listening to Morning Silence (Still Hours, Quiet Ensemble, 2001)", screen.sharedText());
    }

    @Test
    public void keepsItsStateAcrossRecreation()
    {
        screen.tap(0);
        screen.trackInfo(1);
        screen.recreate();
        activity = (Audio427061) screen.activity;
        // The framework shows a managed dialog again after recreation; Robolectric's showDialog keeps no such record.
        assertTrue(activity.showingTrackInfo);
        activity.showDialog(2);
        Dialog info = shadowOf(activity).getDialogById(2);
        assertTrue(info.isShowing());
        assertEquals("Evening Silence", dialogText(info, R.id.title_text));
        assertEquals("Morning Silence", screen.text(R.id.track_title));
        assertEquals(6, screen.rows().getChildCount());
    }

    private SharedPreferences prefs()
    {
        return activity.getSharedPreferences("com.mivorio.dev695461.app856365.AudioActivity", Context.MODE_PRIVATE);
    }

    private Menu optionsMenu()
    {
        Menu menu = shadowOf(activity).getOptionsMenu();
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }
}
