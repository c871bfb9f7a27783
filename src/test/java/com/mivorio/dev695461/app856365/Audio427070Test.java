package com.mivorio.dev695461.app856365;

import static com.mivorio.dev695461.app856365.PlaylistScreenSteps.dialogText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Audio427070 as the launcher opens it: two assets, a remote file and a live stream. */
@RunWith(RobolectricTestRunner.class)
public class Audio427070Test
{
    private ScreenDriver driver;
    private ActivityController<Audio427070> controller;
    private Audio427070 activity;
    private PlaylistScreenSteps screen;

    @Before
    public void setUp() throws Exception
    {
        driver = new ScreenDriver();
        controller = driver.open(Audio427070.class);
        activity = controller.get();
        screen = new PlaylistScreenSteps(driver, activity);
    }

    @After
    public void tearDown()
    {
        // Leaving the screen unregisters its receivers from LocalBroadcastManager, a singleton that outlives the test.
        controller.pause().stop().destroy();
        driver.stop();
    }

    @Test
    public void playsATrackShowsTrackInfoAndShares()
    {
        assertEquals(4, screen.rows().getChildCount());
        assertEquals("Live Silence", screen.rowTitle(3));

        screen.tap(1);
        assertTrue(driver.audioService.isPlaying());
        assertEquals("Evening Silence", screen.text(R.id.track_title));

        Dialog info = screen.trackInfo(0);
        assertTrue(info.isShowing());
        assertEquals("Morning Silence", dialogText(info, R.id.title_text));
        assertEquals("A quiet morning, bundled with the app", dialogText(info, R.id.description_text));

        assertTrue(shadowOf(activity).clickMenuItem(R.id.share));
        assertEquals("Listening to Evening Silence", screen.sharedText());
        screen.context(4, 2);
        assertEquals("Listening to Remote Silence " + LocalServer.BASE + "/audio/remote.mp3", screen.sharedText());
    }

    @Test
    public void trackInfoOfAnAssetThatCannotBeOpenedShowsItsDescriptionAndLeavesThePlayerTitle()
    {
        screen.trackInfo(3);
        // Android prepares a managed dialog again on every showDialog, Robolectric only when it creates one.
        activity.removeDialog(2);
        ((PlaylistAdapter) screen.rows().getAdapter()).getItem(0).url = "missing.mp3";
        Dialog info = screen.trackInfo(0);
        assertTrue(info.isShowing());
        assertEquals("Morning Silence", dialogText(info, R.id.title_text));
        assertEquals("A quiet morning, bundled with the app", dialogText(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("No track", screen.text(R.id.track_title));
    }
}
