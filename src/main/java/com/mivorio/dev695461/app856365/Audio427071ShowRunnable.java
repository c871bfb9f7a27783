/*
 * Shows dialog 2 on Audio427071 for an item with only its own title and description, after closing
 * dialog 3.
 */
package com.mivorio.dev695461.app856365;

final class Audio427071ShowRunnable implements Runnable {

    final Audio427071 owner;
    final AudioItem item;

    Audio427071ShowRunnable(Audio427071 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // The finished load task and its item are cleared before any field is written.
        this.owner.infoLoadTask = null;
        this.owner.pendingItem = null;
        this.owner.trackInfoTitle = this.item.title;
        // The tag fields are blanked so that no values from a previously shown item remain.
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
