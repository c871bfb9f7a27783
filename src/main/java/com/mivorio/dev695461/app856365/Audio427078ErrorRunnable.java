/*
 * Closes dialog 3 on Audio427078 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev695461.app856365;

import android.widget.Toast;

final class Audio427078ErrorRunnable implements java.lang.Runnable {
    final Audio427078 this$0;

    Audio427078ErrorRunnable(Audio427078 this$0) {
        this.this$0 = this$0;
    }

    @Override
    final public void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
