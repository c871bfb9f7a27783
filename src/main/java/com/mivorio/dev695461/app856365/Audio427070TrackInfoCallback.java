/*
 * Completes a track info lookup on Audio427070: it closes dialog 3, drops the loader and its item,
 * copies the title, tag fields and description, and opens dialog 2.
 */
package com.mivorio.dev695461.app856365;

final class Audio427070TrackInfoCallback implements TrackInfoCallback {
	final /* synthetic */ Audio427070 outer;
	final /* synthetic */ AudioItem item;

	Audio427070TrackInfoCallback(Audio427070 outer0, AudioItem item1) {
		this.outer = outer0;
		this.item = item1;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.outer.removeDialog(3);
		this.outer.trackInfoLoader = null;
		this.outer.gettingTrackItem = null;
		this.outer.trackInfoTitle = this.item.title;
		// A null result sets artist, album and year to empty strings rather than keeping an
		// earlier item's values.
		if(info != null) {
			this.outer.trackInfoArtist = info.artist;
			this.outer.trackInfoAlbum = info.album;
			this.outer.trackInfoYear = info.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		// All fields are set, then dialog 3 is replaced by dialog 2.
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.trackInfoScrollY = 0;
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
