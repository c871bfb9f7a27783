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
		audio.setAutoResumeWatching();
		audio.clearWatching();

		audio.bookmarkItemName = item.name;
		audio.bookmarkTitle = "";
		audio.bookmarkArtist = "";
		audio.bookmarkAlbum = "";
		audio.bookmarkNote = "";
		audio.bookmarkUrl = item.url;
		audio.buildTrackInfo();
		audio.bookmarkDialogShown = true; 
		audio.showDialog(2);
	}
}
