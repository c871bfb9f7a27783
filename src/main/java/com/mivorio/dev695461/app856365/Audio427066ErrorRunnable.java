/*
 * Closes dialog 3 on Audio427066 and shows the unable_to_get_track_info string in a long toast.
 */
package com.mivorio.dev695461.app856365;

import android.widget.Toast;

final class Audio427066ErrorRunnable implements Runnable
{
    final Audio427066 activity;

    Audio427066ErrorRunnable(Audio427066 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);

        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
