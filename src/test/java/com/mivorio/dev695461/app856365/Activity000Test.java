/*
 * Checks the launcher screen Activity000. Its list must hold ten entries, starting with the
 * Audio427057 title and ending with the Audio427080 title. Tapping an entry must start the
 * activity whose class name sits at the same index in the activity_000_classes string array.
 */
package com.mivorio.dev695461.app856365;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Activity000Test
{
    @Test
    public void listsTheTenScreensByTitleAndOpensTheTappedOne()
    {
        // setup() runs the activity through create, start and resume, so the list and its adapter
        // exist before they are looked up.
        Activity000 activity = Robolectric.buildActivity(Activity000.class).setup().get();
        String[] classes = activity.getResources().getStringArray(R.array.activity_000_classes);
        ListView list = (ListView) activity.findViewById(R.id.list);

        assertEquals(10, list.getAdapter().getCount());
        assertEquals(activity.getString(R.string.Audio427057_activity_title), list.getAdapter().getItem(0));
        assertEquals(activity.getString(R.string.Audio427080_activity_title), list.getAdapter().getItem(9));

        // Row 3 is an arbitrary middle entry; the started component must equal classes[3], so the
        // list order and the array order have to stay aligned.
        shadowOf(list).performItemClick(3);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(classes[3], started.getComponent().getClassName());
    }
}
