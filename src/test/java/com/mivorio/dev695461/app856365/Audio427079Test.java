/*
 * Robolectric tests for Audio427079, one per job of the screen, run through the ScreenDriver rule.
 * Each test acts on the screen through the driver and then checks the service's PlayerState and
 * current item, the views, toasts and dialogs. Several tests close and reopen the screen and
 * expect modes and the saved playlist file to carry over. Track info depends on the local server's
 * status page, which tests remove and restore to check fallback and caching. Row indices: 0
 * Morning, 1 Evening, 2 Remote, 3 Live, then the two episodes.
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
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Audio427079 as the launcher opens it, one test per job of the screen. */
@RunWith(RobolectricTestRunner.class)
public class Audio427079Test
{
    /**
     * JUnit builds a new test object per test, so each test works with its own driver.
     */
    @Rule
    public final ScreenDriver driver = new ScreenDriver(Audio427079.class);

    /** A field of the dialog shown last; null while it is hidden. */
    private static String dialogText(int id)
    {
        // Always reads the most recent dialog ShadowDialog recorded, which after recreation is the
        // rebuilt one.
        return text(ShadowDialog.getLatestDialog(), id);
    }

    @Test
    public void showsItsPlaylistWithTheFeedExpanded()
    {
        // The two feed episodes follow the four fixed entries, giving six rows in all.
        String[] titles = {"Morning Silence", "Evening Silence", "Remote Silence", "Live Silence", "Episode One", "Episode Two"};
        for (int i = 0; i < titles.length; i++)
        {
            assertEquals(titles[i], driver.rowTitles().get(i));
        }
        // Counts laid-out child views, so all six rows must be drawn, not only present in the
        // adapter.
        assertEquals(titles.length, driver.list().getChildCount());
    }

    @Test
    public void playsATappedTrack()
    {
        driver.tapRow(1);
        // The state and current item come straight from the service, and the screen must agree
        // through its title and pause button.
        assertEquals(AudioService.PlayerState.Playing, driver.audioService.getPlayerState());
        assertEquals("Evening Silence", driver.audioService.getCurrentItem().title);
        assertEquals("Evening Silence", driver.text(R.id.track_title));
        assertEquals(View.VISIBLE, driver.screen().findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void playButtonPlaysTheCurrentTrack()
    {
        // Two next clicks with nothing playing leave Evening Silence, row 1, current, so play
        // starts that track rather than the first.
        driver.click(R.id.next);
        driver.click(R.id.next);
        driver.click(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, driver.audioService.getPlayerState());
        assertEquals("Evening Silence", driver.audioService.getCurrentItem().title);
    }

    @Test
    public void pauseButtonPauses()
    {
        driver.tapRow(0);
        driver.click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, driver.audioService.getPlayerState());
        assertEquals(View.VISIBLE, driver.screen().findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, driver.screen().findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void stopFromTheMenuStopsAndClearsTheTitle()
    {
        driver.tapRow(0);
        // Some playback happens before the stop, so the reset of the title and the elapsed time is
        // tested from a nonzero position.
        driver.play(1000);
        driver.menu(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, driver.audioService.getPlayerState());
        assertEquals("", driver.text(R.id.track_title));
        assertEquals("0:00", driver.text(R.id.time_current));
    }

    @Test
    public void previousAndNextMoveThroughThePlaylist()
    {
        driver.tapRow(1);
        // Trace: row 1 Evening, next to row 2 Remote, prev twice back to row 0 Morning; the state
        // stays Playing through every move.
        driver.click(R.id.next);
        assertEquals("Remote Silence", driver.audioService.getCurrentItem().title);
        driver.click(R.id.prev);
        driver.click(R.id.prev);
        assertEquals("Morning Silence", driver.audioService.getCurrentItem().title);
        assertEquals(AudioService.PlayerState.Playing, driver.audioService.getPlayerState());
    }

    @Test
    public void seekBarSeeksThePlayingTrack()
    {
        driver.tapRow(0);
        SeekBar bar = (SeekBar) driver.screen().findViewById(R.id.seekbar);
        // The maximum is the track length in milliseconds, so progress 2000 seeks to 2000 ms and
        // the label shows 0:02 once the looper has run.
        assertEquals(ScreenDriver.TRACK_MILLIS, bar.getMax());
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2000, driver.audioService.getPosition());
        assertEquals("0:02", driver.text(R.id.time_current));
    }

    @Test
    public void shuffleButtonTogglesWithToastsAndKeepsTheMode()
    {
        driver.tapRow(0);
        driver.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", driver.mode("PLAYLIST_MODE"));
        // Reads the mode straight off the service's playlist object rather than through a getter.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, driver.audioService.getPlaylist().shuffleMode);
        driver.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals("SEQUENTIAL", driver.mode("PLAYLIST_MODE"));
    }

    @Test
    public void repeatButtonCyclesWithToastsAndKeepsTheMode()
    {
        driver.tapRow(0);
        // Each click moves one step: OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with its
        // own toast.
        driver.click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, driver.audioService.getRepeatMode());
        driver.click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals("ALL_TRACKS", driver.mode("REPEAT_MODE"));
        driver.click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals("OFF", driver.mode("REPEAT_MODE"));
    }

    @Test
    public void menuSubmenusSetTheModesAndShowThemKeptAfterReopening()
    {
        // Sets both modes through the menu, then closes the screen and opens a new one, which must
        // show both items checked and keep the playlist's shuffle mode.
        driver.menu(R.id.shuffle_mode_on);
        driver.menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, driver.audioService.getRepeatMode());
        driver.close();
        driver.open(Audio427079.class);
        Menu menu = driver.optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, driver.audioService.getPlaylist().shuffleMode);
    }

    @Test
    public void refreshReadsThePodcastFeedAgain()
    {
        // The replacement feed has one item, so after refresh there are five rows, with Episode
        // Three at row 4.
        driver.server.put("/feed.xml", "application/rss+xml", ("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Silence</title>"
                + "<item><title>Episode Three</title><description>Third quiet episode</description>"
                + "<enclosure url=\"" + LocalServer.BASE + "/audio/episode2.mp3\" type=\"audio/mpeg\" length=\"0\"/></item>"
                + "</channel></rss>").getBytes(StandardCharsets.UTF_8));
        driver.menu(R.id.refresh);
        assertEquals("Episode Three", driver.rowTitles().get(4));
        assertEquals(5, driver.list().getChildCount());
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAsset()
    {
        // Row 0 is a tagged asset, so the dialog shows artist, album and year from the file.
        assertTrue(driver.trackInfo(0).isShowing());
        assertEquals("Morning Silence", dialogText(R.id.title_text));
        assertEquals("Quiet Ensemble", dialogText(R.id.artist_text));
        assertEquals("Still Hours", dialogText(R.id.album_text));
        assertEquals("2001", dialogText(R.id.year_text));
        // An asset has no Shoutcast line, so that field reads null.
        assertNull(dialogText(R.id.shoutcast_text));
        assertEquals("A quiet morning, bundled with the app", dialogText(R.id.description_text));
    }

    @Test
    public void trackInfoShowsTheShoutcastStatusOfALiveStream()
    {
        driver.trackInfo(3);
        // With the status page served, the stream's title becomes LIVE_TITLE and the status line
        // is filled; the description stays the row's.
        assertEquals(LIVE_TITLE, dialogText(R.id.title_text));
        assertEquals(LIVE_STATUS, dialogText(R.id.shoutcast_text));
        assertEquals("A live stream of silence", dialogText(R.id.description_text));
    }

    @Test
    public void trackInfoOfAStreamWhoseStatusPageFailsShowsItWithoutStatusAndIsNotFetchedAgain()
    {
        // With the status page gone, the first info request shows the row's title and no status.
        driver.server.pages.remove("/7.html");
        driver.trackInfo(3);
        assertEquals("Live Silence", dialogText(R.id.title_text));
        assertNull(dialogText(R.id.shoutcast_text));
        // Dialog 2 is the track-info dialog; it is dismissed so that the second request opens a
        // fresh one.
        driver.dialog(2).dismiss();
        // The page is served again, yet the second request still shows no status, so the failed
        // result is kept for this stream rather than fetched again.
        driver.server.put("/7.html", "text/html", LocalServer.STATUS_PAGE.getBytes(StandardCharsets.UTF_8));
        driver.trackInfo(3);
        assertEquals("Live Silence", dialogText(R.id.title_text));
        assertNull(dialogText(R.id.shoutcast_text));
    }

    /** A saved playlist that names an asset the app no longer holds. */
    @Test
    public void trackInfoOfAnAssetThatCannotBeOpenedShowsTheRow() throws Exception
    {
        // The screen is closed and the services are run before the saved playlist is read, so
        // Audio427079_playlist.json is already in the files directory at that point.
        driver.close();
        driver.runServices();
        File saved = new File(driver.screen().getFilesDir(), "Audio427079_playlist.json");
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        // Renames morning.mp3 to missing.mp3 in the saved JSON so that, once reopened, row 0
        // points at an asset the app does not have.
        Files.write(saved.toPath(), json.replace("morning.mp3", "missing.mp3").getBytes(StandardCharsets.UTF_8));
        driver.open(Audio427079.class);
        driver.trackInfo(0);
        assertEquals("Morning Silence", dialogText(R.id.title_text));
        // The file's tags can't be read, so the artist is null, while the title and description
        // come from the saved row.
        assertNull(dialogText(R.id.artist_text));
        assertEquals("A quiet morning, bundled with the app", dialogText(R.id.description_text));
    }

    @Test
    public void cancellingTheTrackInfoWaitStopsTheFetch()
    {
        // Cancelling the wait must close it and leave the track-info dialog, id 2, uncreated.
        Dialog wait = driver.cancelTrackInfoWait(3, new ArrayList<>());
        assertFalse(wait.isShowing());
        assertNull(driver.dialog(2));
    }

    @Test
    public void sharesWhatIsPlaying()
    {
        // Row 2 is the remote file, so the shared text ends with its address.
        driver.tapRow(2);
        driver.menu(R.id.share);
        assertEquals("Listening to Remote Silence http://localhost:18765/audio/remote.mp3", driver.shared());
    }

    @Test
    public void sharesATrack()
    {
        // Evening Silence is an asset with no album, artist or year set here, so only the title is
        // shared.
        driver.rowMenu(1, SHARE);
        assertEquals("Listening to Evening Silence", driver.shared());
    }

    @Test
    public void keepsPlaybackAndTheTrackInfoDialogAcrossRecreation()
    {
        // Evening plays and Morning's info is open; after recreation the latest dialog must again
        // show Morning's tags, and the player must still be on Evening.
        driver.tapRow(1);
        driver.trackInfo(0);
        driver.recreate();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Morning Silence", dialogText(R.id.title_text));
        assertEquals("Quiet Ensemble", dialogText(R.id.artist_text));
        assertEquals("Evening Silence", driver.text(R.id.track_title));
        assertEquals(View.VISIBLE, driver.screen().findViewById(R.id.pause).getVisibility());
        // getItemCount counts the adapter's items, whether or not their rows are laid out.
        assertEquals(6, driver.list().getAdapter().getItemCount());
    }

    /** Slip 9: the time label blinked while playing and froze when paused. */
    @Test
    public void timeLabelBlinksOnlyWhilePaused()
    {
        // While playing, the label stays VISIBLE through two full blink intervals.
        driver.tapRow(0);
        View time = driver.screen().findViewById(R.id.time_current);
        for (int i = 0; i < 2; i++)
        {
            driver.play(BlinkTimer.INTERVAL_MILLIS);
            assertEquals(View.VISIBLE, time.getVisibility());
        }
        // After the pause the label alternates: hidden after one interval, shown again after the
        // next.
        driver.click(R.id.pause);
        driver.play(BlinkTimer.INTERVAL_MILLIS);
        assertEquals(View.INVISIBLE, time.getVisibility());
        driver.play(BlinkTimer.INTERVAL_MILLIS);
        assertEquals(View.VISIBLE, time.getVisibility());
    }
}
