/*
 * Once track info arrives, resets and refills the info fields of audio from the item's title and
 * description and the track's album, artist and year, with those three blank when no info came
 * back, then closes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev695461.app856365;

final class AudioItemLoadedListener implements TrackInfoCallback {
	final Audio427077 audio;
	final AudioItem item;

	AudioItemLoadedListener(Audio427077 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti) {
		audio.removeDialog(3);
		Audio427077.clearTrackInfo(audio);
		audio.infoTitle = item.title;
		if (ti != null) {
			audio.infoAlbum = ti.album;
			audio.infoArtist = ti.artist;
			audio.infoYear = ti.year;
		} else {
			audio.infoAlbum = "";
			audio.infoArtist = "";
			audio.infoYear = "";
		}
		audio.infoComment = "";
		audio.infoDescription = item.description;
		Audio427077.prepareFields(audio);
		audio.showTrackInfo = true;
		Audio427077.resetSelection(audio);
		audio.showDialog(2);
	}
}
