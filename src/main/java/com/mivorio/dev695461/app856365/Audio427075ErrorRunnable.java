/*
 * Reports a failed track-info lookup by removing dialog 3 from the given Audio427075 and showing a
 * long toast.
 */
package com.mivorio.dev695461.app856365;

import android.widget.Toast;

final class Audio427075ErrorRunnable implements Runnable
{
	final Audio427075 audio;

	Audio427075ErrorRunnable(Audio427075 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(
			audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}

}
