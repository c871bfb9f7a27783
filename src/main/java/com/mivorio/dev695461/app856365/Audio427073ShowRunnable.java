package com.mivorio.dev695461.app856365;

final class Audio427073ShowRunnable implements java.lang.Runnable {
    Audio427073ShowRunnable(final Audio427073 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.item = val$item;
    }
    
    final Audio427073 this$0;
    final AudioItem item;
    
    @Override
    public final void run() {
        // This path opens dialog 2 with only the item's title and description. Every other track
        // field is set to an empty string.
        this$0.removeDialog(3);
        this$0.metadataTask = null;
        this$0.pendingItem = null;
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
