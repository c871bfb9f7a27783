/*
 * Ends a track lookup for one item. It clears the owner's currentTask and pendingItem, takes title
 * and description from the item and artist, album and year from the result, and then shows dialog
 * 2 with the scroll reset.
 */
package com.mivorio.dev695461.app856365;

final class Audio427080TrackInfoCallback implements TrackInfoCallback {
    final Audio427080 owner;
    final AudioItem item;

    Audio427080TrackInfoCallback(Audio427080 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.owner.removeDialog(3);
        this.owner.currentTask = null;
        this.owner.pendingItem = null;
        this.owner.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year as empty strings
        // instead of null.
        if (info != null) {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // The scroll position is reset before showDialog(2), and the dialog opens with the new fields.
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        
        this.owner.showDialog(2);
    }
}
