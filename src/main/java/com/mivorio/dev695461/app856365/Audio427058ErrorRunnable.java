/*
 * Closes dialog 3 on Audio427058 and shows the unable_to_get_track_info string in a long toast.
 */
package com.mivorio.dev695461.app856365;

import android.widget.Toast;

final class Audio427058ErrorRunnable implements Runnable {
	final Audio427058 owner;

	Audio427058ErrorRunnable(Audio427058 audio) {
		owner = audio;
	}

	@Override
	public final void run() {
		// Show error
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
