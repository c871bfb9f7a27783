/*
 * Closes dialog 3 on Audio427070 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev695461.app856365;

import android.widget.Toast;

final class Audio427070ErrorRunnable implements Runnable {
	final /* synthetic */ Audio427070 outer;

	Audio427070ErrorRunnable(Audio427070 outer0) {
		this.outer = outer0;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
