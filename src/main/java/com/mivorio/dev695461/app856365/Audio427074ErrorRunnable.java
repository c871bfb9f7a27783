/*
 * Runnable for a failed track info lookup on Audio427074: it dismisses dialog 3 and shows a toast,
 * with Audio427074 as the toast's context.
 */
package com.mivorio.dev695461.app856365;

import android.widget.Toast;

final class Audio427074ErrorRunnable
    implements Runnable
{

    Audio427074ErrorRunnable(Audio427074 audio427074)
    {
        outer = audio427074;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio427074 outer;
}
