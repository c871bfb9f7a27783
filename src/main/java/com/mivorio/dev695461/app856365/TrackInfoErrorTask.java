/*
 * Closes dialog 3 on the outer Audio427072 and shows a long toast saying the track info could not
 * be fetched.
 */
package com.mivorio.dev695461.app856365;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audio427072 outer;
    
    TrackInfoErrorTask(final Audio427072 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer,
            R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
