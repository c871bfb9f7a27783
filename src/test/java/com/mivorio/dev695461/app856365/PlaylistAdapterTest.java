/*
 * Builds the Audio427057 playlist from its resource arrays, binds it through PlaylistAdapter into
 * a RecyclerView inside a plain Activity, and measures and lays the list out by hand so the rows
 * exist as child views. It then checks each row's title, that only the current row shows its
 * player state, and that a tap and a long press each reach their listener once with the row's
 * position.
 */
package com.mivorio.dev695461.app856365;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The adapter as a screen sets it up, with Audio427057's tracks and row layout. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest
{
    @Test
    public void rowsShowTheTracksAndReportTapsAndLongPressesByPosition()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Playlist playlist = new Playlist.PlaylistExpander(activity)
                .addTracks(activity, R.array.Audio427057_track_files, R.array.Audio427057_track_titles,
                        R.array.Audio427057_track_descriptions, R.array.Audio427057_track_types)
                .build();
        // Row 1 is current and Paused, so it alone shows a state label, and that label reads
        // Paused.
        playlist.setCurrentIndex(1);
        playlist.playerState = AudioService.PlayerState.Paused;
        final List<Integer> clicks = new ArrayList<>();
        final List<Integer> menus = new ArrayList<>();
        PlaylistAdapter.ItemClickListener clickListener = new PlaylistAdapter.ItemClickListener()
        {
            @Override
            public void onItemClick(int position)
            {
                clicks.add(position);
            }
        };
        PlaylistAdapter.ContextMenuListener menuListener = new PlaylistAdapter.ContextMenuListener()
        {
            @Override
            public void onCreateItemContextMenu(ContextMenu menu, int position)
            {
                // As the screens do: the item id is the position. An empty menu is not shown.
                menu.add(0, position, 0, "Share");
                menus.add(position);
            }
        };
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new PlaylistAdapter(activity, clickListener, menuListener, playlist, R.layout.audio_list_row_audio427057));
        activity.setContentView(list);
        // Measuring and laying out by hand makes the RecyclerView bind its rows now; the count
        // check below needs every row to fit within the 1600-pixel height.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);

        String[] titles = activity.getResources().getStringArray(R.array.Audio427057_track_titles);
        assertEquals(titles.length, list.getChildCount());
        for (int i = 0; i < titles.length; i++)
        {
            View row = list.getChildAt(i);
            assertEquals(titles[i], ((TextView) row.findViewById(R.id.row_title)).getText().toString());
            TextView state = (TextView) row.findViewById(R.id.row_state);
            // The state label is VISIBLE only on index 1; every other row has it GONE.
            assertEquals(i == 1 ? View.VISIBLE : View.GONE, state.getVisibility());
        }
        assertEquals("Paused", ((TextView) list.getChildAt(1).findViewById(R.id.row_state)).getText().toString());

        list.getChildAt(2).performClick();
        // True means the long press was handled; the adapter reports it to the menu listener as
        // position 3.
        assertTrue(list.getChildAt(3).performLongClick());
        // Each listener fired exactly once, with the row's index as its position.
        assertEquals(2, (int) clicks.get(0));
        assertEquals(1, clicks.size());
        assertEquals(3, (int) menus.get(0));
        assertEquals(1, menus.size());
    }
}
