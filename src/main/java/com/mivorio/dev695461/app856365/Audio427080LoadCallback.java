/*
 * Passes loaded Shoutcast info for the item on to the owner's showTrackInfo, and keeps the HTML
 * reported with error codes -3 or -1 in lastBadHtml; any other code is ignored.
 */
package com.mivorio.dev695461.app856365;

final class Audio427080LoadCallback implements RemoteInfoTask.LoadCallback {
    final Audio427080 owner;
    final AudioItem item;

    Audio427080LoadCallback(Audio427080 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
        this.owner.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String html, int err) {
        if (err == -3 || err == -1) {
            this.owner.lastBadHtml = html;
        }
    }
}
