/*
 * Fills Audio427066's track info fields from a TrackInfo result for one item and shows dialog 2 in
 * place of dialog 3.
 */
package com.mivorio.dev695461.app856365;

final class Audio427066TrackInfoCallback implements TrackInfoCallback
{
    final Audio427066 activity;

    final AudioItem item;

    Audio427066TrackInfoCallback(Audio427066 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        Audio427066.access$5300(activity);

        activity.trackInfoTitle = item.title;

        // A null result leaves artist, album and year empty, so no values from an earlier item
        // stay in the fields.
        if (trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        }
        else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        Audio427066.access$5100(activity);

        activity.showingTrackInfo = true;

        // access$5500 comes last, after showingTrackInfo is true and just before showDialog(2).
        Audio427066.access$5500(activity);
        activity.showDialog(2);
    }
}
