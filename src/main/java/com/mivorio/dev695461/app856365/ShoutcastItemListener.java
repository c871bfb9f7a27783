/*
 * Relays Shoutcast lookup results to the activity: info is shown as track info, and error statuses
 * -3 and -1 store the id in lastHtml, while others are ignored.
 */
package com.mivorio.dev695461.app856365;

final class ShoutcastItemListener implements RemoteInfoTask.LoadCallback {
	final Audio427079 audio;
	final AudioItem item;

	ShoutcastItemListener(Audio427079 audio,
		AudioItem item) {
		this.audio = audio; 
		this.item = item; 
	}

	@Override
	public void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
		audio.showTrackInfo(item, shoutcastInfo);
	}

	@Override
	public void onError(String id, int status) {
		switch(status) {
			case -3:
			case -1:
				audio.lastHtml = id;
		}
	}
}
