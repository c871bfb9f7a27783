package com.mivorio.dev695461.app856365;

import static com.mivorio.dev695461.app856365.ScreenDriver.SHARE;
import static com.mivorio.dev695461.app856365.ScreenDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The test every screen with the four shared tracks (Morning, Evening, Remote, Live Silence) runs, each
 * screen being its own code: opened from the launcher, it plays a tapped row, shows an asset's Track info,
 * shares what is playing and shares a row.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AudioScreenTestBase
{
    @Rule
    public final ScreenDriver driver;

    AudioScreenTestBase(Class<? extends Activity> screenClass)
    {
        driver = new ScreenDriver(screenClass);
    }

    @Test
    public void playsATrackShowsTrackInfoAndShares()
    {
        assertEquals(4, driver.list().getChildCount());
        assertEquals("Live Silence", driver.rowTitles().get(3));

        driver.tapRow(1);
        assertTrue(driver.audioService.isPlaying());
        assertEquals("Evening Silence", driver.text(R.id.track_title));

        Dialog info = driver.trackInfo(0);
        assertTrue(info.isShowing());
        assertEquals(ScreenDriver.MORNING_TAGS, ScreenDriver.infoFields(info));
        assertEquals("Morning Silence", text(info, R.id.title_text));
        assertEquals("A quiet morning, bundled with the app", text(info, R.id.description_text));

        assertTrue(driver.menu(R.id.share));
        assertEquals("Listening to Evening Silence", driver.shared());
        driver.rowMenu(2, SHARE);
        assertEquals("Listening to Remote Silence " + LocalServer.BASE + "/audio/remote.mp3", driver.shared());
    }
}
