package com.mivorio.dev695461.app856365;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** Audio427080 as the launcher opens it: its own code plays, shows track info and shares. */
@RunWith(RobolectricTestRunner.class)
public class Audio427080Test
{
    private ScreenDriver driver;
    private ActivityController<Audio427080> controller;

    @Before
    public void open() throws Exception
    {
        driver = new ScreenDriver();
        controller = driver.open(Audio427080.class);
    }

    /** Stops the screen, which takes its receivers off the LocalBroadcastManager singleton that outlives the test. */
    @After
    public void close()
    {
        controller.pause().stop().destroy();
        driver.stop();
    }

    @Test
    public void opensPlaysATrackShowsTrackInfoAndShares()
    {
        Audio427080 screen = controller.get();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        assertEquals(4, list.getChildCount());

        list.getChildAt(1).performClick();
        driver.runServices();
        assertEquals(AudioService.PlayerState.Playing, driver.audioService.getPlayerState());
        assertEquals("Evening Silence", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

        RoboMenuItem trackInfo = new RoboMenuItem(3);
        trackInfo.setGroupId(6);
        screen.onContextItemSelected(trackInfo);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String eol = System.getProperty("line.separator");
        assertEquals("Live Silence" + eol + eol + "Silent Song", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertTrue(((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString().startsWith("Stream is online"));

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Evening Silence", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
