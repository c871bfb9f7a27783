package com.mivorio.dev695461.app856365;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Screens keep it in Bundles and hand it to SetRingtoneService, hence
 * Parcelable.
 */
public class AudioItem implements Parcelable
{
    /**
     * Where a track comes from. The R.array.Audio4270XX_track_types arrays hold exactly these
     * names, one per track.
     */
    public enum TrackType
    {
        /** A file bundled as an asset; its url is a name relative to the playlist's folder. */
        ASSET,
        /** A remote file by http URL, which may be downloaded into the cache. */
        FILE,
        /** A live Shoutcast stream by http URL. */
        STREAM,
        /** A remote RSS 2.0 podcast feed; the playlist manager's EXPAND replaces it by its episodes. */
        FEED;

        public boolean isLiveStream()
        {
            return this == STREAM;
        }
    }

    public TrackType type;
    public String url;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;

    /** A new item that matches no row, as it has no url. */
    public static AudioItem empty()
    {
        return new AudioItem();
    }

    public static boolean areSame(AudioItem a, AudioItem b)
    {
        return a == b || (a != null && a.isSameAs(b));
    }

    public boolean isSameAs(AudioItem other)
    {
        return other != null && type == other.type && url != null && url.equals(other.url);
    }

    public boolean isAsset()
    {
        return type == TrackType.ASSET;
    }

    public boolean isDownloadable()
    {
        return type == TrackType.FILE;
    }

    /** Whether the share text carries the item's URL. */
    public boolean isWebLink()
    {
        return type == TrackType.FILE || type == TrackType.STREAM;
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            AudioItem item = new AudioItem();
            String typeName = in.readString();
            item.type = typeName != null ? TrackType.valueOf(typeName) : null;
            item.url = in.readString();
            item.title = in.readString();
            item.description = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(type != null ? type.name() : null);
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }
}
