package com.mivorio.dev695461.app856365;

final class TrackInfoLoadCallback implements TrackInfoCallback {
    final Audio427072 outer;
    final AudioItem item;

    TrackInfoLoadCallback(final Audio427072 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    /**
     * Fills in the track info from the item and, if present, the loaded info, then shows
     * the track info dialog.
     *
     * @param info the loaded track info, or null
    */
    @Override
    public final void onTrackInfo(final TrackInfo info) {
        // Dialog 3 is removed and pending tasks are cancelled before dialog 2 opens with the new
        // details.
        outer.removeDialog(3);
        outer.cancelTrackInfoTask();
        outer.trackInfoTitle = item.title;
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfo();
        outer.showingTrackInfo = true;
        outer.cancelTrackRefLoadTask();
        outer.showDialog(2);
    }
}
