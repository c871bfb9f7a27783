/*
 * Runnable that closes dialog 3 and shows a long toast that track info could not be fetched.
 */
package com.mivorio.dev695461.app856365;

import android.widget.Toast;

final class Audio427067ToastTask implements Runnable {
	final Audio427067 audio;

	Audio427067ToastTask(Audio427067 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
