package com.mivorio.dev695461.app856365;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/**
 * An audio screen opened from the launcher by a ScreenDriver, and what a user does on it: tap rows, pick context
 * items, read the views.
 */
final class PlaylistScreenSteps
{
    final ScreenDriver driver;
    private final ActivityController<? extends Activity> controller;
    Activity activity;

    <T extends Activity> PlaylistScreenSteps(Class<T> screen) throws Exception
    {
        driver = new ScreenDriver();
        controller = driver.open(screen);
        activity = controller.get();
    }

    /** Leaving the screen unregisters its receivers from LocalBroadcastManager, a singleton that outlives the test. */
    void leave()
    {
        controller.pause().stop().destroy();
        driver.stop();
    }

    /** Recreates the screen as a configuration change does, and rebinds it. */
    void recreate()
    {
        controller.recreate();
        activity = controller.get();
        driver.runServices();
    }

    /** The list, laid out tall enough to show every row. */
    RecyclerView rows()
    {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    String rowTitle(int position)
    {
        return ((TextView) rows().getChildAt(position).findViewById(R.id.row_title)).getText().toString();
    }

    void tap(int position)
    {
        rows().getChildAt(position).performClick();
        driver.runServices();
    }

    void click(int id)
    {
        activity.findViewById(id).performClick();
        driver.runServices();
    }

    String text(int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Picks a row's context item: the job is the group, the row's position the item id. */
    boolean context(int group, int position)
    {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        boolean handled = activity.onContextItemSelected(item);
        driver.runServices();
        return handled;
    }

    /** Track info (context group 6) of a row: the dialog it ends in. */
    Dialog trackInfo(int position)
    {
        assertTrue(context(6, position));
        return shadowOf(activity).getDialogById(2);
    }

    static String dialogText(Dialog dialog, int id)
    {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The text of the share intent the screen started. */
    String sharedText()
    {
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }
}
