package com.mivorio.dev695461.app856365;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Reads the tags of a track given by URL: an http(s) URL, a file: URL or a plain file path. It
 * reads the ID3v2 tag at the start; when that gives nothing, the ID3v1 tag in the last 128
 * bytes (for http, with a "Range: bytes=-128" request, so only the tags are downloaded). The
 * callback gets a FAILED TrackInfo when nothing was read.
 */
public class StreamInfoTask extends TrackInfoTask<String, TrackInfo>
{
    private final TrackInfoCallback callback;

    public StreamInfoTask(TrackInfoCallback callback)
    {
        this.callback = callback;
    }

    @Override
    TrackInfo readInfo(String url)
    {
        try
        {
            if (url.startsWith("http://") || url.startsWith("https://"))
            {
                return readUrl(new URL(url));
            }
            File file = url.startsWith("file:") ? new File(new URI(url)) : new File(url);
            InputStream in = new FileInputStream(file);
            try
            {
                return TagReader.read(in, file.length());
            }
            finally
            {
                in.close();
            }
        }
        catch (IOException | URISyntaxException | IllegalArgumentException e)
        {
            return new TrackInfo();
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info)
    {
        callback.onTrackInfo(info);
    }

    private static TrackInfo readUrl(URL url) throws IOException
    {
        TrackInfo info;
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try
        {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                return new TrackInfo();
            }
            info = TagReader.read(connection.getInputStream(), -1);
        }
        finally
        {
            connection.disconnect();
        }
        if (info.result == TrackInfo.TagReadResult.SUCCESS)
        {
            return info;
        }
        connection = (HttpURLConnection) url.openConnection();
        try
        {
            connection.setRequestProperty("Range", "bytes=-" + TagReader.ID3V1_LENGTH);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL)
            {
                return info;
            }
            byte[] tail = new byte[TagReader.ID3V1_LENGTH];
            new DataInputStream(connection.getInputStream()).readFully(tail);
            return TagReader.fromId3v1(tail);
        }
        finally
        {
            connection.disconnect();
        }
    }
}
