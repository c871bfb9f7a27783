package com.mivorio.dev695461.app856365;

import android.widget.Toast;

/**
 * Hide the Loading track info... dialogue and inform the user about unavailability of the track info
 */
final class Audio427061ErrorRunnable implements Runnable {

    final Audio427061 owner;

    Audio427061ErrorRunnable(Audio427061 activity) {
        owner = activity;
    }

    @Override
    public final void run() {
        // The loading dialog is removed first so it does not stay on screen behind the toast.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
