/*
 * Closes dialog 3 and shows a long toast saying the track info could not be got.
 */
package com.mivorio.dev695461.app856365;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio427077 audio;
	
	TrackInfoErrorRunnable(Audio427077 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();	
	}
}
