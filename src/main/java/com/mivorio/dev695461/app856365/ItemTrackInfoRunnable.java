/*
 * Runnable variant of ItemTrackInfoCallback for an item with no lookup result. It clears the
 * owner's pending task and item, resets the scroll position and opens dialog 2.
 */
package com.mivorio.dev695461.app856365;

final class ItemTrackInfoRunnable implements Runnable {
	
	final Audio427059 owner;
	final AudioItem item;
	
	ItemTrackInfoRunnable(final Audio427059 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// Shows only the item's own title and description; the other fields are blanked.
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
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
