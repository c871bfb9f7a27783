/*
 * Shows dialog 2 for an item using only its title and description, after clearing the owner's
 * currentTask and pendingItem.
 */
package com.mivorio.dev695461.app856365;

final class Audio427080ShowRunnable implements Runnable {
    final Audio427080 owner;
    final AudioItem item;

    Audio427080ShowRunnable(Audio427080 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.currentTask = null;
        this.owner.pendingItem = null;
        this.owner.trackInfoTitle = this.item.title;
        // The lookup fields are blanked so values from an earlier track don't carry over into this
        // dialog.
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // The scroll position is reset before the dialog is shown.
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
