package com.mivorio.dev695461.app856365;

final class TrackInfoReadyCallback implements TrackInfoCallback {
	final Audio427079 audio;
	final AudioItem item;

	TrackInfoReadyCallback(Audio427079 audio,
		AudioItem item) {
		this.audio = audio; 
		this.item = item; 
	}

	/**
	 * Dismisses dialog 3 and fills the bookmark fields, using blanks when no track info came back.
	 * It then shows dialog 2.
	 */
	@Override
	public void onTrackInfoReady(final TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.setAutoResumeWatching();
		audio.bookmarkItemName = item.name;
		if (trackInfo != null) {
			audio.bookmarkTitle = trackInfo.title;
			audio.bookmarkArtist = trackInfo.artist;
			audio.bookmarkAlbum = trackInfo.album;
		}
		else {
			audio.bookmarkTitle = "";
			audio.bookmarkArtist = "";
			audio.bookmarkAlbum = "";
		}
		audio.bookmarkNote = "";
		audio.bookmarkUrl = item.url;
		// Runs only after every bookmark field is set, because it builds from them.
		audio.buildTrackInfo();
		audio.bookmarkDialogShown = true;
		audio.clearWatching();
		audio.showDialog(2);
	}
}
