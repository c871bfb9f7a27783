package com.mivorio.dev695461.app856365;

/**
 * Show the track info dialog with only the item's own title and description.
 */
final class Audio427061ShowRunnable implements Runnable {

    final Audio427061 owner;
    final AudioItem item;

    Audio427061ShowRunnable(Audio427061 activity, AudioItem item) {
        owner = activity;
        this.item = item;
    }

    @Override
    public final void run() {

        // Hide the loading track info message
        owner.removeDialog(3);

        // Update track info page and show it again
        owner.infoTask = null;
        owner.trackInfoItem = null;
        // Only the title and description come from the item; every other track info field is
        // blanked so no earlier track's values remain.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        // Shown last, after all fields are set.
        owner.showDialog(2);

    }

}
