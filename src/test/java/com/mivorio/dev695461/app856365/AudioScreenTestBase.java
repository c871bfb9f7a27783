package com.mivorio.dev695461.app856365;

import static com.mivorio.dev695461.app856365.PlaylistScreenSteps.dialogText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import org.junit.After;
import org.junit.Before;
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
    private final Class<? extends Activity> screenClass;
    PlaylistScreenSteps screen;

    AudioScreenTestBase(Class<? extends Activity> screenClass)
    {
        this.screenClass = screenClass;
    }

    @Before
    public void setUp() throws Exception
    {
        screen = new PlaylistScreenSteps(screenClass);
    }

    @After
    public void tearDown()
    {
        screen.leave();
    }

    @Test
    public void playsATrackShowsTrackInfoAndShares()
    {
        assertEquals(4, screen.rows().getChildCount());
        assertEquals("Live Silence", screen.rowTitle(3));

        screen.tap(1);
        assertTrue(screen.driver.audioService.isPlaying());
        assertEquals("Evening Silence", screen.text(R.id.track_title));

        Dialog info = screen.trackInfo(0);
        assertTrue(info.isShowing());
        assertEquals("Morning Silence", dialogText(info, R.id.title_text));
        assertEquals("A quiet morning, bundled with the app", dialogText(info, R.id.description_text));

        assertTrue(shadowOf(screen.activity).clickMenuItem(R.id.share));
        assertEquals("Listening to Evening Silence", screen.sharedText());
        screen.context(4, 2);
        assertEquals("Listening to Remote Silence " + LocalServer.BASE + "/audio/remote.mp3", screen.sharedText());
    }
}
