/*
 * Runnable that closes dialog 3, clears the pending track-info request and fills the track-info
 * fields from the item alone, with blank artist, album, year and Shoutcast text. It then resets
 * the scroll position and shows dialog 2.
 */
package com.mivorio.dev695461.app856365;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio427079 audio;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Audio427079 audio, 
		AudioItem item) {
		this.audio = audio; 
		this.item = item; 
	}
	
	@Override
	public void run() {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.trackInfoItem = null;

		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true; 
		audio.showDialog(2);
	}
}
