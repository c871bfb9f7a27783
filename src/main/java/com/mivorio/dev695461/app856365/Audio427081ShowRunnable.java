/*
 * Runnable for Audio427081 that swaps dialog 3 for dialog 2, filling the track info fields from
 * the item alone.
 */
package com.mivorio.dev695461.app856365;

/**
 * Shows the track info using only the item's own title and description
 */
final class Audio427081ShowRunnable implements Runnable {
	final Audio427081 outer;
	final AudioItem item;

	Audio427081ShowRunnable(final Audio427081 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.stopBlinking();
		outer.startRefreshAnimation();
		outer.trackInfoTitle = item.title;
		// Artist, album, year and shoutcast are blanked so values from an earlier item do not
		// appear in dialog 2.
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// Runs only after all six track info fields are set.
		outer.refreshPlaylistView();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

}
