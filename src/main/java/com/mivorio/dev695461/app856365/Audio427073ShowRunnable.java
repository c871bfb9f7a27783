/*
 * Closes dialog 3 on Audio427073, drops its metadata task and pending item, and shows dialog 2 for
 * the item with only its title and description.
 */
package com.mivorio.dev695461.app856365;

final class Audio427073ShowRunnable implements java.lang.Runnable {
    Audio427073ShowRunnable(final Audio427073 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    final Audio427073 owner;
    final AudioItem item;
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.metadataTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        // The tag fields are emptied so that none carries over from a previously shown item.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
