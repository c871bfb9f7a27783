/*
 * Switches the given Audio427075 to an item whose track details are unknown. It removes dialog 3,
 * stops playback, blanks the track fields and then shows dialog 2.
 */
package com.mivorio.dev695461.app856365;

final class Audio427075ShowRunnable implements Runnable
{
	final Audio427075 audio;
	final AudioItem item;

	Audio427075ShowRunnable(Audio427075 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.stopAudio();
		audio.updateControls();
		// Set the current file name.
		audio.currentFile = item.file;
		// No track information is available.
		audio.trackTitle = "";
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackDetails = "";
		audio.trackShareUrl = item.shareUrl;
		audio.updateNowPlaying();
		audio.canStop = true;
		audio.showDialog(2);
	}

}
