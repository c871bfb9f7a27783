/*
 * Robolectric tests for Audio427071, each one acting on the screen through the ScreenDriver rule
 * and then checking the service, the views or both. playing() condenses the service's state and
 * current title into one string such as "Playing Evening Silence", and mode() reads the stored
 * shuffle and repeat mode names. The tests for track info, refresh and sharing depend on the local
 * server's feed, audio and status pages, and some edit those pages first. Row indices follow the
 * first test's list: 0 Morning, 1 Evening, 2 Remote, 3 Live, 4 and 5 the episodes.
 */
package com.mivorio.dev695461.app856365;

import static com.mivorio.dev695461.app856365.ScreenDriver.LIVE_STATUS;
import static com.mivorio.dev695461.app856365.ScreenDriver.LIVE_TITLE;
import static com.mivorio.dev695461.app856365.ScreenDriver.MORNING_TAGS;
import static com.mivorio.dev695461.app856365.ScreenDriver.SHARE;
import static com.mivorio.dev695461.app856365.ScreenDriver.infoFields;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.SeekBar;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio427071 as the launcher opens it, bound to a real AudioService, its playlist expanded from the local
 * server: Morning and Evening Silence (tagged assets), Remote Silence (a file), Live Silence (a stream with a
 * Shoutcast page), then the feed's Episode One and Two. One test per job of the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio427071Test
{
    /**
     * JUnit makes a new test object per test, so this rule-managed driver is fresh for every test.
     */
    @Rule
    public final ScreenDriver driver = new ScreenDriver(Audio427071.class);

    @Test
    public void showsItsPlaylistWithTheFeedExpanded()
    {
        assertEquals(Arrays.asList("Morning Silence", "Evening Silence", "Remote Silence", "Live Silence", "Episode One", "Episode Two"),
                driver.rowTitles());
        // Before anything plays, the title bar reads "No track".
        assertEquals("No track", driver.text(R.id.track_title));
    }

    @Test
    public void tappedTrackPlays()
    {
        driver.tapRow(1);
        // Besides the service state, the total-time label shows Evening Silence's length, 0:03,
        // and the play and pause buttons have swapped.
        assertEquals("Playing Evening Silence", driver.playing());
        assertEquals("Evening Silence", driver.text(R.id.track_title));
        assertEquals("0:03", driver.text(R.id.time_total));
        assertEquals(View.VISIBLE, driver.screen().findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, driver.screen().findViewById(R.id.play).getVisibility());
    }

    @Test
    public void playButtonPlaysTheList()
    {
        driver.click(R.id.play);
        assertEquals("Playing Morning Silence", driver.playing());
        assertEquals("Morning Silence", driver.text(R.id.track_title));
    }

    @Test
    public void pauseButtonPausesAndTheTimeBlinks()
    {
        driver.tapRow(0);
        // play(1000) lets some playback happen before the pause, so there is an elapsed time for
        // the label to show.
        driver.play(1000);
        driver.click(R.id.pause);
        assertEquals("Paused Morning Silence", driver.playing());
        assertEquals(View.VISIBLE, driver.screen().findViewById(R.id.play).getVisibility());
        View time = driver.screen().findViewById(R.id.time_current);
        // Right after the pause the time is still visible; one BlinkTimer interval later it must
        // be hidden, which is the blink.
        assertEquals(View.VISIBLE, time.getVisibility());
        driver.play(BlinkTimer.INTERVAL_MILLIS);
        assertEquals(View.INVISIBLE, time.getVisibility());
    }

    @Test
    public void stopFromTheMenuStopsAndClearsTheBar()
    {
        driver.tapRow(0);
        driver.play(1000);
        // Stopping after some playback must reset the title to empty, the elapsed label to 0:00
        // and the seek bar's progress to 0.
        driver.menu(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, driver.audioService.getPlayerState());
        assertEquals("", driver.text(R.id.track_title));
        assertEquals("0:00", driver.text(R.id.time_current));
        assertEquals(0, ((SeekBar) driver.screen().findViewById(R.id.seekbar)).getProgress());
    }

    @Test
    public void nextAndPreviousMoveThePlayer()
    {
        driver.tapRow(0);
        // Trace: row 0 Morning, next to row 1 Evening, prev back to row 0; each move keeps the
        // service playing.
        driver.click(R.id.next);
        assertEquals("Playing Evening Silence", driver.playing());
        assertEquals("Evening Silence", driver.text(R.id.track_title));
        driver.click(R.id.prev);
        assertEquals("Playing Morning Silence", driver.playing());
    }

    @Test
    public void seekBarSeeksThePlayer()
    {
        driver.tapRow(0);
        SeekBar bar = (SeekBar) driver.screen().findViewById(R.id.seekbar);
        assertEquals(ScreenDriver.TRACK_MILLIS, bar.getMax());
        // A user-style change to 2000 ms; idling the main looper then lets the seek reach the
        // service and the label, giving 0:02.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        ShadowLooper.idleMainLooper();
        assertEquals(2000, driver.audioService.getPosition());
        assertEquals("0:02", driver.text(R.id.time_current));
    }

    @Test
    public void shuffleButtonAndMenuSetTheModeAndKeepIt()
    {
        // Nothing is tapped here, so the modes can be changed while no track plays.
        driver.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", driver.mode("PLAYLIST_MODE"));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, driver.audioService.getShuffleMode());
        driver.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        // SEQUENTIAL is the stored name for shuffle off.
        assertEquals("SEQUENTIAL", driver.mode("PLAYLIST_MODE"));
        // The menu items set the same mode as the button, on and then off, and the service follows
        // them.
        driver.menu(R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", driver.mode("PLAYLIST_MODE"));
        driver.menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", driver.mode("PLAYLIST_MODE"));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, driver.audioService.getShuffleMode());
    }

    @Test
    public void repeatButtonAndMenuSetTheModeAndKeepIt()
    {
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        String[] modes = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        // The toast, the stored mode and the service's enum name must all match at each of the
        // three steps.
        for (int i = 0; i < 3; i++)
        {
            driver.click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], driver.mode("REPEAT_MODE"));
            assertEquals(modes[i], driver.audioService.getRepeatMode().name());
        }
        driver.menu(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", driver.mode("REPEAT_MODE"));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, driver.audioService.getRepeatMode());
    }

    @Test
    public void refreshReadsTheFeedAgain()
    {
        // Reads the served feed and renames only Episode Two, so a correct reload changes just the
        // last row and keeps the other five.
        String feed = new String(driver.server.pages.get("/feed.xml"), StandardCharsets.UTF_8).replace("Episode Two", "Episode Three");
        driver.server.put("/feed.xml", "application/rss+xml", feed.getBytes(StandardCharsets.UTF_8));
        driver.menu(R.id.refresh);
        assertEquals(Arrays.asList("Morning Silence", "Evening Silence", "Remote Silence", "Live Silence", "Episode One", "Episode Three"),
                driver.rowTitles());
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAsset()
    {
        assertEquals(MORNING_TAGS, infoFields(driver.trackInfo(0)));
    }

    @Test
    public void trackInfoShowsTheShoutcastStatusOfALiveStream()
    {
        // infoFields order for the stream: title, three nulls because a stream has no tags, the
        // Shoutcast status, then the description.
        assertEquals(Arrays.asList(LIVE_TITLE, null, null, null, LIVE_STATUS, "A live stream of silence"), infoFields(driver.trackInfo(3)));
    }

    /** This screen has no error toast: a status page that can't be fetched leaves the stream's own info. */
    @Test
    public void trackInfoWithoutAStatusPageShowsTheStreamAlone()
    {
        driver.server.pages.remove("/7.html");
        // Without the status page, the title falls back to the row's own and the status field is
        // null, while the description is kept.
        assertEquals(Arrays.asList("Live Silence", null, null, null, null, "A live stream of silence"), infoFields(driver.trackInfo(3)));
        // Dialog 3 must not be on screen, whether or not it was ever created.
        assertFalse(driver.dialog(3) != null && driver.dialog(3).isShowing());
    }

    @Test
    public void cancellingTheWaitCancelsTheFetch()
    {
        // Cancelling the wait must close it and leave the track-info dialog, id 2, uncreated.
        Dialog wait = driver.cancelTrackInfoWait(3, new ArrayList<>());
        assertFalse(wait.isShowing());
        assertNull(driver.dialog(2));
    }

    @Test
    public void shareSendsWhatIsPlaying()
    {
        // Row 3 is the stream, so the shared text carries its /live address on the local server.
        driver.tapRow(3);
        driver.menu(R.id.share);
        assertEquals("Listening to Live Silence http://localhost:18765/live", driver.shared());
    }

    @Test
    public void shareATrackSendsItsTitleAndAddress()
    {
        // The row menu shares a track without playing it; for the remote file that means title
        // plus address.
        driver.rowMenu(2, SHARE);
        assertEquals("Listening to Remote Silence http://localhost:18765/audio/remote.mp3", driver.shared());
    }

    /** The new screen reads back the track info and the title bar. */
    @Test
    public void recreationKeepsTrackInfoAndWhatIsPlaying()
    {
        // Evening plays while Morning's info is open; after recreation the title, the pause
        // button, all six rows and the info flag must be back.
        driver.tapRow(1);
        Dialog before = driver.trackInfo(0);
        driver.recreate();
        assertEquals("Evening Silence", driver.text(R.id.track_title));
        assertEquals(View.VISIBLE, driver.screen().findViewById(R.id.pause).getVisibility());
        assertEquals(6, driver.rowTitles().size());
        assertTrue(driver.<Audio427071>screen().showingTrackInfo);
        // The dialog is rebuilt by the new activity rather than reused, yet it must show the same
        // tags.
        assertNotSame(before, ShadowDialog.getLatestDialog());
        assertEquals(MORNING_TAGS, infoFields(ShadowDialog.getLatestDialog()));
    }
}
