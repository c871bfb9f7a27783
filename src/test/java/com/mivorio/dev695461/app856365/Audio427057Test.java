/*
 * Drives Audio427057 through the ScreenDriver rule: taps rows, clicks the bar's buttons and picks
 * menu items, then checks the screen's text against the player state held by driver.audioService.
 * The driver's server serves the feed, the remote file and the live stream's /7.html page. Some
 * tests replace a page with put or remove it from pages before acting, to steer what the screen
 * reads. Three tests guard earlier slips in the title bracket, the asset tag callback and the
 * repeated Shoutcast fetch.
 */
package com.mivorio.dev695461.app856365;

import static com.mivorio.dev695461.app856365.ScreenDriver.LIVE_STATUS;
import static com.mivorio.dev695461.app856365.ScreenDriver.LIVE_TITLE;
import static com.mivorio.dev695461.app856365.ScreenDriver.SHARE;
import static com.mivorio.dev695461.app856365.ScreenDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.SeekBar;
import com.mpatric.mp3agic.ID3v24Tag;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Audio427057, the template screen, opened from the launcher: one test per job, then its slips. */
@RunWith(RobolectricTestRunner.class)
public class Audio427057Test
{
    /**
     * JUnit builds a new test instance for each test method, so each test gets a fresh driver
     * built for Audio427057.
     */
    @Rule
    public final ScreenDriver driver = new ScreenDriver(Audio427057.class);

    /**
     * Play and pause share one spot on the bar; one must be VISIBLE and the other GONE, not merely
     * INVISIBLE, so a state that shows both or hides both fails.
     */
    private void assertOnlyShown(int shown, int gone)
    {
        assertEquals(View.VISIBLE, driver.screen().findViewById(shown).getVisibility());
        assertEquals(View.GONE, driver.screen().findViewById(gone).getVisibility());
    }

    @Test
    public void showsItsPlaylistWithTheFeedExpanded()
    {
        // Six rows: four fixed tracks, then the feed's two episodes as rows of their own, which is
        // what "feed expanded" means here.
        String[] titles = {"Morning Silence", "Evening Silence", "Remote Silence", "Live Silence", "Episode One", "Episode Two"};
        assertEquals(titles.length, driver.list().getChildCount());
        for (int i = 0; i < titles.length; i++)
        {
            assertEquals(titles[i], driver.rowTitles().get(i));
        }
        // With nothing tapped, the title shows the no_track string, not an empty one.
        assertEquals(driver.screen().getString(R.string.no_track), driver.text(R.id.track_title));
    }

    @Test
    public void playsATappedTrack()
    {
        driver.tapRow(1);
        assertEquals(AudioService.PlayerState.Playing, driver.audioService.getPlayerState());
        assertEquals("Evening Silence", driver.audioService.getNowPlayingText());
        assertEquals("Evening Silence", driver.text(R.id.track_title));
        // TimeFormat truncates to whole seconds, so any length from 3000 to 3999 ms shows as
        // "0:03".
        assertEquals("0:03", driver.text(R.id.time_total));
    }

    @Test
    public void playButtonPlaysTheList()
    {
        // Play with no track chosen starts the list at its first row, Morning Silence.
        driver.click(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, driver.audioService.getPlayerState());
        assertEquals("Morning Silence", driver.text(R.id.track_title));
        assertOnlyShown(R.id.pause, R.id.play);
    }

    @Test
    public void pauseButtonPauses()
    {
        driver.tapRow(0);
        driver.play(1000);
        driver.click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, driver.audioService.getPlayerState());
        assertOnlyShown(R.id.play, R.id.pause);
    }

    @Test
    public void stopsFromTheMenu()
    {
        driver.tapRow(0);
        driver.play(1000);
        driver.menu(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, driver.audioService.getPlayerState());
        // After a stop the title is empty rather than no_track, and the position text is back at
        // "0:00".
        assertEquals("", driver.text(R.id.track_title));
        assertEquals("0:00", driver.text(R.id.time_current));
    }

    @Test
    public void nextAndPreviousMoveThroughTheList()
    {
        driver.tapRow(0);
        driver.click(R.id.next);
        assertEquals("Evening Silence", driver.audioService.getNowPlayingText());
        assertEquals("Evening Silence", driver.text(R.id.track_title));
        // prev goes back to row 0 and playback keeps going rather than pausing.
        driver.click(R.id.prev);
        assertEquals("Morning Silence", driver.audioService.getNowPlayingText());
        assertEquals(AudioService.PlayerState.Playing, driver.audioService.getPlayerState());
    }

    @Test
    public void seekBarSeeksThePlayer()
    {
        driver.tapRow(0);
        SeekBar bar = (SeekBar) driver.screen().findViewById(R.id.seekbar);
        assertTrue(bar.isEnabled());
        assertEquals(ScreenDriver.TRACK_MILLIS, bar.getMax());
        // The listener is called directly with fromUser true, as a user's drag would report it;
        // the service's position is read only after driver.runServices().
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        driver.runServices();
        assertEquals(2000, driver.audioService.getPosition());
        assertEquals(2000, bar.getProgress());
        // 2000 ms is 2 s, which is 0 minutes and "02" seconds, so the text is "0:02".
        assertEquals("0:02", driver.text(R.id.time_current));
    }

    @Test
    public void shuffleButtonAndMenuSwitchShuffleAndKeepIt()
    {
        driver.tapRow(0);
        // The button toggles: the first click turns shuffle on and the second turns it off. The
        // menu items set a mode directly. driver.mode reads the stored setting, which holds the
        // enum name.
        driver.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, driver.audioService.getShuffleMode());
        assertEquals("SHUFFLE", driver.mode("PLAYLIST_MODE"));
        driver.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        driver.menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, driver.audioService.getShuffleMode());
        assertEquals("SHUFFLE", driver.mode("PLAYLIST_MODE"));
        driver.menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", driver.mode("PLAYLIST_MODE"));
    }

    @Test
    public void repeatButtonCyclesAndMenuSetsRepeatAndKeepsIt()
    {
        driver.tapRow(0);
        // Starting from OFF, each click moves one step: ONE_TRACK, then ALL_TRACKS, then OFF
        // again. Each step shows its own toast.
        driver.click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, driver.audioService.getRepeatMode());
        driver.click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        driver.click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals("OFF", driver.mode("REPEAT_MODE"));
        driver.menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, driver.audioService.getRepeatMode());
        assertEquals("ALL_TRACKS", driver.mode("REPEAT_MODE"));
    }

    @Test
    public void refreshReadsTheFeedAgain()
    {
        // The feed is replaced by one with a single item. Refresh must drop the two old episodes,
        // leaving the four fixed rows plus "Episode Three" at index 4, five in all.
        driver.server.put("/feed.xml", "application/rss+xml", ("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel>"
                + "<item><title>Episode Three</title><description>Third quiet episode</description>"
                + "<enclosure url=\"" + LocalServer.BASE + "/audio/episode1.mp3\" type=\"audio/mpeg\" length=\"0\"/></item>"
                + "</channel></rss>").getBytes(StandardCharsets.UTF_8));
        driver.menu(R.id.refresh);
        assertEquals(5, driver.list().getChildCount());
        assertEquals("Episode Three", driver.rowTitles().get(4));
    }

    @Test
    public void trackInfoShowsAnAssetsTags()
    {
        // Row 0 is a bundled asset. Its title line joins the title with artist, album and year in
        // brackets. An asset has no Shoutcast text.
        Dialog dialog = driver.trackInfo(0);
        assertEquals("Morning Silence (Quiet Ensemble, Still Hours, 2001)", text(dialog, R.id.title_text));
        assertEquals("A quiet morning, bundled with the app", text(dialog, R.id.description_text));
        assertNull(text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void trackInfoShowsALiveStreamsShoutcastStatus()
    {
        // Row 3 is the live stream, whose /7.html status page supplies both the title line and the
        // Shoutcast text.
        Dialog dialog = driver.trackInfo(3);
        assertEquals(LIVE_TITLE, text(dialog, R.id.title_text));
        assertEquals(LIVE_STATUS, text(dialog, R.id.shoutcast_text));
        assertEquals("A live stream of silence", text(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoWithoutAStatusPageShowsTheStreamAlone()
    {
        // Without the status page, the dialog falls back to the row's own name and shows no
        // Shoutcast text.
        driver.server.pages.remove("/7.html");
        Dialog dialog = driver.trackInfo(3);
        assertEquals("Live Silence", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        assertNull(driver.dialog(3));
    }

    @Test
    public void cancellingTheWaitDropsTheFetch()
    {
        List<Runnable> fetches = new ArrayList<>();
        // Exactly one fetch is expected to be captured for the live row. Once its wait is
        // cancelled, neither dialog 3 nor dialog 2 is present.
        driver.cancelTrackInfoWait(3, fetches);
        assertEquals(1, fetches.size());
        assertNull(driver.dialog(3));
        assertNull(driver.dialog(2));
    }

    /** With nothing playing, the share text names the app. */
    @Test
    public void sharesWhatIsPlaying()
    {
        // Before any tap, the share text names only the app. Once the live row plays, the text
        // carries its title and the stream URL, BASE + "/live".
        driver.menu(R.id.share);
        assertEquals("Listening to Mivorio Audio", driver.shared());
        driver.tapRow(3);
        driver.menu(R.id.share);
        assertEquals("Listening to Live Silence " + LocalServer.BASE + "/live", driver.shared());
    }

    @Test
    public void sharesATrack()
    {
        // Sharing from a row's menu uses that row's title and URL, here the remote file's.
        driver.rowMenu(2, SHARE);
        assertEquals("Listening to Remote Silence " + LocalServer.BASE + "/audio/remote.mp3", driver.shared());
    }

    @Test
    public void keepsPlaybackAndTrackInfoAcrossRecreation()
    {
        // Different rows are used for playback and for Track info, so after recreation the bar
        // (Evening Silence) and the restored dialog (Morning Silence) can be told apart.
        driver.tapRow(1);
        driver.trackInfo(0);
        driver.recreate();
        assertEquals(6, driver.list().getChildCount());
        assertEquals("Evening Silence", driver.text(R.id.track_title));
        // The dialog is fetched through ShadowDialog because recreation replaces the screen that
        // first showed it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Morning Silence (Quiet Ensemble, Still Hours, 2001)", text(dialog, R.id.title_text));
        assertEquals(AudioService.PlayerState.Playing, driver.audioService.getPlayerState());
    }

    /** Slip 2: a tag title without an artist opened its bracket nowhere ("Remote TuneQuiet Album)"). */
    @Test
    public void tagTitleWithoutArtistKeepsItsBracket() throws Exception
    {
        // An ID3v2.4 tag with title and album but no artist. TagReader still reports SUCCESS
        // because the title is present. The bracket must open before the album: "Remote Tune
        // (Quiet Album)".
        ID3v24Tag tag = new ID3v24Tag();
        tag.setTitle("Remote Tune");
        tag.setAlbum("Quiet Album");
        // The tag bytes alone become the file body, so the tags are read from the start of the
        // response.
        driver.server.put("/audio/remote.mp3", "audio/mpeg", tag.toBytes());
        assertEquals("Remote Tune (Quiet Album)", text(driver.trackInfo(2), R.id.title_text));
    }

    /** Slip 3: a good fetch was recorded as the last bad page, so a second Track info lost the Shoutcast block. */
    @Test
    public void secondTrackInfoOnALiveStreamStillShowsItsStatus()
    {
        // The first dialog is closed with its positive button, and services run, before Track info
        // is opened a second time. The second dialog must still carry LIVE_STATUS.
        Dialog dialog = driver.trackInfo(3);
        ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        driver.runServices();
        dialog = driver.trackInfo(3);
        assertEquals(LIVE_STATUS, text(dialog, R.id.shoutcast_text));
    }
}
