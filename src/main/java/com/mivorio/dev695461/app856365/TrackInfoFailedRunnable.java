/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev695461.app856365;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
	final Audio427079 audio;

	TrackInfoFailedRunnable(Audio427079 audio) {
		this.audio = audio; 
	}

	@Override
	public void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
