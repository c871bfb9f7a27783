/*
 * Copies the artist, album and genre of a TrackInfo result into Audio427068's info fields for one
 * item, then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev695461.app856365;

final class Audio427068TrackInfoCallback implements TrackInfoCallback {
    final Audio427068 activity;
    final AudioItem item;
    
    Audio427068TrackInfoCallback(Audio427068 audio427068, AudioItem audioitem)
    {
        activity = audio427068;
        item = audioitem;
    }
    
    @Override
    final public void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        Audio427068.access$5300(activity);
        activity.infoTitle = item.title;
        // With a null result those three fields become empty strings; infoComment is emptied in
        // both cases.
        if(trackinfo != null)
        {
            activity.infoArtist = trackinfo.artist;
            activity.infoAlbum = trackinfo.album;
            activity.infoGenre = trackinfo.genre;
        } else
        {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }
        activity.infoComment = "";
        activity.infoDescription = item.description;
        Audio427068.access$5100(activity);
        activity.showTrackInfo = true;
        // access$5500 runs only after showTrackInfo is set, immediately before showDialog(2).
        Audio427068.access$5500(activity);
        activity.showDialog(2);
    }
}
