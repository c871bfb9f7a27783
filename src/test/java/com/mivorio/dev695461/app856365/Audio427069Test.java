/*
 * Passes Audio427069 to AudioScreenTestBase, whose driver it uses, and adds one test for the live
 * stream's track info. That test checks that the Shoutcast text starts with the online state and
 * listener counts from the local status page.
 */
package com.mivorio.dev695461.app856365;

import static com.mivorio.dev695461.app856365.ScreenDriver.LIVE_TITLE;
import static com.mivorio.dev695461.app856365.ScreenDriver.NL;
import static com.mivorio.dev695461.app856365.ScreenDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import org.junit.Test;

/** Audio427069 as the launcher opens it: two assets, a remote file and a live stream. */
public class Audio427069Test extends AudioScreenTestBase
{
    public Audio427069Test()
    {
        super(Audio427069.class);
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsTheFetchedShoutcastStatus()
    {
        Dialog info = driver.trackInfo(3);
        assertEquals(LIVE_TITLE, text(info, R.id.title_text));
        // startsWith is used because the status text goes on past the listener line; NL is the
        // line separator the driver supplies.
        assertTrue(text(info, R.id.shoutcast_text).startsWith("Stream is online" + NL + "Listeners: 3 (5 unique)"));
    }
}
