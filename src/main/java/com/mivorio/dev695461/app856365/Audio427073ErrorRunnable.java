package com.mivorio.dev695461.app856365;

import android.widget.Toast;

final class Audio427073ErrorRunnable implements java.lang.Runnable {
    Audio427073ErrorRunnable(final Audio427073 this$0) {
        this.this$0 = this$0;
    }
    
    final Audio427073 this$0;
    
    @Override
    public final void run() {
        this$0.removeDialog(3);
        // The duration value 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
