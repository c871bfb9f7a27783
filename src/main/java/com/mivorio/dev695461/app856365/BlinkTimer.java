package com.mivorio.dev695461.app856365;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the UI thread every half second from start() until stop(); the screens flip the
 * current-time view with it while paused.
 */
public class BlinkTimer
{
    static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    public BlinkTimer(final Runnable toggle)
    {
        tick = new Runnable()
        {
            @Override
            public void run()
            {
                toggle.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    /**
     * Starts the ticks; a timer already running keeps its pace.
     */
    public void start()
    {
        if (!running)
        {
            running = true;
            handler.postDelayed(tick, INTERVAL_MILLIS);
        }
    }

    public void stop()
    {
        running = false;
        handler.removeCallbacks(tick);
    }
}
