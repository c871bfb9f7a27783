/*
 * Fills the owner's track-info fields from a finished lookup for one item. It first removes dialog
 * 3 and clears the pending task and item, then shows dialog 2.
 */
package com.mivorio.dev695461.app856365;

final class ItemTrackInfoCallback implements TrackInfoCallback {
	
	final Audio427059 owner;
	final AudioItem item;
	
	ItemTrackInfoCallback(final Audio427059 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		
		owner.showDialog(2);
	}

}
