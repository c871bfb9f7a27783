/*
 * Tests AudioCacheService by starting it with the intents the screens send. Each test then builds
 * and runs, by hand, the FileDownloader, AudioCacheSaver or AudioCacheLoader request it started,
 * against a JDK HttpServer bound to a free loopback port. Robolectric queues started services
 * instead of running them, so each test pulls the next started intent from the application shadow.
 * setUp records every local broadcast that matches the cache or downloader actions, and the tests
 * look results up with received and count. The main looper is idled after each step so posted work
 * and local broadcasts are delivered before the asserts.
 */
package com.mivorio.dev695461.app856365;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * AudioCacheService started with the intents the screens send, its FileDownloader and helper
 * services run on what it starts, against an HTTP server on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * Prefix shared by the app's action and extra names, e.g. PKG + "AudioCache.action.DOWNLOAD".
     */
    private static final String PKG = "com.mivorio.dev695461.app856365.";
    private static final String EXTRA = PKG + "extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Robolectric's NotificationManager, read through its shadow to see whether the download
     * notification is up or already cancelled.
     */
    private final NotificationManager notifications =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Every matching local broadcast in arrival order; received returns the first one with a given
     * action, so later duplicates never change a lookup.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * A new server per test; urlOf reads its port back because it is picked by the system.
     */
    private HttpServer server;

    @Before
    public void setUp() throws IOException
    {
        // Port 0 lets the system choose any free port, and a backlog of 0 means the system
        // default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();
        IntentFilter filter = new IntentFilter();
        // Cache-service results share the AudioCache.broadcast. prefix, while FileDownloader's
        // cancel and error actions come from its own constants.
        for (String action : new String[] {"DOWNLOADED", "ERROR", "DELETED", "ALREADY_IN_CACHE", "SAVED"})
        {
            filter.addAction(PKG + "AudioCache.broadcast." + action);
        }
        filter.addAction(FileDownloader.ACTION_CANCELLED);
        filter.addAction(FileDownloader.ACTION_ERROR);
        // An IntentFilter rejects an intent that carries a category the filter lacks, so this
        // keeps broadcasts that carry CATEGORY_DEFAULT matching.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown()
    {
        // A delay of 0 stops the server at once, freeing its port and handler thread before the
        // next test.
        server.stop(0);
    }

    @Test
    public void downloadLeavesTheServedBytesInTheCacheAndStartsTheAutoplay() throws IOException
    {
        // The fixed seed gives the same 100000 bytes on every run, so the byte-for-byte compare
        // below is repeatable.
        byte[] song = new byte[100000];
        new Random(1).nextBytes(song);
        String url = serve("/song.mp3", 200, song);
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        AudioCacheService service = startCacheService(action("DOWNLOAD", url)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay)).get();

        // Checked before the downloader runs, while the download is only queued; the same
        // notification must be gone once it finishes.
        Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
        assertEquals("audio_cache", shown.getChannelId());
        assertEquals(android.R.drawable.stat_sys_download, shown.getSmallIcon().getResId());
        runDownloader();

        Intent downloaded = received("AudioCache.broadcast.DOWNLOADED");
        assertEquals(url, downloaded.getStringExtra(EXTRA + "FROM_URI"));
        File file = new File(downloaded.getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(new File(app.getCacheDir(), "audio"), file.getParentFile());
        assertArrayEquals(song, Files.readAllBytes(file.toPath()));
        assertTrue(service.isInCache(url));
        // The autoplay PendingIntent goes out as a global broadcast, not a local one, so it shows
        // in the application shadow's list, and the last one sent must be it.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("test.AUTOPLAY", sent.get(sent.size() - 1).getAction());
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void aMissingFileBroadcastsTheErrorForItsUri()
    {
        // With an empty body, serve sends length -1, so the response is a bare 404.
        String url = serve("/missing.mp3", 404, new byte[0]);
        AudioCacheService service = startCacheService(action("DOWNLOAD", url)).get();
        runDownloader();

        Intent error = received("AudioCache.broadcast.ERROR");
        assertEquals(url, error.getStringExtra(EXTRA + "FILE"));
        assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        // The failed url stays in the service's map with state ERROR rather than being removed.
        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(url).state);
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void deleteRemovesTheFileEvenOffline() throws IOException
    {
        String url = "http://localhost/song.mp3";
        File file = cachedFile(url);
        ServiceController<AudioCacheService> controller = cacheServiceWith(url, file, action("DELETE", url));
        // With no active network, the delete must still succeed.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Any AsyncTask the service starts runs inline on the calling thread instead of on a
        // background pool.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        controller.startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(file.exists());
        assertEquals(file.getPath(), received("AudioCache.broadcast.DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(controller.get().isInCache(url));
    }

    @Test
    public void downloadOfACachedFileStartsNothingAndShowsNoNotification() throws IOException
    {
        String url = "http://localhost/song.mp3";
        File file = cachedFile(url);
        // The map already marks the url as downloaded, so the service answers ALREADY_IN_CACHE
        // itself.
        cacheServiceWith(url, file, action("DOWNLOAD", url)).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(file.getPath(), received("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        // No FileDownloader request was queued for a url that is already cached.
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void cancelStopsTheRunningDownloadWithOneCancelledReport() throws Exception
    {
        // started opens once the first 1 KB has reached the client, so the cancel lands
        // mid-transfer; cancelled keeps the handler from sending the rest until the cancel has
        // been issued.
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch cancelled = new CountDownLatch(1);
        // 4 * 1024 * 1024 = 4194304 bytes, far more than the first write, so the download is still
        // running when it is cancelled.
        final int length = 4 * 1024 * 1024;
        server.createContext("/long.mp3", exchange ->
        {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The full length is announced up front, so after the first 1 KB the client keeps
            // waiting for more data.
            exchange.sendResponseHeaders(200, length);
            try
            {
                OutputStream body = exchange.getResponseBody();
                body.write(new byte[1024]);
                body.flush();
                started.countDown();
                // A ten-second cap keeps the server thread from hanging if the test fails before
                // counting down.
                cancelled.await(10, TimeUnit.SECONDS);
                // Sends the remaining 4194304 - 1024 = 4193280 bytes; once the client has closed
                // the connection, this throws IOException and is caught below.
                body.write(new byte[length - 1024]);
            }
            catch (IOException | InterruptedException e)
            {
                // the downloader went away
            }
            exchange.close();
        });
        String url = urlOf("/long.mp3");
        AudioCacheService service = startCacheService(action("DOWNLOAD", url)).get();
        // The DOWNLOAD request the service queued for FileDownloader; its TO_PATH is checked at
        // the end.
        Intent request = shadowOf(app).getNextStartedService();
        IntentServiceController<FileDownloader> downloader =
                Robolectric.buildIntentService(FileDownloader.class, request).create();
        // Calling onStartCommand directly hands the request to IntentService's own worker thread,
        // so this thread is free to cancel while the download blocks on its read.
        downloader.get().onStartCommand(request, 0, 1);
        assertTrue(started.await(10, TimeUnit.SECONDS));

        // The cancel reaches FileDownloader as a second started intent, which the next line
        // delivers with start id 2.
        service.cancelDownload(url);
        downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // Releases the server thread so the worker's read returns and it can see the cancel.
        cancelled.countDown();
        // IntentService's private worker looper, read by reflection so its pending messages can be
        // run before the asserts.
        Looper worker = ReflectionHelpers.getField(downloader.get(), "mServiceLooper");
        shadowOf(worker).idle();
        // Then the main looper delivers the local broadcasts the worker posted.
        shadowOf(Looper.getMainLooper()).idle();

        // There is exactly one cancel report and no error report, even though the connection is
        // cut mid-stream.
        assertEquals(1, count(FileDownloader.ACTION_CANCELLED));
        assertEquals(0, count(FileDownloader.ACTION_ERROR));
        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(url).state);
        // The partial file at the request's TO_PATH has been deleted.
        assertFalse(new File(request.getStringExtra(EXTRA + "TO_PATH")).exists());
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
        // Destroying the service stops its worker looper.
        downloader.destroy();
    }

    @Test
    public void aSavedCacheFileLoadsBackIntoAMap()
    {
        String key = "http://localhost/song.mp3";
        // Created with no start intent; the test calls onStartCommand itself.
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        service.cache.setPath(key, "/cache/song");
        service.setDownloaded(key, true);
        // SAVE_CACHE reads only FILENAME, so FROM_URI is null here.
        service.onStartCommand(action("SAVE_CACHE", null).putExtra(EXTRA + "FILENAME", "saved.cache"), 0, 1);
        // SAVE_CACHE queues AudioCacheSaver, which runs here on that queued intent.
        Robolectric.buildIntentService(AudioCacheSaver.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        assertEquals("saved.cache", received("AudioCache.broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));

        // Registers null under the name, so any map found afterwards can only come from the load.
        AudioCacheService.registerCacheMap("saved.cache", null);
        service.onStartCommand(action("LOAD_CACHE", null).putExtra(EXTRA + "FILENAME", "saved.cache"), 0, 2);
        // LOAD_CACHE queues AudioCacheLoader in the same way, and it registers the map it reads.
        Robolectric.buildIntentService(AudioCacheLoader.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        AudioCacheMap loaded = AudioCacheService.getCacheMap("saved.cache");
        assertTrue(loaded.isCached(key));
        assertEquals("/cache/song", loaded.getPath(key));
    }

    /**
     * Builds an explicit AudioCacheService intent, e.g. action("DELETE", url) gives PKG +
     * "AudioCache.action.DELETE" with url in FROM_URI, which may be null.
     */
    private Intent action(String name, String url)
    {
        return new Intent(PKG + "AudioCache.action." + name, null, app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", url);
    }

    private ServiceController<AudioCacheService> startCacheService(Intent intent)
    {
        // Creates the service and starts it with start id 1; get() on the returned controller is
        // the live service.
        return Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1);
    }

    /**
     * A created service whose map holds url as downloaded to file.
     */
    private ServiceController<AudioCacheService> cacheServiceWith(String url, File file, Intent intent)
    {
        // Only create runs here, so the map can be seeded before the intent is handled; the
        // callers start it themselves.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class, intent).create();
        controller.get().cache.setPath(url, file.getPath());
        controller.get().setDownloaded(url, true);
        return controller;
    }

    private File cachedFile(String url) throws IOException
    {
        // Places the file at the path the empty map derives for url, so it sits where the
        // service's own naming would put it.
        File file = new File(AudioCacheMap.empty.createPath(url));
        // The audio cache directory may not exist yet in a new test run.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        return file;
    }

    /**
     * Runs the FileDownloader request AudioCacheService started, and delivers its broadcasts.
     */
    private void runDownloader()
    {
        Intent request = shadowOf(app).getNextStartedService();
        // Fails at once if the service started anything other than FileDownloader.
        assertEquals(FileDownloader.class.getName(), request.getComponent().getClassName());
        Robolectric.buildIntentService(FileDownloader.class, request).create().startCommand(0, 1).destroy();
        // Idling the main looper delivers the local broadcasts the downloader posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String serve(String path, final int status, final byte[] body)
    {
        server.createContext(path, exchange ->
        {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // HttpServer takes -1 as no body and 0 as chunked, so an empty body must map to -1; a
            // positive length is sent as Content-Length.
            exchange.sendResponseHeaders(status, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        return urlOf(path);
    }

    private String urlOf(String path)
    {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + path;
    }

    private Intent received(String action)
    {
        for (Intent intent : broadcasts)
        {
            // The first match wins, comparing against the full action with PKG put in front.
            if (intent.getAction().equals(PKG + action))
            {
                return intent;
            }
        }
        // The message lists every recorded broadcast, to show what did arrive.
        throw new AssertionError("no " + action + " in " + broadcasts);
    }

    private int count(String action)
    {
        int count = 0;
        for (Intent intent : broadcasts)
        {
            // Unlike received, this compares the action exactly as given, without adding PKG, and
            // counts every duplicate.
            count += intent.getAction().equals(action) ? 1 : 0;
        }
        return count;
    }
}
