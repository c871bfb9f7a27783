package com.mivorio.dev695461.app856365;

import static com.mivorio.dev695461.app856365.PlaylistScreenSteps.dialogText;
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
        screen.trackInfo(3);
        // Android prepares a managed dialog again on every showDialog, Robolectric only when it creates one.
        screen.activity.removeDialog(2);
        ((PlaylistAdapter) screen.rows().getAdapter()).getItem(0).url = "missing.mp3";
        Dialog info = screen.trackInfo(0);
        assertTrue(info.isShowing());
        assertEquals("Morning Silence", dialogText(info, R.id.title_text));
        assertEquals("A quiet morning, bundled with the app", dialogText(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("No track", screen.text(R.id.track_title));
    }
}
