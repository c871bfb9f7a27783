/*
 * Routes a RemoteInfoTask result for one AudioItem into Audio427070's showTrackInfo.
 */
package com.mivorio.dev695461.app856365;

final class Audio427070LoadCallback implements RemoteInfoTask.LoadCallback {
	final /* synthetic */ Audio427070 outer;
	final /* synthetic */ AudioItem item;

	Audio427070LoadCallback(Audio427070 outer0, AudioItem item1) {
		this.outer = outer0;
		this.item = item1;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		this.outer.showTrackInfo(this.item, info);
	}

	@Override
	public final void onError(String result, int reason) {
		// Only reasons -3 and -1 store the result string in lastBadHtml; other reasons are
		// dropped.
		switch(reason) {
			case -3:
			case -1:
				this.outer.lastBadHtml = result;
				break;
		}
	}
}
