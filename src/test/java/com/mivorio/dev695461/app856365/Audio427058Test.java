package com.mivorio.dev695461.app856365;

import static com.mivorio.dev695461.app856365.Audio427057Test.NL;
import static com.mivorio.dev695461.app856365.Audio427057Test.STATUS;
import static com.mivorio.dev695461.app856365.Audio427057Test.info;
import static com.mivorio.dev695461.app856365.Audio427057Test.playFirstThenTrackInfo;
import static com.mivorio.dev695461.app856365.Audio427057Test.shared;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Audio427058 opened from the launcher: its own code plays, shows a live stream's status and shares. */
@RunWith(RobolectricTestRunner.class)
public class Audio427058Test
{
    @Rule
    public final Audio427057Test.OpenScreen<Audio427058> open = new Audio427057Test.OpenScreen<>(Audio427058.class);

    @Test
    public void playsShowsTrackInfoAndShares()
    {
        Dialog dialog = playFirstThenTrackInfo(open, 3);
        assertEquals("Live Silence" + NL + NL + "Silent Song", info(dialog, R.id.title_text));
        assertEquals(STATUS, info(dialog, R.id.shoutcast_text));

        shadowOf(open.controller.get()).clickMenuItem(R.id.share);
        assertEquals("Listening to Morning Silence", shared(open.controller.get()));
    }
}
