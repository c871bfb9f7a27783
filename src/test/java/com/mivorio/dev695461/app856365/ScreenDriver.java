package com.mivorio.dev695461.app856365;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.ForType;

/**
 * Runs a screen as the app joins it under Robolectric (a JUnit rule: {@code @Rule public final ScreenDriver driver =
 * new ScreenDriver(Audio4270XX.class)}): before each test the screen is opened from the launcher, bound to a real
 * AudioService, every service it starts run in turn (playlist managers, AudioService, the cache services), tasks run
 * at once, media sources known to the shadowed MediaPlayer, and the playlists' local server up; after it every screen
 * opened is closed, as its receivers would otherwise stay with the LocalBroadcastManager singleton the next test gets.
 * The steps below act on the screen opened last (recreation included).
 */
final class ScreenDriver extends ExternalResource
{
    static final int TRACK_MILLIS = 3000;
    static final String NL = System.getProperty("line.separator");
    /** Track info of the asset morning.mp3: its title, the artist, album and year tags, no status, its description. */
    static final List<String> MORNING_TAGS = Arrays.asList("Morning Silence", "Quiet Ensemble", "Still Hours", "2001", null,
            "A quiet morning, bundled with the app");
    /** What Track info shows of the live stream with its Shoutcast page (LocalServer.STATUS_PAGE) read. */
    static final String LIVE_TITLE = "Live Silence" + NL + NL + "Silent Song";
    static final String LIVE_STATUS = "Stream is online" + NL + "Listeners: 3 (5 unique)" + NL + "Peak listeners: 9" + NL
            + "Max listeners: 100" + NL + "Bitrate: 128 kbps";
    /** Context-menu groups of a row: the job of the entry (its item id is the row). */
    static final int SHARE = 4;
    static final int TRACK_INFO = 6;

    private final Class<? extends Activity> firstScreen;
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();
    private ActivityController<? extends Activity> controller;
    private ServiceController<AudioCacheService> cacheController;
    private Application app;
    private int startId;
    AudioService audioService;
    LocalServer server;

    ScreenDriver(Class<? extends Activity> screen)
    {
        firstScreen = screen;
    }

    @Override
    protected void before() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        audioService = Robolectric.buildService(AudioService.class).create().get();
        server = new LocalServer();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService.onBind(new Intent()));
        open(firstScreen);
    }

    @Override
    protected void after()
    {
        for (ActivityController<? extends Activity> screen : opened)
        {
            if (!screen.get().isDestroyed())
            {
                screen.pause().stop().destroy();
            }
        }
        server.stop();
    }

    /** Taps the screen's entry on the launcher and opens what the tap starts. */
    void open(Class<? extends Activity> screen)
    {
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        String[] classes = launcher.getParentClassNamesArray();
        shadowOf((ListView) launcher.findViewById(R.id.list)).performItemClick(Arrays.asList(classes).indexOf(screen.getName()));
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        controller = Robolectric.buildActivity(screen, intent).setup();
        opened.add(controller);
        runServices();
    }

    /** Leaves the screen: paused, stopped and destroyed. */
    void close()
    {
        controller.pause().stop().destroy();
    }

    /** Recreates the screen as a configuration change does, and rebinds it. */
    void recreate()
    {
        controller.recreate();
        runServices();
    }

    @SuppressWarnings("unchecked")
    <T extends Activity> T screen()
    {
        return (T) controller.get();
    }

    /** Runs the services started so far, and those they start, with the main looper idled in between. */
    @SuppressWarnings("unchecked")
    void runServices()
    {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
        {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName()))
            {
                audioService.onStartCommand(intent, 0, ++startId);
            }
            else if (name.equals(AudioCacheService.class.getName()))
            {
                if (cacheController == null)
                {
                    cacheController = Robolectric.buildService(AudioCacheService.class).create();
                }
                cacheController.get().onStartCommand(intent, 0, ++startId);
            }
            else
            {
                try
                {
                    Robolectric.buildIntentService((Class<? extends IntentService>) Class.forName(name), intent).create().startCommand(0, ++startId);
                }
                catch (ClassNotFoundException e)
                {
                    throw new AssertionError(e);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lets the playing track run for the given time, as the main looper's clock sees it. */
    void play(long millis)
    {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    /** The screen's list, laid out so that every row is a child. */
    RecyclerView list()
    {
        RecyclerView list = (RecyclerView) screen().findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    List<String> rowTitles()
    {
        RecyclerView list = list();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
        {
            titles.add(text(list.getChildAt(i).findViewById(R.id.row_title)));
        }
        return titles;
    }

    void tapRow(int row)
    {
        list().getChildAt(row).performClick();
        runServices();
    }

    void click(int id)
    {
        screen().findViewById(id).performClick();
        runServices();
    }

    /** Picks an options-menu item; whether the screen handled it. */
    boolean menu(int id)
    {
        boolean handled = shadowOf(controller.get()).clickMenuItem(id);
        runServices();
        return handled;
    }

    /** The options menu as the screen prepares it when it opens. */
    Menu optionsMenu()
    {
        Menu menu = shadowOf(controller.get()).getOptionsMenu();
        screen().onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Long-presses a row and picks the entry of the context menu it opens in the given group; whether the screen handled it. */
    boolean rowMenu(int row, int group)
    {
        assertTrue(list().getChildAt(row).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter entries = menu.getListView().getAdapter();
        MenuItem entry = null;
        for (int i = 0; i < entries.getCount(); i++)
        {
            if (((MenuItem) entries.getItem(i)).getGroupId() == group)
            {
                entry = (MenuItem) entries.getItem(i);
            }
        }
        assertEquals(row, entry.getItemId());
        menu.dismiss();
        boolean handled = screen().onContextItemSelected(entry);
        runServices();
        return handled;
    }

    /** Track info of a row: the dialog (2) it ends in. */
    Dialog trackInfo(int row)
    {
        assertTrue(rowMenu(row, TRACK_INFO));
        return dialog(2);
    }

    /**
     * Track info of a row with its fetch held in the given list: the wait dialog (3) shows and is cancelled, then
     * the fetch ends. Gives the wait dialog.
     */
    Dialog cancelTrackInfoWait(int row, List<Runnable> held)
    {
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        rowMenu(row, TRACK_INFO);
        Dialog wait = dialog(3);
        assertTrue(wait.isShowing());
        wait.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        held.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        return wait;
    }

    /** The screen's managed dialog of that id, null when there is none. */
    Dialog dialog(int id)
    {
        return shadowOf(controller.get()).getDialogById(id);
    }

    /** The text of a view of the screen; null while the view is hidden. */
    String text(int id)
    {
        return text(screen().findViewById(id));
    }

    /** A field of a showing dialog; null while the field is hidden. */
    static String text(Dialog dialog, int id)
    {
        assertTrue(dialog.isShowing());
        return text(dialog.findViewById(id));
    }

    private static String text(View view)
    {
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    /** What the track-info dialog shows: title, artist, album, year, station block, description. */
    static List<String> infoFields(Dialog dialog)
    {
        assertTrue(dialog instanceof android.support.v7.app.AlertDialog);
        return Arrays.asList(text(dialog, R.id.title_text), text(dialog, R.id.artist_text), text(dialog, R.id.album_text),
                text(dialog, R.id.year_text), text(dialog, R.id.shoutcast_text), text(dialog, R.id.description_text));
    }

    /** The text of the share intent the screen started. */
    String shared()
    {
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** A playback mode the screens keep (PLAYLIST_MODE, REPEAT_MODE). */
    String mode(String key)
    {
        return screen().getSharedPreferences("com.mivorio.dev695461.app856365.AudioActivity", Context.MODE_PRIVATE).getString(key, null);
    }

    /** The player's state and the title of its track. */
    String playing()
    {
        return audioService.getPlayerState() + " " + audioService.getCurrentItem().title;
    }

    /**
     * Managed dialogs as Android runs them (robolectric.properties names this shadow): prepared on every showDialog
     * and shown again after recreation. Robolectric's ShadowActivity keeps them in a map of its own, prepares one
     * only when it creates it and forgets them when the screen is recreated.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity
    {
        @ForType(value = Activity.class, direct = true)
        interface Framework
        {
            boolean showDialog(int id, Bundle args);

            void dismissDialog(int id);

            void removeDialog(int id);
        }

        @Override
        @Implementation
        protected boolean showDialog(int id, Bundle args)
        {
            return reflector(Framework.class, realActivity).showDialog(id, args);
        }

        @Override
        @Implementation
        protected void dismissDialog(int id)
        {
            reflector(Framework.class, realActivity).dismissDialog(id);
        }

        @Override
        @Implementation
        protected void removeDialog(int id)
        {
            reflector(Framework.class, realActivity).removeDialog(id);
        }

        @Override
        public Dialog getDialogById(int id)
        {
            SparseArray<Object> dialogs = ReflectionHelpers.getField(realActivity, "mManagedDialogs");
            Object managed = dialogs == null ? null : dialogs.get(id);
            return managed == null ? null : ReflectionHelpers.getField(managed, "mDialog");
        }
    }
}
