/*
 * STAND-IN: the playlists name a remote file, a live stream with its Shoutcast status page and a podcast feed
 * on an outside server that can't be had here. This class serves them on this machine, at localhost:18765.
 */
package com.mivorio.dev695461.app856365;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * The local server the screens' playlists name (http://localhost:18765/, R.array.Audio4270XX_track_files):
 * a remote file, a live stream with its Shoutcast status page /7.html, and a podcast feed. Tests may replace
 * or remove a path (put/remove) to make it fail with 404.
 */
final class LocalServer implements HttpHandler
{
    static final int PORT = 18765;
    static final String BASE = "http://localhost:" + PORT;
    static final String STATUS_PAGE = "<html><body>3,1,9,100,5,128,Silent Song</body></html>";

    final Map<String, byte[]> pages = new HashMap<>();
    final Map<String, String> types = new HashMap<>();
    private final HttpServer server;

    LocalServer() throws IOException
    {
        byte[] track = asset("Audio427057/playlist_856365_695461_427057/morning.mp3");
        put("/audio/remote.mp3", "audio/mpeg", track);
        put("/audio/episode1.mp3", "audio/mpeg", track);
        put("/audio/episode2.mp3", "audio/mpeg", track);
        put("/live", "audio/mpeg", track);
        put("/7.html", "text/html", STATUS_PAGE.getBytes(StandardCharsets.UTF_8));
        put("/feed.xml", "application/rss+xml", ("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Silence</title>"
                + "<item><title>Episode One</title><description>First quiet episode</description>"
                + "<enclosure url=\"" + BASE + "/audio/episode1.mp3\" type=\"audio/mpeg\" length=\"0\"/></item>"
                + "<item><title>Episode Two</title><description>Second quiet episode</description>"
                + "<enclosure url=\"" + BASE + "/audio/episode2.mp3\" type=\"audio/mpeg\" length=\"0\"/></item>"
                + "</channel></rss>").getBytes(StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/", this);
        server.start();
    }

    void put(String path, String type, byte[] body)
    {
        pages.put(path, body);
        types.put(path, type);
    }

    void stop()
    {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException
    {
        byte[] body = pages.get(exchange.getRequestURI().getPath());
        if (body == null)
        {
            exchange.sendResponseHeaders(404, -1);
        }
        else
        {
            exchange.getResponseHeaders().set("Content-Type", types.get(exchange.getRequestURI().getPath()));
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        }
        exchange.close();
    }

    static byte[] asset(String path) throws IOException
    {
        return Files.readAllBytes(Paths.get("src/main/assets", path));
    }
}
