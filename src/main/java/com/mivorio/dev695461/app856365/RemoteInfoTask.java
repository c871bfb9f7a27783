package com.mivorio.dev695461.app856365;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the Shoutcast status page of a live stream: given the stream's URL (for example
 * http://host:8000/stream), it fetches that server's /7.html, whose body holds
 * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle".
 *
 * <p>The callback runs on the main thread. On success onShoutcastInfo gets the values. On
 * failure onError(streamUrl, code) is called first, with the URL the task was given, and then
 * onShoutcastInfo(ShoutcastInfo.empty()), so a screen that implements only onShoutcastInfo still
 * closes its progress dialog. The failure codes:
 * <ul>
 * <li>{@link #ERROR_FETCH} (-1): the page could not be fetched: a bad URL, an I/O error, or an
 * HTTP status other than 200 (404 when the server has no status page).</li>
 * <li>{@link #ERROR_PARSE} (-3): the page was read, but its body is not the seven values.</li>
 * </ul>
 * These are the two codes on which the screens' Shoutcast helpers (Audio4270XXLoadCallback) keep
 * the URL as the last bad one, as the screens themselves do on every failure; -2 is not used.
 */
public class RemoteInfoTask extends TrackInfoTask<String, ShoutcastInfo>
{
    static final int ERROR_FETCH = -1;
    static final int ERROR_PARSE = -3;

    /** The most read from the page: a server that streams audio on every path never ends it. */
    private static final int MAX_PAGE_CHARS = 8192;

    public interface LoadCallback
    {
        void onShoutcastInfo(ShoutcastInfo info);

        default void onError(String url, int code)
        {
        }
    }

    private final LoadCallback callback;
    private String url;
    private int error;

    public RemoteInfoTask(LoadCallback callback)
    {
        this.callback = callback;
    }

    @Override
    ShoutcastInfo readInfo(String streamUrl)
    {
        url = streamUrl;
        String page;
        try
        {
            page = fetchStatusPage(new URL(new URL(url), "/7.html"));
        }
        catch (IOException e)
        {
            page = null;
        }
        if (page == null)
        {
            error = ERROR_FETCH;
            return ShoutcastInfo.empty();
        }
        ShoutcastInfo info = parse(page);
        if (info == null)
        {
            error = ERROR_PARSE;
            return ShoutcastInfo.empty();
        }
        return info;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info)
    {
        if (error != 0)
        {
            callback.onError(url, error);
        }
        callback.onShoutcastInfo(info);
    }

    /** The page's text, or null when the server answers other than 200. */
    private static String fetchStatusPage(URL pageUrl) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) pageUrl.openConnection();
        try
        {
            // Shoutcast 1 servers answer other user agents with the stream instead of the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                return null;
            }
            Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            StringBuilder page = new StringBuilder();
            char[] buffer = new char[1024];
            int count;
            while (page.length() < MAX_PAGE_CHARS && (count = reader.read(buffer)) != -1)
            {
                page.append(buffer, 0, count);
            }
            reader.close();
            return page.toString();
        }
        finally
        {
            connection.disconnect();
        }
    }

    /** The values in the page's body, or null when it does not hold them. */
    private static ShoutcastInfo parse(String page)
    {
        String lower = page.toLowerCase();
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>", start);
        if (start < 0 || end < 0)
        {
            return null;
        }
        // The song title is last and may itself hold commas.
        String[] values = page.substring(start + "<body>".length(), end).split(",", 7);
        if (values.length < 7)
        {
            return null;
        }
        ShoutcastInfo info = new ShoutcastInfo(values[6].trim());
        try
        {
            info.currentListeners = Integer.parseInt(values[0].trim());
            info.online = Integer.parseInt(values[1].trim());
            info.peakListeners = Integer.parseInt(values[2].trim());
            info.maxListeners = Integer.parseInt(values[3].trim());
            info.uniqueListeners = Integer.parseInt(values[4].trim());
            info.bitrate = Integer.parseInt(values[5].trim());
        }
        catch (NumberFormatException e)
        {
            return null;
        }
        return info;
    }
}
