/*
 * Passes Audio427070 to AudioScreenTestBase and adds one test for track info of an asset that
 * can't be opened. In that case the dialog still shows the row's title and description, hides the
 * Shoutcast line and leaves the player's title bar as it was.
 */
package com.mivorio.dev695461.app856365;

import static com.mivorio.dev695461.app856365.ScreenDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import org.junit.Test;

/** Audio427070 as the launcher opens it: two assets, a remote file and a live stream. */
public class Audio427070Test extends AudioScreenTestBase
{
    public Audio427070Test()
    {
        super(Audio427070.class);
    }

    @Test
    public void trackInfoOfAnAssetThatCannotBeOpenedShowsItsDescriptionAndLeavesThePlayerTitle()
    {
        driver.trackInfo(3);
        ((PlaylistAdapter) driver.list().getAdapter()).getItem(0).url = "missing.mp3";
        Dialog info = driver.trackInfo(0);
        assertTrue(info.isShowing());
        assertEquals("Morning Silence", text(info, R.id.title_text));
        assertEquals("A quiet morning, bundled with the app", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        // No row was tapped, so the title bar still shows its idle "No track".
        assertEquals("No track", driver.text(R.id.track_title));
    }
}
