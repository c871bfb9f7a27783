package com.mivorio.dev695461.app856365;

final class Audio427080TrackInfoCallback implements TrackInfoCallback {
    final Audio427080 this$0;
    final AudioItem val$item;

    Audio427080TrackInfoCallback(Audio427080 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.this$0.removeDialog(3);
        this.this$0.currentTask = null;
        this.this$0.pendingItem = null;
        // State is cleared first so nothing from an earlier item remains. A null info gives blank
        // artist, album and year.
        this.this$0.trackInfoTitle = this.val$item.title;
        if (info != null) {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        // The scroll position is reset before showDialog(2), and the dialog opens with the new fields.
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        
        this.this$0.showDialog(2);
    }
}
