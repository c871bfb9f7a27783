package com.mivorio.dev695461.app856365;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Theme look-ups the audio screens use to tint the player bar like the toolbar (R.attr.toolbar_theme).
 */
public final class ThemeUtils
{
    private ThemeUtils()
    {
    }

    /**
     * The resource id a theme attribute holds, e.g. the style R.attr.toolbar_theme points to; 0 if the theme has none.
     */
    public static int getAttributeResourceId(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The context with the theme laid over its own.
     */
    public static Context getThemedContext(Context context, int themeRes)
    {
        return new ContextThemeWrapper(context, themeRes);
    }

    /**
     * The primary text colour of the context's theme.
     */
    public static int getPrimaryColor(Context context)
    {
        return resolveColor(context, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /**
     * The secondary (dimmed) text colour of the context's theme, or fallbackColor if it has none.
     */
    public static int getSecondaryTextColor(Context context, int fallbackColor)
    {
        return resolveColor(context, android.R.attr.textColorSecondary, fallbackColor);
    }

    /**
     * The colour a theme attribute holds (e.g. R.attr.colorPrimary), 0 if none.
     */
    public static int resolveColor(Context context, int attr)
    {
        return resolveColor(context, attr, 0);
    }

    private static int resolveColor(Context context, int attr, int fallbackColor)
    {
        TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        try
        {
            // a colour state list gives its default colour
            return values.getColor(0, fallbackColor);
        }
        finally
        {
            values.recycle();
        }
    }
}
