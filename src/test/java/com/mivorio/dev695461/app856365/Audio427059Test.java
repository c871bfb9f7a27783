package com.mivorio.dev695461.app856365;

import static com.mivorio.dev695461.app856365.Audio427057Test.info;
import static com.mivorio.dev695461.app856365.Audio427057Test.playFirstThenTrackInfo;
import static com.mivorio.dev695461.app856365.Audio427057Test.shared;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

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
    public final Audio427057Test.OpenScreen<Audio427059> open = new Audio427057Test.OpenScreen<>(Audio427059.class);

    /** The tag callback once cast the asset's TrackInfo to ShoutcastInfo (slip 5); now it shows the item. */
    @Test
    public void playsShowsTrackInfoAndShares()
    {
        Dialog dialog = playFirstThenTrackInfo(open, 1);
        assertEquals("Evening Silence", info(dialog, R.id.title_text));
        assertEquals("A quiet evening, bundled with the app", info(dialog, R.id.description_text));
        assertNull(info(dialog, R.id.shoutcast_text));

        shadowOf(open.controller.get()).clickMenuItem(R.id.share);
        assertEquals("Listening to Morning Silence", shared(open.controller.get()));
    }
}
