package com.mivorio.dev695461.app856365;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Audio427073 as the launcher opens it: its own code for the list, playback, track info and sharing, with the
 * row and dialog helpers of Audio427071Test. Its playlist has no feed, so it is built on the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio427073Test
{
    private ScreenDriver driver;
    private ActivityController<Audio427073> controller;

    @Before
    public void setUp() throws Exception
    {
        driver = new ScreenDriver();
        controller = driver.open(Audio427073.class);
    }

    @After
    public void tearDown()
    {
        controller.pause().stop().destroy();
        driver.stop();
    }

    @Test
    public void opensPlaysShowsTrackInfoAndShares()
    {
        Audio427073 screen = controller.get();
        assertEquals(Arrays.asList("Morning Silence", "Evening Silence", "Remote Silence", "Live Silence"), Audio427071Test.rowTitles(screen));

        Audio427071Test.list(screen).getChildAt(3).performClick();
        driver.runServices();
        assertEquals("Playing Live Silence", Audio427071Test.playing(driver));
        assertEquals("Live Silence", Audio427071Test.text(screen.getWindow().getDecorView(), R.id.track_title));

        Audio427071Test.rowMenu(screen, 6, 3);
        assertEquals(Arrays.asList("Live Silence\n\nSilent Song", null, null, null, Audio427071Test.LIVE_STATUS, "A live stream of silence"),
                Audio427071Test.trackInfo());

        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Live Silence http://localhost:18765/live", Audio427071Test.sharedText(screen));
    }
}
