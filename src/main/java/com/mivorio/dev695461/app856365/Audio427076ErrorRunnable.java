/*
 * Runnable that ends a failed track info lookup on Audio427076 by removing dialog 3 and then
 * showing a toast.
 */
package com.mivorio.dev695461.app856365;

import android.widget.Toast;

final class Audio427076ErrorRunnable implements Runnable {
    final Audio427076 audio;
    
    Audio427076ErrorRunnable(Audio427076 audio) {
        this.audio = audio;
    }
    
    @Override public final void run() {
        this.audio.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
