/*
 * Routes a RemoteInfoTask result for one AudioItem back to Audio427058, either showing the info or
 * remembering a failing url.
 */
package com.mivorio.dev695461.app856365;

final class Audio427058LoadCallback implements RemoteInfoTask.LoadCallback {
	final Audio427058 owner;
	final AudioItem item;
	Audio427058LoadCallback(Audio427058 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 store the url in lastBadUrl; any other code is ignored and nothing
		// is shown.
		switch (code) {

		case -3:
		case -1:

			owner.lastBadUrl = url;

		}
	}

}
