/*
 * Copies a TrackInfo result for one item into Audio427074's track info fields, then replaces
 * dialog 3 with dialog 2.
 */
package com.mivorio.dev695461.app856365;

final class Audio427074TrackInfoCallback
    implements TrackInfoCallback
{

    Audio427074TrackInfoCallback(Audio427074 audio427074, AudioItem audioitem)
    {
        outer = audio427074;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        Audio427074.access$5300(outer);
        outer.trackInfoTitle = item.title;
        // A null result gives empty artist, album and year, so earlier values do not linger.
        if(trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio427074.access$5100(outer);
        outer.showingTrackInfo = true;
        // Unlike in the ShowRunnable, access$5500 runs here only after showingTrackInfo is true.
        Audio427074.access$5500(outer);
        outer.showDialog(2);
    }

    final Audio427074 outer;
    final AudioItem item;
}
