/*
 * Delivers a TrackInfo result for one item to Audio427073: the metadata task and pending item are
 * cleared, the fields are filled, and dialog 2 is shown instead of dialog 3.
 */
package com.mivorio.dev695461.app856365;

final class Audio427073TrackInfoCallback implements TrackInfoCallback {
    Audio427073TrackInfoCallback(final Audio427073 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    final Audio427073 owner;
    final AudioItem item;
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.metadataTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        
        // This call comes last, once every field holds this item's values.
        owner.showDialog(2);
    }
}
