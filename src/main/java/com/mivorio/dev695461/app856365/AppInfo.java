package com.mivorio.dev695461.app856365;

import android.content.Context;

/**
 * The app's name, for the share text when nothing is playing.
 */
public final class AppInfo
{
    private AppInfo()
    {
    }

    /**
     * The string id of the app's label (the manifest's android:label).
     */
    public static int getAppNameId(Context context)
    {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int appNameId)
    {
        return context.getString(appNameId);
    }
}
