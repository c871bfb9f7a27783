/*
 * Shows dialog 2 for an item using only its own title and description, after closing dialog 3 and
 * dropping the owner's pending task and item.
 */
package com.mivorio.dev695461.app856365;

final class Audio427058ShowRunnable implements Runnable {
	final Audio427058 owner;
	final AudioItem item;
	Audio427058ShowRunnable(Audio427058 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrackItem = null;

		// Show the info
		owner.trackInfoTitle = item.title;
		// The tag fields are blanked so that no values from a previously shown item stay in them.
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
