/*
 * Drives Audio427080 through a ScreenDriver rule as the launcher opens it. The test checks that
 * the list shows four rows and that tapping row 1 puts AudioService in Playing with Evening
 * Silence as the title. It then checks the Track info dialogs for rows 3 and 0, and that the Share
 * menu item hands over the title now playing.
 */
package com.mivorio.dev695461.app856365;

import static com.mivorio.dev695461.app856365.ScreenDriver.LIVE_TITLE;
import static com.mivorio.dev695461.app856365.ScreenDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Audio427080 as the launcher opens it: its own code plays, shows track info and shares. */
@RunWith(RobolectricTestRunner.class)
public class Audio427080Test
{
    @Rule
    public final ScreenDriver driver = new ScreenDriver(Audio427080.class);

    @Test
    public void opensPlaysATrackShowsTrackInfoAndShares()
    {
        assertEquals(4, driver.list().getChildCount());

        driver.tapRow(1);
        assertEquals(AudioService.PlayerState.Playing, driver.audioService.getPlayerState());
        assertEquals("Evening Silence", driver.text(R.id.track_title));

        // Row 3's dialog is checked for the live title and an online stream status, while row 0's
        // is compared field by field with the shared Morning tags.
        Dialog dialog = driver.trackInfo(3);
        assertTrue(dialog.isShowing());
        assertEquals(LIVE_TITLE, text(dialog, R.id.title_text));
        assertTrue(text(dialog, R.id.shoutcast_text).startsWith("Stream is online"));

        assertEquals(ScreenDriver.MORNING_TAGS, ScreenDriver.infoFields(driver.trackInfo(0)));

        // The share text names Evening Silence because that track was started by tapRow(1) above
        // and is still playing.
        driver.menu(R.id.share);
        assertEquals("Listening to Evening Silence", driver.shared());
    }
}
