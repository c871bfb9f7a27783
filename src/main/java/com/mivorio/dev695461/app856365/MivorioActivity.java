/*
 * Gives every screen the same start-up. onCreate calls the subclass's setContentView() hook, then,
 * unless the toolbar is turned off, installs the view with id toolbar as the support action bar
 * and shows Up only when isParentReachable() allows it. onPostCreate reads the theme's primary and
 * accent colours and passes them to onToolbarSwatchReady, then posts onDelayedAdLoad to run later.
 * A tap on the home item goes to the parent screen only when isParentReachable() is true.
 */
package com.mivorio.dev695461.app856365;

import android.app.Activity;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of every screen: the subclass's content view through the setContentView() hook, the toolbar as the
 * support action bar, Up to the parent screen, and the late calls onToolbarSwatchReady and onDelayedAdLoad.
 */
public abstract class MivorioActivity extends AppCompatActivity
{
    /**
     * Tells whether Up can reach the parent: the manifest names a parent, and the parent's list of screens
     * (getParentClassNamesArray) holds this screen.
     */
    public static class ActivityHelper
    {
        /**
         * True only for a MivorioActivity whose manifest names a parent and whose own
         * getParentClassNamesArray() holds its class name; with the default empty array this is
         * false.
         */
        public boolean isReachable(Activity activity, String flavour)
        {
            return activity instanceof MivorioActivity && NavUtils.getParentActivityName(activity) != null
                    && Arrays.asList(((MivorioActivity) activity).getParentClassNamesArray()).contains(activity.getClass().getName());
        }
    }

    /**
     * Defaults to false, which hides Up and lets a home tap fall through to the superclass.
     */
    protected boolean isParentReachable()
    {
        return false;
    }

    public String[] getParentClassNamesArray()
    {
        return new String[0];
    }

    /**
     * Runs right after super.onCreate, before the toolbar lookup, so the layout it sets must
     * contain the toolbar view whenever isToolbarEnabled() is true.
     */
    protected abstract void setContentView();

    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    protected boolean isToolbarEnabled()
    {
        return true;
    }

    protected boolean isDetailActivity()
    {
        return false;
    }

    protected String getActivityTitleForAnalytics()
    {
        return getClass().getSimpleName();
    }

    protected String getActivityTypeForAnalytics()
    {
        return getClass().getSimpleName();
    }

    protected void onToolbarSwatchReady(int toolbarColor, int accentColor)
    {
    }

    public void onDelayedAdLoad()
    {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView();

        if (isToolbarEnabled())
        {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null)
            {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        // The subclass has built its views by now: hand it the toolbar colours, then let ads load.
        TypedArray colors = obtainStyledAttributes(new int[] { R.attr.colorPrimary, R.attr.colorAccent });
        // Opaque white is used when the theme does not set the attribute.
        int toolbarColor = colors.getColor(0, 0xffffffff);
        int accentColor = colors.getColor(1, 0xffffffff);
        colors.recycle();
        onToolbarSwatchReady(toolbarColor, accentColor);
        // Posting defers the ad load to a later turn of the main loop; the isFinishing() check
        // skips it if finish() was called before then.
        getWindow().getDecorView().post(new Runnable()
        {
            @Override
            public void run()
            {
                if (!isFinishing())
                {
                    onDelayedAdLoad();
                }
            }
        });
    }

    protected void setToolbarTitle(int titleRes)
    {
        setTitle(titleRes);
    }

    /**
     * Ignores the inflater and addDefaultItems and returns the standard onCreateOptionsMenu(menu)
     * result.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems)
    {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home && isParentReachable())
        {
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
