/*
 * Removes dialog 3 and shows a long toast saying the track info could not be got.
 */
package com.mivorio.dev695461.app856365;

import android.widget.Toast;

final class Audio427081ErrorRunnable implements Runnable {
    final Audio427081 outer;

    Audio427081ErrorRunnable(final Audio427081 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
