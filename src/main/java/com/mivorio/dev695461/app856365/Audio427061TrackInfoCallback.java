package com.mivorio.dev695461.app856365;

/**
 * Show the track info dialog once the track info has been retrieved.
 */
final class Audio427061TrackInfoCallback implements TrackInfoCallback {

    final Audio427061 owner;
    final AudioItem item;

    Audio427061TrackInfoCallback(Audio427061 activity, AudioItem item) {
        owner = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {

        // Hide the loading track info message
        owner.removeDialog(3);

        // Update track info page and show it again
        owner.infoTask = null;
        owner.trackInfoItem = null;
        owner.trackInfoTitle = item.title;
        // With no info, the fields are set to empty strings so the previous track's artist, album
        // and year are not shown.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Stream info is always cleared here; this dialog shows track info only.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;

        // All fields are set before dialog 2 is shown, so it opens with
        // this item's values.
        owner.showDialog(2);
    }

}
