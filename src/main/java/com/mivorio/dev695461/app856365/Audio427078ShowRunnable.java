/*
 * Closes dialog 3 on Audio427078 and shows dialog 2 for an item with only its own title and
 * description.
 */
package com.mivorio.dev695461.app856365;

final class Audio427078ShowRunnable implements java.lang.Runnable {
    final Audio427078 this$0;
    final AudioItem val$item;

    Audio427078ShowRunnable(Audio427078 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    final public void run() {
        this$0.removeDialog(3);
        // lockScreenOrientation and then restoreOriginalOrientation both run before any field is
        // written; updateTrackInfo runs only after all of them are set.
        this$0.lockScreenOrientation();
        this$0.restoreOriginalOrientation();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.updateTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
