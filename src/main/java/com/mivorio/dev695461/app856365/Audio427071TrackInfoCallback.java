/*
 * Turns a TrackInfo result for one item into Audio427071's track info fields and replaces dialog 3
 * with dialog 2.
 */
package com.mivorio.dev695461.app856365;

final class Audio427071TrackInfoCallback implements TrackInfoCallback {

    final Audio427071 owner;
    final AudioItem item;

    Audio427071TrackInfoCallback(Audio427071 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.infoLoadTask = null;
        this.owner.pendingItem = null;
        this.owner.trackInfoTitle = this.item.title;
        // When the result is null, artist, album and year become empty strings instead of keeping
        // an earlier item's values.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        
        // Activity.showDialog creates and prepares dialog 2 at once, so every field is set before
        // this call.
        this.owner.showDialog(2);
    }
}
