/*
 * Runs when tag reading for one audio item finishes. It fills the owner's track info fields and
 * opens dialog 2, taking title and description from the item and artist, album and year from the
 * TrackInfo.
 */
package com.mivorio.dev695461.app856365;

final class Audio427058TrackInfoCallback implements TrackInfoCallback {
	final Audio427058 owner;
	final AudioItem item; 
	Audio427058TrackInfoCallback(Audio427058 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Closes dialog 3 and clears the pending fetch before dialog 2 shows the info.
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrackItem = null;

		// Show the info
		owner.trackInfoTitle = item.title;
		// A null TrackInfo stores empty strings, so an earlier item's values are overwritten.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
    		owner.trackInfoAlbum = trackInfo.album;
    		owner.trackInfoYear = trackInfo.year;
		} else {
    		owner.trackInfoArtist = "";
    		owner.trackInfoAlbum = "";
    		owner.trackInfoYear = "";
		}
    	owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The scroll value is reset to 0 for each item shown.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		
		owner.showDialog(2);
	}

}
