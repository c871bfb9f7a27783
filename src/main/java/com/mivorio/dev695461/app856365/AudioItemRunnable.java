/*
 * Clears the info fields of audio and fills them from the item's title and description alone, with
 * album, artist, year and comment left blank, then closes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev695461.app856365;

final class AudioItemRunnable implements Runnable {
	final Audio427077 audio;
	final AudioItem item;
	
	AudioItemRunnable(Audio427077 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio427077.clearTrackInfo(audio);
		Audio427077.resetSelection(audio);
		audio.infoTitle = item.title;
		audio.infoAlbum = "";
		audio.infoArtist = "";
		audio.infoYear = "";
		audio.infoComment = "";
		audio.infoDescription = item.description;
		Audio427077.prepareFields(audio);
		audio.showTrackInfo = true;
	
		audio.showDialog(2);
	}
}
