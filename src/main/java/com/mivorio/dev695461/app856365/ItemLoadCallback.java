/*
 * Forwards the remote info lookup for one item to its owner. A successful lookup shows that item's
 * track info, and result codes -3 and -1 keep the returned HTML in the owner's lastBadHtml field.
 */
package com.mivorio.dev695461.app856365;

final class ItemLoadCallback implements RemoteInfoTask.LoadCallback {
	
	final Audio427059 owner;
	final AudioItem item;
	
	ItemLoadCallback(final Audio427059 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onShoutcastInfo(final ShoutcastInfo info) {
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onError(final String html, final int result) {
		if (result == -3 || result == -1)
			owner.lastBadHtml = html;
	}
}
