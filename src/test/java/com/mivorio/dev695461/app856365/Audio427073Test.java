package com.mivorio.dev695461.app856365;

import static com.mivorio.dev695461.app856365.ScreenDriver.LIVE_STATUS;
import static com.mivorio.dev695461.app856365.ScreenDriver.LIVE_TITLE;
import static com.mivorio.dev695461.app856365.ScreenDriver.infoFields;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Audio427073 as the launcher opens it: its own code for the list, playback, track info and sharing. Its
 * playlist has no feed, so it is built on the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio427073Test
{
    @Rule
    public final ScreenDriver driver = new ScreenDriver(Audio427073.class);

    @Test
    public void opensPlaysShowsTrackInfoAndShares()
    {
        assertEquals(Arrays.asList("Morning Silence", "Evening Silence", "Remote Silence", "Live Silence"), driver.rowTitles());

        driver.tapRow(3);
        assertEquals("Playing Live Silence", driver.playing());
        assertEquals("Live Silence", driver.text(R.id.track_title));

        assertEquals(Arrays.asList(LIVE_TITLE, null, null, null, LIVE_STATUS, "A live stream of silence"), infoFields(driver.trackInfo(3)));

        assertEquals(ScreenDriver.MORNING_TAGS, infoFields(driver.trackInfo(0)));

        driver.menu(R.id.share);
        assertEquals("Listening to Live Silence http://localhost:18765/live", driver.shared());
    }
}
