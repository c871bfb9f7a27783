package com.mivorio.dev695461.app856365;

/**
 * Passes the loaded stream info on for the item and keeps the text reported with error codes -3 and -1
 */
final class Audio427081LoadCallback implements PlaylistCallbacks.LoadCallback {
	final Audio427081 outer;
	final AudioItem item;

	Audio427081LoadCallback(final Audio427081 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onLoaded(final ShoutcastInfo info) {
		outer.showTrackInfo(item, info);
	}

	@Override
	public final void onError(final String string, final int what) {
		// Only codes -3 and -1 keep the reported text. Other errors are ignored.
		if ((what == -3) ||
				(what == -1)) {
			outer.lastBadHtml = string;
		}
	}
}
