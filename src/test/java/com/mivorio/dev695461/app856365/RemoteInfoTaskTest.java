/*
 * Tests RemoteInfoTask against an in-process HttpServer that answers only /7.html, while the task
 * is given a /stream URL on the same host and port. The recorded callbacks show the status page is
 * fetched from there. Each test serves one page, runs the task and waits for it. It then idles the
 * main looper so callbacks posted there run, and checks the recorded call order and the delivered
 * ShoutcastInfo. A 404 or a page without the values reports an error code, -1 or -3, before the
 * empty info.
 */
package com.mivorio.dev695461.app856365;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteInfoTaskTest
{
    private HttpServer server;
    private String streamUrl;
    /**
     * Callback calls in order, so an error and the info that follows it can be checked together.
     */
    private final List<String> calls = new ArrayList<>();
    private ShoutcastInfo delivered;

    private final RemoteInfoTask.LoadCallback callback = new RemoteInfoTask.LoadCallback()
    {
        @Override
        public void onShoutcastInfo(ShoutcastInfo info)
        {
            calls.add("info");
            delivered = info;
        }

        @Override
        public void onError(String url, int code)
        {
            calls.add("error " + url + " " + code);
        }
    };

    /** Starts a server that answers /7.html with the given status and body, and nothing else. */
    private void serve(final int status, final String page) throws Exception
    {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/7.html", exchange ->
        {
            byte[] body = page.getBytes("UTF-8");
            // The given status always goes out with the body, so the 404 case still has a body.
            exchange.sendResponseHeaders(status, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        server.start();
        // Only the host and port of this URL are served. /stream itself has no context.
        streamUrl = "http://localhost:" + server.getAddress().getPort() + "/stream";
    }

    @After
    public void stopServer()
    {
        server.stop(0);
    }

    private void run() throws Exception
    {
        RemoteInfoTask task = new RemoteInfoTask(callback);
        task.execute(streamUrl);
        // Waits for the background work, and the test fails if 10 seconds pass.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void readsTheSevenValuesOfTheStreamServersStatusPage() throws Exception
    {
        // The song title itself holds a comma. After the six numbers, the whole rest is expected
        // back as the title.
        serve(200, "<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>12,1,40,100,9,128,Artist - Song, Part 2</body></html>");

        run();

        assertEquals("[info]", calls.toString());
        assertEquals(12, delivered.currentListeners);
        assertEquals(1, delivered.online);
        assertEquals(40, delivered.peakListeners);
        assertEquals(100, delivered.maxListeners);
        assertEquals(9, delivered.uniqueListeners);
        assertEquals(128, delivered.bitrate);
        assertEquals("Artist - Song, Part 2", delivered.getSongTitle());
    }

    @Test
    public void a404ReportsTheFetchFailureThenTheEmptyInfo() throws Exception
    {
        serve(404, "Not Found");

        run();

        // The info callback still comes after the error.
        assertEquals("[error " + streamUrl + " -1, info]", calls.toString());
        // The same shared empty instance, not a new empty object.
        assertSame(ShoutcastInfo.empty(), delivered);
    }

    @Test
    public void aPageWithoutTheValuesReportsTheParseFailureThenTheEmptyInfo() throws Exception
    {
        serve(200, "<html><body>Icecast status</body></html>");

        run();

        assertEquals("[error " + streamUrl + " -3, info]", calls.toString());
        assertSame(ShoutcastInfo.empty(), delivered);
    }
}
