/*
 * Removes dialog 3 from the owner and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev695461.app856365;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
	
	final Audio427059 owner;
	
	TrackInfoFailureRunnable(final Audio427059 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
