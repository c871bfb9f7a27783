package com.mivorio.dev695461.app856365;

/**
 * Applies a track-info result for one AudioItem to the given Audio427075. It stops playback,
 * records the item and its title, artist and album, refreshes the display and controls, and then
 * shows dialog 2.
 */
final class Audio427075TrackInfoCallback implements TrackInfoCallback
{
	final Audio427075 audio;
	final AudioItem item;

	Audio427075TrackInfoCallback(Audio427075 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		audio.removeDialog(3);
		audio.stopAudio();
		// Set the current file name.
		audio.currentFile = item.file;
		// Remember the title/artist/album of the fetched track.
		if (trackInfo != null)
		{
			audio.trackTitle = trackInfo.title;
			audio.trackArtist = trackInfo.artist;
			audio.trackAlbum = trackInfo.album;
		}
		else
		{
			// A null result still clears these fields, so updateNowPlaying never shows the
			// previous track's values.
			audio.trackTitle = "";
			audio.trackArtist = "";
			audio.trackAlbum = "";
		}
		audio.trackDetails = "";
		audio.trackShareUrl = item.shareUrl;
		audio.updateNowPlaying();
		// Set before updateControls, which runs after this assignment here and so can take the new
		// value into account.
		audio.canStop = true;
		audio.updateControls();
		// Show the info dialog box.
		audio.showDialog(2);
	}

}
