package com.mivorio.dev695461.app856365;

final class Audio427073TrackInfoCallback implements TrackInfoCallback {
    Audio427073TrackInfoCallback(final Audio427073 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.item = val$item;
    }
    
    final Audio427073 this$0;
    final AudioItem item;
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // A null trackInfo still opens dialog 2, with artist, album and year set to empty strings.
        // Values from an earlier item are not carried over.
        this$0.removeDialog(3);
        this$0.metadataTask = null;
        this$0.pendingItem = null;
        this$0.trackInfoTitle = item.title;
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        
        this$0.showDialog(2);
    }
}
