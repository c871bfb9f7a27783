/*
 * Runnable that handles a failed track info lookup for Audio427080 by removing dialog 3 and
 * toasting unable_to_get_track_info, with owner as its context.
 */
package com.mivorio.dev695461.app856365;

import android.widget.Toast;

final class Audio427080ErrorRunnable implements Runnable {
    final Audio427080 owner;

    Audio427080ErrorRunnable(Audio427080 audio) {
        this.owner = audio;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. No follow-up dialog is shown.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
