package com.mivorio.dev695461.app856365;

import com.mpatric.mp3agic.AbstractID3v2Tag;
import com.mpatric.mp3agic.BaseException;
import com.mpatric.mp3agic.ID3v1Tag;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.ID3v2TagFactory;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Reads title, artist, album and year for the tag tasks. This class only picks the bytes out of
 * the audio: the ID3v2 header and tag at the start, the 128-byte ID3v1 tag at the end. mp3agic
 * decodes them (ID3v2.2-2.4 text frames in all four encodings, TYER or, in 2.4, TDRC).
 */
final class TagReader
{
    static final int ID3V1_LENGTH = 128;

    private TagReader()
    {
    }

    /**
     * Reads the ID3v2 tag at the start of in; when it gives nothing and length (the size of in,
     * -1 if unknown) is known, the ID3v1 tag in the last 128 bytes, skipping the bytes between.
     */
    static TrackInfo read(InputStream in, long length) throws IOException
    {
        DataInputStream data = new DataInputStream(in);
        TrackInfo info = new TrackInfo();
        long position = 0;
        byte[] header = new byte[10];
        if (length < 0 || length >= header.length)
        {
            data.readFully(header);
            position = header.length;
            if (header[0] == 'I' && header[1] == 'D' && header[2] == '3')
            {
                // The tag size is syncsafe (7 bits a byte); a footer (flag 0x10) adds 10 bytes.
                int size = (header[6] & 0x7f) << 21 | (header[7] & 0x7f) << 14
                        | (header[8] & 0x7f) << 7 | (header[9] & 0x7f);
                if ((header[5] & 0x10) != 0)
                {
                    size += 10;
                }
                byte[] tag = Arrays.copyOf(header, header.length + size);
                data.readFully(tag, header.length, size);
                position += size;
                fromId3v2(info, tag);
            }
        }
        if (info.result == TrackInfo.TagReadResult.FAILED && length >= position + ID3V1_LENGTH)
        {
            long skip = length - position - ID3V1_LENGTH;
            while (skip > 0)
            {
                long skipped = data.skip(skip);
                if (skipped <= 0)
                {
                    throw new IOException("The stream ended before its ID3v1 tag");
                }
                skip -= skipped;
            }
            byte[] tail = new byte[ID3V1_LENGTH];
            data.readFully(tail);
            return fromId3v1(tail);
        }
        return info;
    }

    /** The ID3v1 tag in the last 128 bytes of a file. */
    static TrackInfo fromId3v1(byte[] tail)
    {
        TrackInfo info = new TrackInfo();
        try
        {
            ID3v1Tag tag = new ID3v1Tag(tail);
            fill(info, tag.getTitle(), tag.getArtist(), tag.getAlbum(), tag.getYear());
        }
        catch (BaseException e)
        {
            // no ID3v1 tag: info stays FAILED
        }
        return info;
    }

    private static void fromId3v2(TrackInfo info, byte[] bytes)
    {
        try
        {
            AbstractID3v2Tag tag = ID3v2TagFactory.createTag(bytes);
            String year = tag.getYear();
            if (year == null && tag instanceof ID3v24Tag)
            {
                // TDRC is a timestamp such as "2001-05-12"; its first four digits are the year.
                year = ((ID3v24Tag) tag).getRecordingTime();
                if (year != null && year.length() > 4)
                {
                    year = year.substring(0, 4);
                }
            }
            fill(info, tag.getTitle(), tag.getArtist(), tag.getAlbum(), year);
        }
        catch (BaseException e)
        {
            // an unsupported or broken tag: info stays FAILED
        }
    }

    private static void fill(TrackInfo info, String title, String artist, String album, String year)
    {
        info.title = title;
        info.artist = artist;
        info.album = album;
        info.year = year;
        for (String value : new String[]{title, artist, album, year})
        {
            if (value != null && value.length() > 0)
            {
                info.result = TrackInfo.TagReadResult.SUCCESS;
            }
        }
    }
}
