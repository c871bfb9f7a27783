/*
 * Closes dialog 3 on Audio427069 and shows the unable_to_get_track_info string in a long toast.
 */
package com.mivorio.dev695461.app856365;

import android.widget.Toast;

final class Audio427069ErrorRunnable
        implements Runnable {

    @Override
    public void run() {
        owner.removeDialog(3);
        android.widget.Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio427069ErrorRunnable(Audio427069 audio427069) {
        owner = audio427069;
    }

    final Audio427069 owner;
}
