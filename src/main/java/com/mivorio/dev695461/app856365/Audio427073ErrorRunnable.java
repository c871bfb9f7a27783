/*
 * Removes dialog 3 of the owning Audio427073 before the toast appears, then tells the user that
 * track info is unavailable.
 */
package com.mivorio.dev695461.app856365;

import android.widget.Toast;

final class Audio427073ErrorRunnable implements java.lang.Runnable {
    Audio427073ErrorRunnable(final Audio427073 owner) {
        this.owner = owner;
    }
    
    final Audio427073 owner;
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        // The duration value 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
