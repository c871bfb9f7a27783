/*
 * Routes one AudioItem's stream info, together with that item, to Audio427078's
 * displayShoutcastInfo.
 */
package com.mivorio.dev695461.app856365;

final class Audio427078LoadCallback implements PlaylistCallbacks.ItemListener {
    final Audio427078 this$0;
    final AudioItem val$item;

    Audio427078LoadCallback(Audio427078 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    final public void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
        this$0.displayShoutcastInfo(val$item, shoutcastInfo);
    }

    @Override
    final public void onError(String html, int e) {
        // Only codes -3 and -1 store the html string in lastBadHtml; others are ignored.
        if (e == -3 || e == -1) {
            this$0.lastBadHtml = html;
        }
    }
}
