/*
 * Tests the playlist manager intent services and the Playlist and AudioItem classes they carry,
 * under Robolectric. A service test registers a local-broadcast receiver for one manager id and
 * runs the service on one intent. It then idles the main looper so the posted broadcasts arrive,
 * and checks the action suffixes in order and the manager's static current playlist. Expansion
 * tests serve an RSS feed from an in-process HttpServer and reach the manager through the static
 * arrays field, which the overridden getResources of the subclasses and the screen context read by
 * resource id.
 */
package com.mivorio.dev695461.app856365;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

/** The playlist managers driven by the intents the screens send; 057, 058, 061 and 079 stand for all twenty. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Every extra key the tests put or read is this prefix followed by a name such as FILENAME or
     * STATUS.
     */
    private static final String X = "com.mivorio.dev695461.app856365.PlaylistManager.extra.";
    /**
     * Given to every playlist the tests build, so that save, load and expansion can be checked to
     * keep it.
     */
    private static final String FOLDER = "Audio427057/playlist_856365_695461_427057";
    /**
     * The first item carries both title and itunes:title, and the test expects "One" back. The
     * second description is CDATA holding markup, expected back as the literal text <b>Second</b>.
     */
    private static final String RSS = "<?xml version=\"1.0\"?><rss version=\"2.0\""
            + " xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>Show</title>"
            + "<item><title>One</title><itunes:title>Not this</itunes:title><description>First</description>"
            + "<enclosure url=\"http://localhost/1.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Two</title><description><![CDATA[<b>Second</b>]]></description>"
            + "<enclosure url=\"http://localhost/2.mp3\" type=\"audio/mpeg\"/></item></channel></rss>";

    /** The four arrays a screen names by id (1 files, 2 titles, 3 descriptions, 4 types). */
    private static String[][] arrays;

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled in arrival order by the receiver that listen registers.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Stays null in tests that never call serveFeed, which stopServer allows for.
     */
    private HttpServer server;

    /**
     * Robolectric builds this subclass from an intent whose component names the base manager, so
     * the service's string arrays come from the arrays field.
     */
    public static class Manager057 extends Audio427057_PlaylistManager
    {
        @Override
        public Resources getResources()
        {
            return arrayResources(super.getResources());
        }
    }

    public static class Manager079 extends Audio427079_PlaylistManager
    {
        @Override
        public Resources getResources()
        {
            return arrayResources(super.getResources());
        }
    }

    /**
     * Reuses the base assets, display metrics and configuration and overrides only getStringArray.
     * Ids 1 to 4 line up with the ids expandIntent and builtList pass.
     */
    @SuppressWarnings("deprecation")
    private static Resources arrayResources(Resources base)
    {
        return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration())
        {
            @Override
            public String[] getStringArray(int id)
            {
                // Id 2 gives arrays[1], the titles. Id 0 or above 4 throws
                // ArrayIndexOutOfBoundsException, and a null row comes back as null.
                return arrays[id - 1];
            }
        };
    }

    /**
     * Passed to PlaylistExpander and Playlist.isExpandable, so that code builds from the arrays
     * field too.
     */
    private final Context screen = new ContextWrapper(context)
    {
        @Override
        public Resources getResources()
        {
            return arrayResources(super.getResources());
        }
    };

    @After
    public void stopServer()
    {
        if (server != null)
        {
            server.stop(0);
        }
    }

    /** Serves the feed (or a 404 when rss is null); a reply waits for release when it is not null. */
    private String serveFeed(final String rss, final CountDownLatch entered, final CountDownLatch release) throws Exception
    {
        // Port 0 lets the system pick a free port, which the URL then reads back from the bound
        // address.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/feed.rss", exchange ->
        {
            // With release given, entered must be given too. The handler signals that the request
            // arrived and then holds the reply for up to 15 seconds, so the client stays blocked
            // on its fetch.
            if (release != null)
            {
                entered.countDown();
                try
                {
                    release.await(15, TimeUnit.SECONDS);
                }
                catch (InterruptedException e)
                {
                    // Keeps the interrupt flag set, and the reply below still goes out.
                    Thread.currentThread().interrupt();
                }
            }
            byte[] body = rss != null ? rss.getBytes("UTF-8") : new byte[0];
            // A length of -1 sends no body, so a null feed gives a 404 with an empty body.
            exchange.sendResponseHeaders(rss != null ? 200 : 404, rss != null ? body.length : -1);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        server.start();
        return "http://localhost:" + server.getAddress().getPort() + "/feed.rss";
    }

    private void listen(String id)
    {
        // One filter takes the five result actions of a single manager id, for example
        // ...Audio427057.PlaylistManager.broadcast.ERROR, so broadcasts from other ids are not
        // recorded.
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
        {
            filter.addAction("com.mivorio.dev695461.app856365.Audio427" + id + ".PlaylistManager.broadcast." + name);
        }
        // An intent matches only if the filter holds all of its categories, so this lets
        // broadcasts that carry CATEGORY_DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context c, Intent intent)
            {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private Intent intent(String id, Class<?> manager, String action, String filename)
    {
        // The component is the manager class, and the action is prefixed with the id matching the
        // one listen uses.
        return new Intent("com.mivorio.dev695461.app856365.Audio427" + id + ".PlaylistManager.action." + action, null, context, manager)
                .putExtra(X + "FILENAME", filename);
    }

    private Intent expandIntent(String id, Class<?> manager)
    {
        // Resource ids 1 to 4 select the files, titles, descriptions and types rows of arrays.
        // SAVE_AFTER_EXPANDING is why PLAYLIST_SAVED follows PLAYLIST_EXPANDED and a playlist file
        // appears.
        return intent(id, manager, "EXPAND", "Audio427" + id + "_playlist.json")
                .putExtra(X + "FILES_RES_ID", 1).putExtra(X + "TITLES_RES_ID", 2)
                .putExtra(X + "DESCRIPTIONS_RES_ID", 3).putExtra(X + "TRACK_TYPES_RES_ID", 4)
                .putExtra(X + "SAVE_AFTER_EXPANDING", true);
    }

    private <T extends IntentService> void run(Class<T> manager, Intent intent)
    {
        // Creates the service, sends one command with start id 1 and destroys it.
        // LocalBroadcastManager delivers by posting to the main looper, so idling that looper is
        // what hands the broadcasts to the receiver.
        Robolectric.buildIntentService(manager, intent).create().startCommand(0, 1).destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The action name of each broadcast received, after the manager's prefix. */
    private List<String> received()
    {
        List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts)
        {
            // An action ending in ...broadcast.PLAYLIST_SAVED gives PLAYLIST_SAVED.
            names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return names;
    }

    /** A screen's seed for EXPAND: folder, modes and id, no tracks. */
    private Playlist seed(String id)
    {
        // No tracks are added, so the tracks reach the manager only through the resource ids in
        // expandIntent.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(screen);
        builder.path = FOLDER;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.id = "com.mivorio.dev695461.app856365.Audio427" + id;
        return builder.build();
    }

    /** A screen's list without feeds, built synchronously from its arrays. */
    private Playlist builtList()
    {
        // One track of each type, so index 2 is the live stream the tests check for isLiveStream
        // and the parcel copy.
        arrays = new String[][] {
            {"intro.mp3", "http://localhost/a.mp3", "http://localhost/live"},
            {"Intro", "Song", "Radio"},
            {"Bundled", "Remote", "Live"},
            {"ASSET", "FILE", "STREAM"}};
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(screen);
        builder.path = FOLDER;
        // addTracks returns the builder, so the shuffle mode is set on the same builder.
        builder.addTracks(screen, 1, 2, 3, 4).shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.id = "com.mivorio.dev695461.app856365.Audio427057";
        return builder.build();
    }

    @Test
    public void saveThenLoadGivesTheSameList()
    {
        listen("057");
        Playlist saved = builtList();
        // Moves off the default index before saving, so the isEqualTo check below also covers the
        // saved position.
        saved.setCurrentIndex(2);
        Audio427057_PlaylistManager.setCurrentPlaylist(saved);
        run(Audio427057_PlaylistManager.class, intent("057", Audio427057_PlaylistManager.class, "SAVE", "Audio427057_playlist.json"));

        // Cleared so the loaded playlist can only come from the file written by SAVE.
        Audio427057_PlaylistManager.setCurrentPlaylist(null);
        // A one-day maximum age keeps the file just written fresh.
        run(Audio427057_PlaylistManager.class, intent("057", Audio427057_PlaylistManager.class, "LOAD", "Audio427057_playlist.json")
                .putExtra(X + "MAX_AGE_MILLISECS", 86400000L));

        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED"), received());
        assertEquals(saved.id, broadcasts.get(1).getStringExtra(X + "PLAYLIST_ID"));
        Playlist loaded = Audio427057_PlaylistManager.getCurrentPlaylist();
        // A distinct object with equal content, so LOAD really read the file back.
        assertTrue(loaded != saved && loaded.isEqualTo(saved));
        assertEquals(FOLDER, loaded.folder);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals("Song", loaded.getItem(1).title);
        assertEquals("Live", loaded.getItem(2).description);
        assertTrue(loaded.getItem(2).type.isLiveStream());
    }

    @Test
    public void loadOfAFileOlderThanTheMaxAgeIsStale() throws Exception
    {
        listen("058");
        Audio427058_PlaylistManager.setCurrentPlaylist(builtList());
        run(Audio427058_PlaylistManager.class, intent("058", Audio427058_PlaylistManager.class, "SAVE", "Audio427058_playlist.json"));
        // Sleeping 20 ms makes the file older than the 10 ms maximum age given to LOAD.
        Thread.sleep(20);
        run(Audio427058_PlaylistManager.class, intent("058", Audio427058_PlaylistManager.class, "LOAD", "Audio427058_playlist.json")
                .putExtra(X + "MAX_AGE_MILLISECS", 10L));

        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED"), received());
        assertEquals("STALE", broadcasts.get(1).getStringExtra(X + "STATUS"));
    }

    @Test
    public void loadOfAMissingFileIsNotFound()
    {
        listen("061");
        // Nothing saved the 061 file before, and no maximum age is given.
        run(Audio427061_PlaylistManager.class, intent("061", Audio427061_PlaylistManager.class, "LOAD", "Audio427061_playlist.json"));

        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), received());
        assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra(X + "STATUS"));
    }

    @Test
    public void expandReplacesTheFeedByItsEpisodesKeepsFolderAndModesAndSaves() throws Exception
    {
        listen("057");
        String feed = serveFeed(RSS, null, null);
        arrays = new String[][] {{"intro.mp3", feed}, {"Intro", "Podcast"}, {"Bundled", "Feed"}, {"ASSET", "FEED"}};
        Playlist seed = seed("057");
        Audio427057_PlaylistManager.setCurrentPlaylist(seed);
        // The subclass answers the resource ids with the feed arrays set above.
        run(Manager057.class, expandIntent("057", Audio427057_PlaylistManager.class));

        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), received());
        Playlist expanded = Audio427057_PlaylistManager.getCurrentPlaylist();
        assertTrue(expanded.isSameAs(seed));
        // The asset entry plus the feed's two episodes, which replace the feed entry.
        assertEquals(3, expanded.size());
        assertTrue(expanded.getItem(0).isAsset());
        assertEquals(FOLDER, expanded.folder);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, expanded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);
        AudioItem one = expanded.getItem(1);
        assertEquals(Arrays.asList("http://localhost/1.mp3", "One", "First"), Arrays.asList(one.url, one.title, one.description));
        assertTrue(one.isDownloadable());
        assertEquals("<b>Second</b>", expanded.getItem(2).description);
        assertTrue(new File(context.getFilesDir(), "Audio427057_playlist.json").isFile());
    }

    @Test
    public void aFeedThatCannotBeFetchedIsAnExpandingError() throws Exception
    {
        listen("079");
        // The only entry is a feed URL whose server answers 404.
        arrays = new String[][] {{serveFeed(null, null, null)}, {"Podcast"}, {"Feed"}, {"FEED"}};
        Audio427079_PlaylistManager.setCurrentPlaylist(seed("079"));
        run(Manager079.class, expandIntent("079", Audio427079_PlaylistManager.class));

        assertEquals(Arrays.asList("ERROR"), received());
        assertEquals("ERROR_EXPANDING", broadcasts.get(0).getStringExtra(X + "STATUS"));
        // The failed expansion leaves no saved playlist behind.
        assertFalse(new File(context.getFilesDir(), "Audio427079_playlist.json").exists());
    }

    @Test
    public void anExpandHandledAfterACancelReportsOnlyTheCancel()
    {
        listen("057");
        Audio427057_PlaylistManager.setCurrentPlaylist(seed("057"));
        // The service is created but not yet started, so the CANCEL below is handled before the
        // EXPAND intent.
        IntentServiceController<Manager057> manager = Robolectric.buildIntentService(Manager057.class,
                expandIntent("057", Audio427057_PlaylistManager.class)).create();
        // CANCEL goes straight to onStartCommand with start id 1. startCommand then delivers the
        // EXPAND intent with start id 2.
        manager.get().onStartCommand(intent("057", Audio427057_PlaylistManager.class, "CANCEL", null), 0, 1);
        manager.startCommand(0, 2).destroy();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("ERROR"), received());
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(X + "STATUS"));
    }

    @Test
    public void cancelStopsAnExpansionWaitingForItsFeed() throws Exception
    {
        CountDownLatch entered = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        String feed = serveFeed(RSS, entered, release);
        // Driven directly, outside any service, so the test can watch isRunning and cancel while
        // the fetch is in flight.
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", null);
        // On its own thread because expand blocks until the feed reply comes.
        Thread worker = new Thread(() -> expander.expand(new String[] {feed}, new String[] {""}, new String[] {""}, new String[] {"FEED"}));
        worker.start();
        // Waits until the server handler has been entered, so the fetch is in progress when cancel
        // is called.
        assertTrue(entered.await(10, TimeUnit.SECONDS));
        assertTrue(expander.isRunning());

        expander.cancel();
        worker.join(5000);
        // Read before the reply is released, so the release cannot be what ended the worker.
        boolean stopped = !worker.isAlive();
        // Lets the held server thread finish before stopServer runs.
        release.countDown();
        // Without the cancel the worker would wait for the held-back reply.
        assertTrue(stopped);
        assertNull(expander.build());
    }

    @Test
    public void onlyAFeedEntryMakesTheArraysExpandable()
    {
        // Ids 4 and 1 name the types and files rows. The null titles and descriptions rows are not
        // needed for the check.
        arrays = new String[][] {{"a.mp3", "http://localhost/feed"}, null, null, {"ASSET", "FEED"}};
        assertTrue(Playlist.isExpandable(screen, 4, 1));
        arrays[3] = new String[] {"ASSET", "STREAM"};
        assertFalse(Playlist.isExpandable(screen, 4, 1));
    }

    @Test
    public void advanceAndPreviousWrapOnlyWhenRepeatingAll()
    {
        Playlist playlist = builtList();
        // From index 0, with the repeat mode builtList leaves, advance and previous both stay at
        // index 0.
        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);
        // ONE_TRACK keeps index 2 on a manual advance. ALL_TRACKS then wraps 2 to 0 and back to 2.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void aShuffleStartsAtTheCurrentTrackAndPlaysEachOnce()
    {
        Playlist playlist = builtList();
        playlist.setCurrentIndex(1);
        playlist.shuffle();
        List<Integer> played = new ArrayList<>(Arrays.asList(playlist.getCurrentIndex()));
        // Three advances give four indexes. The first three cover all tracks, and the fourth shows
        // the last advance stays put.
        for (int i = 0; i < 3; i++)
        {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            played.add(playlist.getCurrentIndex());
        }
        // 1 first, then the other two in some order, then (repeat OFF) no further.
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), new HashSet<>(played.subList(0, 3)));
        assertEquals(Arrays.asList(1, played.get(2)), Arrays.asList(played.get(0), played.get(3)));
    }

    @Test
    public void anItemSurvivesAParcel()
    {
        AudioItem item = builtList().getItem(2);
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // The parcel must be rewound before the item can be read back from the start.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertTrue(copy.isSameAs(item));
        assertEquals(Arrays.asList("Radio", "Live"), Arrays.asList(copy.title, copy.description));
    }
}
