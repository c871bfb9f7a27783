/*
 * Fills the owner's track-info fields from a looked-up TrackInfo and the item, then shows dialog
 * 2. A null result leaves artist, album and year as empty strings rather than null.
 */
package com.mivorio.dev695461.app856365;

final class Audio427078TrackInfoCallback implements InfoCallback {
    final Audio427078 this$0;
    final AudioItem val$item;

    Audio427078TrackInfoCallback(Audio427078 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    final public void onTrackInfo(TrackInfo trackInfo) {
        this$0.removeDialog(3);
        // The orientation stays locked while the fields change and updateTrackInfo runs, and is
        // restored just before showDialog(2).
        this$0.lockScreenOrientation();
        this$0.trackInfoTitle = val$item.title;
        if(trackInfo != null) {
          this$0.trackInfoArtist = trackInfo.artist;
          this$0.trackInfoAlbum = trackInfo.album;
          this$0.trackInfoYear = trackInfo.year;
        } else {
          this$0.trackInfoArtist = "";
          this$0.trackInfoAlbum = "";
          this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.updateTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.restoreOriginalOrientation();
        this$0.showDialog(2);
    }
}
