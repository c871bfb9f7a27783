/*
 * Passes Shoutcast info for one item on to Audio427077, and keeps the error message only when the
 * status is -3 or -1.
 */
package com.mivorio.dev695461.app856365;

final class Audio427077LoadCallback implements ShoutcastInfoLoader.LoadCallback {
	final Audio427077 audio;
	final AudioItem item;
	
	Audio427077LoadCallback(Audio427077 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		Audio427077.handleShoutcastInfo(audio, item, info);
	}

	@Override
	public final void onError(String error, int status) {
		if (status == -3 || status == -1) {
			audio.streamErrorMessage = error;
		}
	}
}
