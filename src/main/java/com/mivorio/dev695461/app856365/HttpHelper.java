package com.mivorio.dev695461.app856365;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Map;

/**
 * HTTP for FileDownloader: open a connection, check its content type, copy its body to a file.
 */
public final class HttpHelper
{
    public interface ProgressListener
    {
        int getReportInterval();

        void onContentLength(long contentBytes);

        /**
         * @return true to stop the download
         */
        boolean onProgress(long receivedBytes);
    }

    /**
     * Connects and reads the response status; an HTTP error status throws IOException.
     */
    public static HttpURLConnection openConnection(
            String url, String accept, Map<String, String> headers, int connectTimeoutMs, int readTimeoutMs)
            throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        if (accept != null)
        {
            connection.setRequestProperty("Accept", accept);
        }
        if (headers != null)
        {
            for (Map.Entry<String, String> header : headers.entrySet())
            {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        int status = connection.getResponseCode();
        if (status >= 400)
        {
            String message = "HTTP " + status + " " + connection.getResponseMessage();
            connection.disconnect();
            throw new IOException(message);
        }
        return connection;
    }

    /**
     * Compares the response's media type, parameters stripped, with the list (ignoring case).
     */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> types)
    {
        String contentType = connection.getContentType();
        if (contentType != null)
        {
            String mediaType = contentType.split(";")[0].trim();
            for (String type : types)
            {
                if (type.equalsIgnoreCase(mediaType))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Streams the body into a ".part" file next to the target, renamed to the target at the end,
     * so no partial file is left at the target. A stop asked by the listener returns normally and
     * leaves no file.
     */
    public static void download(HttpURLConnection connection, File target, ProgressListener listener)
            throws IOException
    {
        File part = new File(target.getPath() + ".part");
        boolean complete = false;
        try
        {
            int length = connection.getContentLength();
            if (length >= 0)
            {
                listener.onContentLength(length);
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try
            {
                complete = copy(in, out, listener);
            }
            finally
            {
                out.close();
                in.close();
            }
            if (complete && !part.renameTo(target))
            {
                complete = false;
                throw new IOException("Unable to rename " + part + " to " + target);
            }
        }
        finally
        {
            connection.disconnect();
            if (!complete)
            {
                //noinspection ResultOfMethodCallIgnored
                part.delete();
            }
        }
    }

    /**
     * Reports progress every getReportInterval() bytes. Returns false when the listener stops it.
     */
    private static boolean copy(InputStream in, OutputStream out, ProgressListener listener) throws IOException
    {
        byte[] buffer = new byte[64 * 1024];
        long received = 0;
        long nextReport = listener.getReportInterval();
        int count;
        while ((count = in.read(buffer)) != -1)
        {
            out.write(buffer, 0, count);
            received += count;
            if (received >= nextReport)
            {
                if (listener.onProgress(received))
                {
                    return false;
                }
                nextReport = received + listener.getReportInterval();
            }
        }
        return true;
    }
}
