/*
 * Closes dialog 3 and cancels both pending track tasks, then resets the outer track info to this
 * item's title and description with the other fields blank, sets showingTrackInfo and shows dialog
 * 2.
 */
package com.mivorio.dev695461.app856365;

final class AudioItemRefreshTask implements Runnable {
    final Audio427072 outer;
    final AudioItem item;
    
    AudioItemRefreshTask(final Audio427072 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.cancelTrackInfoTask();
        outer.cancelTrackRefLoadTask();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfo();
        outer.showingTrackInfo = true;
        outer.showDialog(2);        
    }
}
