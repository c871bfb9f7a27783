package com.mivorio.dev695461.app856365;

final class Audio427069ShowRunnable
        implements Runnable {

    @Override
    public void run() {
        // Same result as a null track info: artist, album, year and Shoutcast are always blank.
        owner.removeDialog(3);
        // Both are cleared before the dialog opens, so the owner keeps no unfinished fetch.
        owner.pendingTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The scroll value restarts at 0 for each item shown.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

        /**
         * Opens dialog 2 for one audio item with no looked-up data, after removing dialog 3.
         */
        Audio427069ShowRunnable(Audio427069 audio427069, AudioItem audioitem) {
        owner = audio427069;
        item = audioitem;
    }

    final AudioItem item;
    final Audio427069 owner;
}
