package com.mivorio.dev695461.app856365;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Audio427061 as the launcher opens it: two assets, a remote file, a live stream and a two-episode feed. */
@RunWith(RobolectricTestRunner.class)
public class Audio427061Test
{
    private ScreenDriver driver;
    private ActivityController<Audio427061> controller;
    private Audio427061 activity;

    @Before
    public void setUp() throws Exception
    {
        driver = new ScreenDriver();
        controller = driver.open(Audio427061.class);
        activity = controller.get();
    }

    @After
    public void tearDown()
    {
        driver.stop();
    }

    @Test
    public void showsItsPlaylistWithTheFeedExpanded()
    {
        RecyclerView list = rows();
        String[] titles = {"Morning Silence", "Evening Silence", "Remote Silence", "Live Silence", "Episode One", "Episode Two"};
        assertEquals(titles.length, list.getChildCount());
        for (int i = 0; i < titles.length; i++)
        {
            assertEquals(titles[i], ((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
    }

    @Test
    public void playsATappedTrack()
    {
        tap(1);
        assertTrue(driver.audioService.isPlaying());
        assertEquals("Evening Silence", driver.audioService.getNowPlayingText());
        assertEquals("Evening Silence", text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void playButtonPlaysAndPauseButtonPauses()
    {
        activity.findViewById(R.id.play).performClick();
        driver.runServices();
        assertTrue(driver.audioService.isPlaying());
        assertEquals("Morning Silence", text(R.id.track_title));

        activity.findViewById(R.id.pause).performClick();
        driver.runServices();
        assertTrue(driver.audioService.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void stopsFromTheMenu()
    {
        tap(0);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.stop));
        driver.runServices();
        assertTrue(driver.audioService.isStopped());
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void previousAndNextMoveThroughTheList()
    {
        tap(1);
        activity.findViewById(R.id.next).performClick();
        driver.runServices();
        assertEquals("Remote Silence", driver.audioService.getNowPlayingText());
        activity.findViewById(R.id.prev).performClick();
        activity.findViewById(R.id.prev).performClick();
        driver.runServices();
        assertEquals("Morning Silence", driver.audioService.getNowPlayingText());
        assertTrue(driver.audioService.isPlaying());
    }

    @Test
    public void seekBarSeeksThePlayingTrack()
    {
        tap(0);
        SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertEquals(ScreenDriver.TRACK_MILLIS, bar.getMax());
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2000, driver.audioService.getPosition());
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void shuffleFromTheButtonAndTheMenuIsKept()
    {
        tap(0);
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, driver.audioService.getShuffleMode());
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());

        // The shuffle items report "not handled" (so the base class sees them too), but take effect.
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void repeatFromTheButtonAndTheMenuIsKept()
    {
        tap(0);
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        String[] modes = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        for (int i = 0; i < toasts.length; i++)
        {
            activity.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], prefs().getString("REPEAT_MODE", null));
        }
        assertTrue(shadowOf(activity).clickMenuItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, driver.audioService.getRepeatMode());
        assertEquals("ALL_TRACKS", prefs().getString("REPEAT_MODE", null));
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void refreshReadsThePodcastFeedAgain()
    {
        driver.server.put("/feed.xml", "application/rss+xml", ("<rss version=\"2.0\"><channel><item><title>Episode Three</title>"
                + "<enclosure url=\"" + LocalServer.BASE + "/audio/episode1.mp3\" type=\"audio/mpeg\"/></item></channel></rss>")
                .getBytes(StandardCharsets.UTF_8));
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        driver.runServices();
        RecyclerView list = rows();
        assertEquals(5, list.getChildCount());
        assertEquals("Episode Three", ((TextView) list.getChildAt(4).findViewById(R.id.row_title)).getText().toString());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTitleAndDescription()
    {
        Dialog info = trackInfo(0);
        assertTrue(info.isShowing());
        assertEquals("Morning Silence", dialogText(info, R.id.title_text));
        assertEquals("A quiet morning, bundled with the app", dialogText(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsItsShoutcastStatus()
    {
        Dialog info = trackInfo(3);
        String newLine = System.getProperty("line.separator");
        assertEquals("Live Silence" + newLine + newLine + "Silent Song", dialogText(info, R.id.title_text));
        assertEquals("Stream is online" + newLine + "Listeners: 3 (5 unique)" + newLine + "Peak listeners: 9" + newLine
                + "Max listeners: 100" + newLine + "Bitrate: 128 kbps", dialogText(info, R.id.shoutcast_text));
    }

    @Test
    public void trackInfoWhoseFetchFailsShowsTheStreamWithoutStatus()
    {
        driver.server.pages.remove("/7.html");
        Dialog info = trackInfo(3);
        assertTrue(info.isShowing());
        assertEquals("Live Silence", dialogText(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void cancellingTheWaitDropsTheFetch()
    {
        List<Runnable> background = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        context(6, 3);
        Dialog waiting = shadowOf(activity).getDialogById(3);
        assertTrue(waiting.isShowing());
        waiting.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        background.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(waiting.isShowing());
        assertNull(shadowOf(activity).getDialogById(2));
    }

    @Test
    public void sharesWhatIsPlaying()
    {
        tap(2);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.share));
        assertEquals("Listening to Remote Silence " + LocalServer.BASE + "/audio/remote.mp3", sharedText());
    }

    @Test
    public void sharesATrackWithItsAlbumArtistAndYear()
    {
        AudioItem item = ((PlaylistAdapter) rows().getAdapter()).getItem(0);
        item.album = "Still Hours";
        item.artist = "Quiet Ensemble";
        item.year = "2001";
        context(4, 0);
        assertEquals("Listening to Morning Silence (Still Hours, Quiet Ensemble, 2001)", sharedText());
    }

    @Test
    public void keepsItsStateAcrossRecreation()
    {
        tap(0);
        trackInfo(1);
        controller.recreate();
        activity = controller.get();
        driver.runServices();
        // The framework shows a managed dialog again after recreation; Robolectric's showDialog keeps no such record.
        assertTrue(activity.showingTrackInfo);
        activity.showDialog(2);
        Dialog info = shadowOf(activity).getDialogById(2);
        assertTrue(info.isShowing());
        assertEquals("Evening Silence", dialogText(info, R.id.title_text));
        assertEquals("Morning Silence", text(R.id.track_title));
        assertEquals(6, rows().getChildCount());
    }

    private RecyclerView rows()
    {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    private void tap(int position)
    {
        rows().getChildAt(position).performClick();
        driver.runServices();
    }

    private String text(int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean context(int group, int position)
    {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        boolean handled = activity.onContextItemSelected(item);
        driver.runServices();
        return handled;
    }

    private Dialog trackInfo(int position)
    {
        assertTrue(context(6, position));
        return shadowOf(activity).getDialogById(2);
    }

    private static String dialogText(Dialog dialog, int id)
    {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private String sharedText()
    {
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    private SharedPreferences prefs()
    {
        return activity.getSharedPreferences("com.mivorio.dev695461.app856365.AudioActivity", Context.MODE_PRIVATE);
    }

    private Menu optionsMenu()
    {
        Menu menu = shadowOf(activity).getOptionsMenu();
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }
}
