/*
 * Removes dialog 3 of the owning Audio427068 and shows a toast saying track info is unavailable,
 * in place of the info dialog.
 */
package com.mivorio.dev695461.app856365;

import android.widget.Toast;

final class Audio427068ErrorRunnable implements Runnable {
    final Audio427068 activity;
    
    Audio427068ErrorRunnable(Audio427068 audio427068)
    {
        activity = audio427068;
    }
    
    @Override
    final public void run()
    {
        activity.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
