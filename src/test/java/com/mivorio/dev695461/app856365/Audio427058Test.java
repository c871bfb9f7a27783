/*
 * Checks Audio427058, a four-row screen, with its own code. Tapping a row plays it. Track info
 * shows the live row's Shoutcast status and the first row's tags. Sharing names the playing track
 * without a URL. A further test checks that recreating the screen leaves the playing track running
 * even when the launch intent asks for it.
 */
package com.mivorio.dev695461.app856365;

import static com.mivorio.dev695461.app856365.ScreenDriver.LIVE_STATUS;
import static com.mivorio.dev695461.app856365.ScreenDriver.LIVE_TITLE;
import static com.mivorio.dev695461.app856365.ScreenDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Audio427058 opened from the launcher: its own code plays, shows a live stream's status and shares. */
@RunWith(RobolectricTestRunner.class)
public class Audio427058Test
{
    @Rule
    public final ScreenDriver driver = new ScreenDriver(Audio427058.class);

    @Test
    public void playsShowsTrackInfoAndShares()
    {
        assertEquals(4, driver.list().getChildCount());
        driver.tapRow(0);
        assertEquals(AudioService.PlayerState.Playing, driver.audioService.getPlayerState());
        assertEquals("Morning Silence", driver.text(R.id.track_title));
        Dialog dialog = driver.trackInfo(3);
        assertEquals(LIVE_TITLE, text(dialog, R.id.title_text));
        assertEquals(LIVE_STATUS, text(dialog, R.id.shoutcast_text));

        // The first row's dialog fields are compared as a whole against MORNING_TAGS.
        assertEquals(ScreenDriver.MORNING_TAGS, ScreenDriver.infoFields(driver.trackInfo(0)));

        driver.menu(R.id.share);
        // Unlike Audio427057, this share text is the title alone, with no URL after it.
        assertEquals("Listening to Morning Silence", driver.shared());
    }

    @Test
    public void aRecreatedScreenDoesNotRestartTheTrackItsLaunchAskedFor()
    {
        driver.tapRow(1);
        driver.play(1000);
        // The AutoPlayTrack extra is added only after 1000 ms of playback, so recreation sees a
        // launch that asks for track 1. The position must stay at or above 1000; a restart would
        // have sent it back toward 0.
        driver.screen().getIntent().putExtra("AutoPlayTrack", 1);
        driver.recreate();
        assertTrue(driver.audioService.isPlaying());
        assertTrue(driver.audioService.getPosition() >= 1000);
    }
}
