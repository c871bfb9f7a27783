/*
 * Copies the item's title and description and the result's artist, album and year into the owner,
 * refreshes its playlist view and opens dialog 2.
 */
package com.mivorio.dev695461.app856365;

/**
 * Shows the track info after gathering it
 */
final class Audio427081TrackInfoCallback implements TrackInfoCallback {
	final Audio427081 outer;
	final AudioItem item;

	Audio427081TrackInfoCallback(final Audio427081 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		outer.removeDialog(3);
		outer.stopBlinking();
		outer.trackInfoTitle = item.title;
		// With no result, the three fields become empty strings.
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshPlaylistView();
		outer.showingTrackInfo = true;
		outer.startRefreshAnimation();
		outer.showDialog(2);
	}

}
