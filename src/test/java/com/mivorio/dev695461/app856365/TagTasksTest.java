/*
 * Drives the two tag-reading tasks on hand-built tracks. Helpers assemble ID3v2.3 and ID3v2.4 tags
 * frame by frame, and ID3v1 trailers, as raw bytes. These are written to temporary files, wrapped
 * in an asset descriptor or served over a local HTTP server. Each test goes through run, which
 * waits for the background work and drains the main looper, so the callback has stored the
 * TrackInfo in delivered before its fields are checked.
 */
package com.mivorio.dev695461.app856365;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TagTasksTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private TrackInfo delivered;
    private final TrackInfoCallback callback = info -> delivered = info;

    /** Runs the task as the screens do: through their raw TrackInfoTask field. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private TrackInfo run(TrackInfoTask task, Object source) throws Exception
    {
        task.execute(source);
        // get with a timeout waits for the background work and rethrows its failure. Idling the
        // main looper afterwards lets the result reach the callback; without it, delivered could
        // still be null.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return delivered;
    }

    @Test
    public void streamTaskReadsId3v23TextFramesOfAFileInTheirEncodings() throws Exception
    {
        // Each frame uses a different encoding byte: 0 for ISO-8859-1, 1 for UTF-16 with a byte
        // order mark, and 3 for UTF-8. 2000 bytes of audio follow the tag.
        File file = write(tag(3,
                frame(3, "TIT2", 0, bytes("Café", "ISO-8859-1")),
                frame(3, "TPE1", 1, bytes("Ärtist ☺", "UTF-16")),
                frame(3, "TALB", 3, bytes("Albüm ✓", "UTF-8")),
                frame(3, "TYER", 0, bytes("1999", "ISO-8859-1"))), new byte[2000]);

        TrackInfo info = run(new StreamInfoTask(callback), file.getPath());

        assertEquals(TrackInfo.TagReadResult.SUCCESS, info.result);
        assertEquals("Café", info.title);
        assertEquals("Ärtist ☺", info.artist);
        assertEquals("Albüm ✓", info.album);
        assertEquals("1999", info.year);
    }

    @Test
    public void assetTaskReadsAnId3v24TagWithSyncsafeSizesAtTheDescriptorOffset() throws Exception
    {
        // A title of 200 UTF-16BE characters: its frame size (401) differs as syncsafe and plain.
        char[] longTitle = new char[200];
        Arrays.fill(longTitle, 'ö');
        // TDRC carries a full date, and only its year is expected back. No album frame is written,
        // so album stays null.
        byte[] track = concat(tag(4,
                frame(4, "TIT2", 2, bytes(new String(longTitle), "UTF-16BE")),
                frame(4, "TPE1", 3, bytes("Artist", "UTF-8")),
                frame(4, "TDRC", 0, bytes("2001-05-12", "ISO-8859-1"))), new byte[500]);
        // The track starts 77 bytes into the file and has 300 bytes after it. The descriptor gives
        // that offset and the track length, so a reader starting at byte 0 would not find the tag
        // header.
        File pack = write(new byte[77], track, new byte[300]);
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(pack, ParcelFileDescriptor.MODE_READ_ONLY), 77, track.length);

        TrackInfo info = run(new AssetInfoTask(callback), asset);

        assertEquals(TrackInfo.TagReadResult.SUCCESS, info.result);
        assertEquals(new String(longTitle), info.title);
        assertEquals("Artist", info.artist);
        assertNull(info.album);
        assertEquals("2001", info.year);
    }

    @Test
    public void streamTaskReadsTheId3v1TagOfAUrlWithARangeRequest() throws Exception
    {
        final byte[] track = concat(new byte[5000], id3v1("Song", "Band", "Record", "1987"));
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/track.mp3", exchange ->
        {
            // A Range of bytes=-128 gets only the last 128 bytes with status 206, and any other
            // request gets the whole file with 200. The test passes whichever way the task asks.
            boolean tail = "bytes=-128".equals(exchange.getRequestHeaders().getFirst("Range"));
            byte[] body = tail ? Arrays.copyOfRange(track, track.length - 128, track.length) : track;
            exchange.sendResponseHeaders(tail ? 206 : 200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        server.start();
        try
        {
            TrackInfo info = run(new StreamInfoTask(callback),
                    "http://localhost:" + server.getAddress().getPort() + "/track.mp3");

            assertEquals(TrackInfo.TagReadResult.SUCCESS, info.result);
            assertEquals("Song", info.title);
            assertEquals("Band", info.artist);
            assertEquals("Record", info.album);
            assertEquals("1987", info.year);
        }
        finally
        {
            server.stop(0);
        }
    }

    @Test
    public void aFileWhoseId3v2TagHasNoTextFallsBackToItsId3v1Tag() throws Exception
    {
        // Where frames would be, the ID3v2 tag holds only zeros. The reader must find no text in
        // it and fall back to the trailer at the end of the file.
        File file = write(tag(3, new byte[300]), new byte[3000], id3v1("Old", "Tagger", "", "2003"));

        TrackInfo info = run(new StreamInfoTask(callback), file.getPath());

        assertEquals(TrackInfo.TagReadResult.SUCCESS, info.result);
        assertEquals("Old", info.title);
        assertEquals("Tagger", info.artist);
        assertEquals("2003", info.year);
    }

    @Test
    public void aFileWithoutTagsGivesFailed() throws Exception
    {
        byte[] audio = new byte[4000];
        Arrays.fill(audio, (byte) 0x55);

        TrackInfo info = run(new StreamInfoTask(callback), write(audio).getPath());

        assertEquals(TrackInfo.TagReadResult.FAILED, info.result);
        assertNull(info.title);
    }

    private File write(byte[]... parts) throws Exception
    {
        File file = folder.newFile();
        Files.write(file.toPath(), concat(parts));
        return file;
    }

    private static byte[] bytes(String text, String charset)
    {
        return text.getBytes(Charset.forName(charset));
    }

    private static byte[] concat(byte[]... parts)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts)
        {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    /** Four size bytes: 7 bits each (syncsafe) or 8. */
    private static byte[] size(int size, boolean syncsafe)
    {
        // Syncsafe bytes keep their top bit clear. For 401, syncsafe gives 0, 0, 3, 17 (3*128+17)
        // and plain gives 0, 0, 1, 145 (256+145).
        int shift = syncsafe ? 7 : 8;
        int mask = syncsafe ? 0x7f : 0xff;
        return new byte[]{(byte) (size >> 3 * shift & mask), (byte) (size >> 2 * shift & mask),
                (byte) (size >> shift & mask), (byte) (size & mask)};
    }

    private static byte[] frame(int version, String id, int encoding, byte[] text)
    {
        // The size counts the encoding byte plus the text and is syncsafe only for version 4. Two
        // zero flag bytes and the encoding byte come next.
        return concat(id.getBytes(Charset.forName("ISO-8859-1")), size(text.length + 1, version == 4),
                new byte[]{0, 0, (byte) encoding}, text);
    }

    private static byte[] tag(int version, byte[]... frames)
    {
        byte[] body = concat(concat(frames), new byte[64]);
        // The header is ID3, the major version, revision 0, no flags and the syncsafe body size.
        // The size covers the frames and the 64 padding bytes but not these 10 header bytes.
        return concat(new byte[]{'I', 'D', '3', (byte) version, 0, 0}, size(body.length, true), body);
    }

    private static byte[] id3v1(String title, String artist, String album, String year)
    {
        // In the ID3v1 layout, TAG comes first. The 30-byte title, artist and album fields sit at
        // 3, 33 and 63, and the 4-byte year at 93. Unused bytes stay zero.
        byte[] tag = new byte[128];
        tag[0] = 'T';
        tag[1] = 'A';
        tag[2] = 'G';
        put(tag, 3, title);
        put(tag, 33, artist);
        put(tag, 63, album);
        put(tag, 93, year);
        return tag;
    }

    private static void put(byte[] tag, int offset, String text)
    {
        byte[] bytes = bytes(text, "ISO-8859-1");
        System.arraycopy(bytes, 0, tag, offset, bytes.length);
    }
}
