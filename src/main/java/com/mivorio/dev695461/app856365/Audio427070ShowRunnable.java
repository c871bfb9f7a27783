/*
 * Ends a track info request for one item without lookup results. It removes dialog 3, drops
 * trackInfoLoader and gettingTrackItem, and fills the fields from the item alone before opening
 * dialog 2.
 */
package com.mivorio.dev695461.app856365;

final class Audio427070ShowRunnable implements Runnable {
	final /* synthetic */ Audio427070 outer;
	final /* synthetic */ AudioItem item;

	Audio427070ShowRunnable(Audio427070 outer0, AudioItem item1) {
		this.outer = outer0;
		this.item = item1;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		this.outer.trackInfoLoader = null;
		this.outer.gettingTrackItem = null;
		// Dialog 2 shows only the item's title and description.
		this.outer.trackInfoTitle = this.item.title;
		// Artist, album, year and Shoutcast are set to empty strings so an earlier item's values
		// do not show.
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.trackInfoScrollY = 0;
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
