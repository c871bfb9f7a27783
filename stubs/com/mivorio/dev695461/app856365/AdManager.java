/*
 * STAND-IN: ads come from an outside ad service that is not part of this project. This class only has the
 * members the audio screens call, and it shows no ads: the ad container stays empty.
 */
package com.mivorio.dev695461.app856365;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager
{
    private AdManager()
    {
    }

    /**
     * Would load a banner into the screen's R.id.contentAdLayout; the stand-in leaves it empty.
     */
    public static void loadContentAd(Activity activity, LinearLayout container)
    {
    }

    /**
     * Would resume the ads when a screen restarts; the stand-in has none.
     */
    public static void resume()
    {
    }
}
