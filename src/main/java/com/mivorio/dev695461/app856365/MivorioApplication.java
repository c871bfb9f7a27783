package com.mivorio.dev695461.app856365;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application. It keeps the application context for the classes that are reached
 * without one (NetworkState, AudioCacheMap).
 */
public class MivorioApplication extends Application
{
    private static Context context;

    static Context getContext()
    {
        return context;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        context = this;
    }
}
