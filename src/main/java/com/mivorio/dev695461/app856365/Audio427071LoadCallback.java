/*
 * Takes a RemoteInfoTask result for one audio item. Info goes with the item to the owner's
 * showTrackInfo, and returned text for codes -3 or -1 is stored in lastBadHtml.
 */
package com.mivorio.dev695461.app856365;

final class Audio427071LoadCallback
        implements RemoteInfoTask.LoadCallback {

    final Audio427071 owner;
    final AudioItem item;

    Audio427071LoadCallback(Audio427071 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
        this.owner.showTrackInfo(this.item, shoutcastInfo);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 keep the returned html, as lastBadHtml. Every other code is
        // ignored.
        switch (code) {
            // default is written first but matches only codes other than -3 and -1; case order
            // does not change which branch runs.
            default:
                return;
            case -3:
            case -1:
                this.owner.lastBadHtml = html;
                return;
        }
    }
}
