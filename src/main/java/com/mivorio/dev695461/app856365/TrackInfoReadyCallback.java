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
	 * Dismisses dialog 3 and fills the track-info fields, using blanks when no track info came back.
	 * It then shows dialog 2.
	 */
	@Override
	public void onTrackInfo(final TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.trackInfoItem = null;
		audio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		
		audio.showDialog(2);
	}
}
