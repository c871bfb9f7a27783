package com.mivorio.dev695461.app856365;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import com.mpatric.mp3agic.ID3v24Tag;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Audio427057, the template screen, opened from the launcher: one test per job of screens.md §1, then its slips. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Audio427057Test.PreparingShadowActivity.class)
public class Audio427057Test
{
    static final String NL = System.getProperty("line.separator");
    static final int TRACK_INFO = 0;
    static final int SHARE = 1;
    static final String STATUS = "Stream is online" + NL + "Listeners: 3 (5 unique)" + NL + "Peak listeners: 9" + NL
            + "Max listeners: 100" + NL + "Bitrate: 128 kbps";

    /** Android prepares a managed dialog on every showDialog; Robolectric's ShadowActivity only when it creates one. */
    @Implements(Activity.class)
    public static class PreparingShadowActivity extends ShadowActivity
    {
        @Override
        @Implementation
        protected boolean showDialog(int id, Bundle args)
        {
            Dialog dialog = getDialogById(id);
            if (dialog != null)
            {
                ReflectionHelpers.callInstanceMethod(Activity.class, realActivity, "onPrepareDialog",
                        ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, dialog));
            }
            return super.showDialog(id, args);
        }
    }

    /**
     * Opens a screen from the launcher before each test and closes it after: its receivers would otherwise stay
     * with the LocalBroadcastManager the next test gets.
     */
    static class OpenScreen<T extends Activity> extends ExternalResource
    {
        private final Class<T> screenClass;
        ScreenDriver driver;
        ActivityController<T> controller;

        OpenScreen(Class<T> screenClass)
        {
            this.screenClass = screenClass;
        }

        @Override
        protected void before() throws Exception
        {
            driver = new ScreenDriver();
            controller = driver.open(screenClass);
        }

        @Override
        protected void after()
        {
            controller.pause().stop().destroy();
            driver.stop();
        }
    }

    @Rule
    public final OpenScreen<Audio427057> open = new OpenScreen<>(Audio427057.class);
    private ScreenDriver driver;
    private Audio427057 screen;

    @Before
    public void setUp()
    {
        driver = open.driver;
        screen = open.controller.get();
    }

    /** The screen's list, laid out so that every row is a child. */
    static RecyclerView list(Activity screen)
    {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    static String text(Activity screen, int id)
    {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Long-presses a row and picks an entry of the context menu it opens. */
    static void pickFromRowMenu(ScreenDriver driver, Activity screen, int row, int entry)
    {
        assertTrue(list(screen).getChildAt(row).performLongClick());
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(entry);
        driver.runServices();
    }

    /** A field of the showing track-info dialog (2); null when the field is hidden. */
    static String info(Dialog dialog, int id)
    {
        assertTrue(dialog.isShowing());
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    static String shared(Activity screen)
    {
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    static void tapRow(ScreenDriver driver, Activity screen, int row)
    {
        list(screen).getChildAt(row).performClick();
        driver.runServices();
    }

    /** The other screens' common steps: four rows, the first one played, then Track info on a row; gives dialog 2. */
    static Dialog playFirstThenTrackInfo(OpenScreen<?> open, int row)
    {
        Activity screen = open.controller.get();
        assertEquals(4, list(screen).getChildCount());
        tapRow(open.driver, screen, 0);
        assertEquals(AudioService.PlayerState.Playing, open.driver.audioService.getPlayerState());
        assertEquals("Morning Silence", text(screen, R.id.track_title));
        return trackInfo(open.driver, screen, row);
    }

    static Dialog trackInfo(ScreenDriver driver, Activity screen, int row)
    {
        pickFromRowMenu(driver, screen, row, TRACK_INFO);
        return shadowOf(screen).getDialogById(2);
    }

    private void tapRow(int row)
    {
        tapRow(driver, screen, row);
    }

    private void tap(int id)
    {
        screen.findViewById(id).performClick();
        driver.runServices();
    }

    private void menu(int id)
    {
        shadowOf(screen).clickMenuItem(id);
        driver.runServices();
    }

    private Dialog trackInfo(int row)
    {
        return trackInfo(driver, screen, row);
    }

    private void assertOnlyShown(int shown, int gone)
    {
        assertEquals(View.VISIBLE, screen.findViewById(shown).getVisibility());
        assertEquals(View.GONE, screen.findViewById(gone).getVisibility());
    }

    private SharedPreferences modes()
    {
        return screen.getSharedPreferences("com.mivorio.dev695461.app856365.AudioActivity", Activity.MODE_PRIVATE);
    }

    @Test
    public void showsItsPlaylistWithTheFeedExpanded()
    {
        RecyclerView list = list(screen);
        String[] titles = {"Morning Silence", "Evening Silence", "Remote Silence", "Live Silence", "Episode One", "Episode Two"};
        assertEquals(titles.length, list.getChildCount());
        for (int i = 0; i < titles.length; i++)
        {
            assertEquals(titles[i], ((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        assertEquals(screen.getString(R.string.no_track), text(screen, R.id.track_title));
    }

    @Test
    public void playsATappedTrack()
    {
        tapRow(1);
        assertEquals(AudioService.PlayerState.Playing, driver.audioService.getPlayerState());
        assertEquals("Evening Silence", driver.audioService.getNowPlayingText());
        assertEquals("Evening Silence", text(screen, R.id.track_title));
        assertEquals("0:03", text(screen, R.id.time_total));
    }

    @Test
    public void playButtonPlaysTheList()
    {
        tap(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, driver.audioService.getPlayerState());
        assertEquals("Morning Silence", text(screen, R.id.track_title));
        assertOnlyShown(R.id.pause, R.id.play);
    }

    @Test
    public void pauseButtonPauses()
    {
        tapRow(0);
        driver.play(1000);
        tap(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, driver.audioService.getPlayerState());
        assertOnlyShown(R.id.play, R.id.pause);
    }

    @Test
    public void stopsFromTheMenu()
    {
        tapRow(0);
        driver.play(1000);
        menu(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, driver.audioService.getPlayerState());
        assertEquals("", text(screen, R.id.track_title));
        assertEquals("0:00", text(screen, R.id.time_current));
    }

    @Test
    public void nextAndPreviousMoveThroughTheList()
    {
        tapRow(0);
        tap(R.id.next);
        assertEquals("Evening Silence", driver.audioService.getNowPlayingText());
        assertEquals("Evening Silence", text(screen, R.id.track_title));
        tap(R.id.prev);
        assertEquals("Morning Silence", driver.audioService.getNowPlayingText());
        assertEquals(AudioService.PlayerState.Playing, driver.audioService.getPlayerState());
    }

    @Test
    public void seekBarSeeksThePlayer()
    {
        tapRow(0);
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertTrue(bar.isEnabled());
        assertEquals(ScreenDriver.TRACK_MILLIS, bar.getMax());
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        driver.runServices();
        assertEquals(2000, driver.audioService.getPosition());
        assertEquals(2000, bar.getProgress());
        assertEquals("0:02", text(screen, R.id.time_current));
    }

    @Test
    public void shuffleButtonAndMenuSwitchShuffleAndKeepIt()
    {
        tapRow(0);
        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, driver.audioService.getShuffleMode());
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, driver.audioService.getShuffleMode());
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", modes().getString("PLAYLIST_MODE", null));
    }

    @Test
    public void repeatButtonCyclesAndMenuSetsRepeatAndKeepsIt()
    {
        tapRow(0);
        tap(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, driver.audioService.getRepeatMode());
        tap(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        tap(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals("OFF", modes().getString("REPEAT_MODE", null));
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, driver.audioService.getRepeatMode());
        assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));
    }

    @Test
    public void refreshReadsTheFeedAgain()
    {
        driver.server.put("/feed.xml", "application/rss+xml", ("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel>"
                + "<item><title>Episode Three</title><description>Third quiet episode</description>"
                + "<enclosure url=\"" + LocalServer.BASE + "/audio/episode1.mp3\" type=\"audio/mpeg\" length=\"0\"/></item>"
                + "</channel></rss>").getBytes(StandardCharsets.UTF_8));
        menu(R.id.refresh);
        RecyclerView list = list(screen);
        assertEquals(5, list.getChildCount());
        assertEquals("Episode Three", ((TextView) list.getChildAt(4).findViewById(R.id.row_title)).getText().toString());
    }

    @Test
    public void trackInfoShowsAnAssetsTags()
    {
        Dialog dialog = trackInfo(0);
        assertEquals("Morning Silence (Quiet Ensemble, Still Hours, 2001)", info(dialog, R.id.title_text));
        assertEquals("A quiet morning, bundled with the app", info(dialog, R.id.description_text));
        assertNull(info(dialog, R.id.shoutcast_text));
    }

    @Test
    public void trackInfoShowsALiveStreamsShoutcastStatus()
    {
        Dialog dialog = trackInfo(3);
        assertEquals("Live Silence" + NL + NL + "Silent Song", info(dialog, R.id.title_text));
        assertEquals(STATUS, info(dialog, R.id.shoutcast_text));
        assertEquals("A live stream of silence", info(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoWithoutAStatusPageShowsTheStreamAlone()
    {
        driver.server.pages.remove("/7.html");
        Dialog dialog = trackInfo(3);
        assertEquals("Live Silence", info(dialog, R.id.title_text));
        assertNull(info(dialog, R.id.shoutcast_text));
        assertNull(shadowOf(screen).getDialogById(3));
    }

    @Test
    public void cancellingTheWaitDropsTheFetch()
    {
        List<Runnable> fetches = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(fetches::add);
        pickFromRowMenu(driver, screen, 3, TRACK_INFO);
        Dialog waiting = shadowOf(screen).getDialogById(3);
        assertTrue(waiting.isShowing());
        waiting.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        fetches.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, fetches.size());
        assertNull(shadowOf(screen).getDialogById(3));
        assertNull(shadowOf(screen).getDialogById(2));
    }

    /** Also slip 1 (screens.md §4.1): with nothing playing, the share text names the app. */
    @Test
    public void sharesWhatIsPlaying()
    {
        menu(R.id.share);
        assertEquals("Listening to Mivorio Audio", shared(screen));
        tapRow(3);
        menu(R.id.share);
        assertEquals("Listening to Live Silence " + LocalServer.BASE + "/live", shared(screen));
    }

    @Test
    public void sharesATrack()
    {
        pickFromRowMenu(driver, screen, 2, SHARE);
        assertEquals("Listening to Remote Silence " + LocalServer.BASE + "/audio/remote.mp3", shared(screen));
    }

    @Test
    public void keepsPlaybackAndTrackInfoAcrossRecreation()
    {
        tapRow(1);
        trackInfo(0);
        screen = open.controller.recreate().get();
        driver.runServices();
        assertEquals(6, list(screen).getChildCount());
        assertEquals("Evening Silence", text(screen, R.id.track_title));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Morning Silence (Quiet Ensemble, Still Hours, 2001)", info(dialog, R.id.title_text));
        assertEquals(AudioService.PlayerState.Playing, driver.audioService.getPlayerState());
    }

    /** Slip 2: a tag title without an artist opened its bracket nowhere ("Remote TuneQuiet Album)"). */
    @Test
    public void tagTitleWithoutArtistKeepsItsBracket() throws Exception
    {
        ID3v24Tag tag = new ID3v24Tag();
        tag.setTitle("Remote Tune");
        tag.setAlbum("Quiet Album");
        driver.server.put("/audio/remote.mp3", "audio/mpeg", tag.toBytes());
        assertEquals("Remote Tune (Quiet Album)", info(trackInfo(2), R.id.title_text));
    }

    /** Slip 3: a good fetch was recorded as the last bad page, so a second Track info lost the Shoutcast block. */
    @Test
    public void secondTrackInfoOnALiveStreamStillShowsItsStatus()
    {
        Dialog dialog = trackInfo(3);
        ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        driver.runServices();
        dialog = trackInfo(3);
        assertEquals(STATUS, info(dialog, R.id.shoutcast_text));
    }
}
