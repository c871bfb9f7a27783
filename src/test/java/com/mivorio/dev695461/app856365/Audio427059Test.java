package com.mivorio.dev695461.app856365;

import static com.mivorio.dev695461.app856365.ScreenDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Audio427059 opened from the launcher: its own code plays, shows an asset's track info and shares. */
@RunWith(RobolectricTestRunner.class)
public class Audio427059Test
{
    @Rule
    public final ScreenDriver driver = new ScreenDriver(Audio427059.class);

    /** The tag callback once cast the asset's TrackInfo to ShoutcastInfo (slip 5); now it shows the tags it read. */
    @Test
    public void playsShowsTrackInfoAndShares()
    {
        assertEquals(4, driver.list().getChildCount());
        driver.tapRow(0);
        assertEquals(AudioService.PlayerState.Playing, driver.audioService.getPlayerState());
        assertEquals("Morning Silence", driver.text(R.id.track_title));
        Dialog dialog = driver.trackInfo(1);
        assertEquals("Evening Silence", text(dialog, R.id.title_text));
        assertEquals("Quiet Ensemble", text(dialog, R.id.artist_text));
        assertEquals("Still Hours", text(dialog, R.id.album_text));
        assertEquals("2003", text(dialog, R.id.year_text));
        assertEquals("A quiet evening, bundled with the app", text(dialog, R.id.description_text));
        assertNull(text(dialog, R.id.shoutcast_text));

        driver.menu(R.id.share);
        assertEquals("Listening to Morning Silence", driver.shared());
    }
}
