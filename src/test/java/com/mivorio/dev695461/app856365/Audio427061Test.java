/*
 * Robolectric tests that drive Audio427061 through a ScreenDriver rule and check two things after
 * each tap, click or menu choice: the bound audio service's state and what the views show.
 * Playback, seeking, shuffle and repeat tests act first and then compare the service, the title
 * bar, the buttons and the toasts. Track-info, refresh and share tests depend on the pages the
 * driver's local server holds, and some tests change those pages before they act. Row indices
 * follow the order checked in the first test: 0 Morning, 1 Evening, 2 Remote, 3 Live, then 4 and 5
 * for the feed's two episodes.
 */
package com.mivorio.dev695461.app856365;

import static com.mivorio.dev695461.app856365.ScreenDriver.LIVE_STATUS;
import static com.mivorio.dev695461.app856365.ScreenDriver.LIVE_TITLE;
import static com.mivorio.dev695461.app856365.ScreenDriver.SHARE;
import static com.mivorio.dev695461.app856365.ScreenDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Audio427061 as the launcher opens it: two assets, a remote file, a live stream and a two-episode feed. */
@RunWith(RobolectricTestRunner.class)
public class Audio427061Test
{
    /**
     * As a JUnit rule on an instance field, the driver wraps every test, and because JUnit builds
     * a new test object for each test, each test gets its own driver.
     */
    @Rule
    public final ScreenDriver driver = new ScreenDriver(Audio427061.class);

    @Test
    public void showsItsPlaylistWithTheFeedExpanded()
    {
        // The feed's two episodes come after the four fixed entries, so the expanded playlist has
        // six rows in all.
        String[] titles = {"Morning Silence", "Evening Silence", "Remote Silence", "Live Silence", "Episode One", "Episode Two"};
        // getChildCount counts the list's child views, so every row must actually be laid out, not
        // only held by the adapter.
        assertEquals(titles.length, driver.list().getChildCount());
        for (int i = 0; i < titles.length; i++)
        {
            assertEquals(titles[i], driver.rowTitles().get(i));
        }
    }

    @Test
    public void playsATappedTrack()
    {
        // Row 1 is Evening Silence; the pause button is visible because it stands in for play
        // while a track runs.
        driver.tapRow(1);
        assertTrue(driver.audioService.isPlaying());
        assertEquals("Evening Silence", driver.audioService.getNowPlayingText());
        assertEquals("Evening Silence", driver.text(R.id.track_title));
        assertEquals(View.VISIBLE, driver.screen().findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void playButtonPlaysTheFirstTrack()
    {
        // Nothing was tapped, so play starts at the top of the list and row 0, Morning Silence,
        // becomes the title.
        driver.click(R.id.play);
        assertTrue(driver.audioService.isPlaying());
        assertEquals("Morning Silence", driver.text(R.id.track_title));
    }

    @Test
    public void pauseButtonPauses()
    {
        driver.tapRow(0);
        // Pausing swaps the buttons back: play becomes visible again and pause turns GONE.
        driver.click(R.id.pause);
        assertTrue(driver.audioService.isPaused());
        assertEquals(View.VISIBLE, driver.screen().findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, driver.screen().findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void stopsFromTheMenu()
    {
        driver.tapRow(0);
        // menu returns whether the item reported it was handled; stopping also blanks the title
        // and resets the elapsed time to 0:00.
        assertTrue(driver.menu(R.id.stop));
        assertTrue(driver.audioService.isStopped());
        assertEquals("", driver.text(R.id.track_title));
        assertEquals("0:00", driver.text(R.id.time_current));
    }

    @Test
    public void previousAndNextMoveThroughTheList()
    {
        // Trace: row 1 Evening, then next to row 2 Remote, then prev twice back through row 1 to
        // row 0 Morning, and playback stays on through every move.
        driver.tapRow(1);
        driver.click(R.id.next);
        assertEquals("Remote Silence", driver.audioService.getNowPlayingText());
        driver.click(R.id.prev);
        driver.click(R.id.prev);
        assertEquals("Morning Silence", driver.audioService.getNowPlayingText());
        assertTrue(driver.audioService.isPlaying());
    }

    @Test
    public void seekBarSeeksThePlayingTrack()
    {
        driver.tapRow(0);
        SeekBar bar = (SeekBar) driver.screen().findViewById(R.id.seekbar);
        // The bar's maximum equals the track length in milliseconds, so a progress value maps
        // directly onto a seek position.
        assertEquals(ScreenDriver.TRACK_MILLIS, bar.getMax());
        // Calls the listener as a user drag would, with fromUser true; 2000 ms then shows as 0:02
        // in the minutes-and-seconds label.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        // Idling the main looper runs any work the seek posted before the position and the label
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2000, driver.audioService.getPosition());
        assertEquals("0:02", driver.text(R.id.time_current));
    }

    @Test
    public void shuffleFromTheButtonAndTheMenuIsKept()
    {
        driver.tapRow(0);
        // The first tap turns shuffle on, and the mode is checked three ways: the toast, the
        // driver's PLAYLIST_MODE value and the service.
        driver.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", driver.mode("PLAYLIST_MODE"));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, driver.audioService.getShuffleMode());
        driver.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());

        // The shuffle items report "not handled" (so the base class sees them too), but take effect.
        driver.menu(R.id.shuffle_mode_on);
        // The button had just turned shuffle off, so SHUFFLE here comes from the menu item alone,
        // and that item must also show as checked.
        assertEquals("SHUFFLE", driver.mode("PLAYLIST_MODE"));
        assertTrue(driver.optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void repeatFromTheButtonAndTheMenuIsKept()
    {
        driver.tapRow(0);
        // Each click of the repeat indicator moves one step, OFF to ONE_TRACK to ALL_TRACKS and
        // back to OFF; the toast at the same index is expected with each step.
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        String[] modes = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        for (int i = 0; i < toasts.length; i++)
        {
            driver.click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], driver.mode("REPEAT_MODE"));
        }
        // The cycle ended at OFF, so ALL_TRACKS here is set by the menu directly; unlike the
        // shuffle items, this item reports handled.
        assertTrue(driver.menu(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, driver.audioService.getRepeatMode());
        assertEquals("ALL_TRACKS", driver.mode("REPEAT_MODE"));
        assertTrue(driver.optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void refreshReadsThePodcastFeedAgain()
    {
        // The replacement feed holds a single item, so the list drops from six rows to five: the
        // four fixed entries plus Episode Three at row 4.
        driver.server.put("/feed.xml", "application/rss+xml", ("<rss version=\"2.0\"><channel><item><title>Episode Three</title>"
                + "<enclosure url=\"" + LocalServer.BASE + "/audio/episode1.mp3\" type=\"audio/mpeg\"/></item></channel></rss>")
                .getBytes(StandardCharsets.UTF_8));
        assertTrue(driver.menu(R.id.refresh));
        assertEquals(5, driver.list().getChildCount());
        assertEquals("Episode Three", driver.rowTitles().get(4));
        // Once the reload is over, the refresh item must carry no action view.
        assertNull(driver.optionsMenu().findItem(R.id.refresh).getActionView());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTitleAndDescription()
    {
        // Row 0 is a bundled asset, so its dialog shows tags and a description but hides the
        // Shoutcast status line.
        Dialog info = driver.trackInfo(0);
        assertTrue(info.isShowing());
        assertEquals(ScreenDriver.MORNING_TAGS, ScreenDriver.infoFields(info));
        assertEquals("Morning Silence", text(info, R.id.title_text));
        assertEquals("A quiet morning, bundled with the app", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsItsShoutcastStatus()
    {
        // Row 3 is the live stream; when its status page is fetched, the title becomes LIVE_TITLE,
        // whereas without the page it stays "Live Silence".
        Dialog info = driver.trackInfo(3);
        assertEquals(LIVE_TITLE, text(info, R.id.title_text));
        assertEquals(LIVE_STATUS, text(info, R.id.shoutcast_text));
    }

    @Test
    public void trackInfoWhoseFetchFailsShowsTheStreamWithoutStatus()
    {
        // Removing the status page makes the fetch fail; the dialog still opens with the row's own
        // title, hides the status line and raises no toast.
        driver.server.pages.remove("/7.html");
        Dialog info = driver.trackInfo(3);
        assertTrue(info.isShowing());
        assertEquals("Live Silence", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void cancellingTheWaitDropsTheFetch()
    {
        // After the wait shown during the status fetch is cancelled, the wait is closed and the
        // track-info dialog, id 2, was never created.
        Dialog waiting = driver.cancelTrackInfoWait(3, new ArrayList<>());
        assertFalse(waiting.isShowing());
        assertNull(driver.dialog(2));
    }

    @Test
    public void sharesWhatIsPlaying()
    {
        // Row 2 is a remote file, so the shared text ends with its address on the local server.
        driver.tapRow(2);
        assertTrue(driver.menu(R.id.share));
        assertEquals("Listening to Remote Silence " + LocalServer.BASE + "/audio/remote.mp3", driver.shared());
    }

    @Test
    public void sharesATrackWithItsAlbumArtistAndYear()
    {
        // The adapter's item is changed in place, and the share from the row menu picks up album,
        // artist and year in that order, inside parentheses, with no address for an asset.
        AudioItem item = ((PlaylistAdapter) driver.list().getAdapter()).getItem(0);
        item.album = "Still Hours";
        item.artist = "Quiet Ensemble";
        item.year = "2001";
        driver.rowMenu(0, SHARE);
        assertEquals("Listening to Morning Silence (Still Hours, Quiet Ensemble, 2001)", driver.shared());
    }

    @Test
    public void keepsItsStateAcrossRecreation()
    {
        // Starts Morning Silence, opens the info for row 1, Evening Silence, then rebuilds the
        // activity; playback, the open dialog and all six rows must survive the rebuild.
        driver.tapRow(0);
        driver.trackInfo(1);
        driver.recreate();
        assertTrue(driver.<Audio427061>screen().showingTrackInfo);
        Dialog info = driver.dialog(2);
        assertTrue(info.isShowing());
        assertEquals("Evening Silence", text(info, R.id.title_text));
        assertEquals("Morning Silence", driver.text(R.id.track_title));
        assertEquals(6, driver.list().getChildCount());
    }
}
