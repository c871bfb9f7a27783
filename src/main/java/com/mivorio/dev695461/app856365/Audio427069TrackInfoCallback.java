/*
 * Ends a track info lookup on Audio427069: it closes dialog 3, clears the pending task and item,
 * fills the track info fields and shows dialog 2.
 */
package com.mivorio.dev695461.app856365;

final class Audio427069TrackInfoCallback
        implements TrackInfoCallback {

    Audio427069TrackInfoCallback(Audio427069 audio427069, AudioItem audioitem) {
        owner = audio427069;
        item = audioitem;
    }

    @Override
    public void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        owner.pendingTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        // A null result gives empty artist, album and year, so nothing from an earlier item is
        // shown.
        if (trackinfo != null) {

                owner.trackInfoArtist = trackinfo.artist;
                owner.trackInfoAlbum = trackinfo.album;
                owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // trackInfoShoutcast is emptied on both paths, because this callback never sets it from
        // the result.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The scroll position is reset and showingTrackInfo is set before the dialog is shown.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final AudioItem item;
    final Audio427069 owner;
}
