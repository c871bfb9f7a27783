/*
 * Passes a RemoteInfoTask result for one audio item to Audio427073: Shoutcast info goes with the
 * item to onTrackInfoLoaded.
 */
package com.mivorio.dev695461.app856365;

final class Audio427073LoadCallback implements RemoteInfoTask.LoadCallback {
    Audio427073LoadCallback(final Audio427073 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    final Audio427073 owner;
    final AudioItem item;
    
    
    @Override
    public final void onShoutcastInfo(final ShoutcastInfo shoutcastInfo) {
        this.owner.onTrackInfoLoaded(this.item, shoutcastInfo);
    }
    
    @Override
    public final void onError(final String s, final int n) {
        // Only error codes -3 and -1 record the text. Every other code is ignored.
        if (n != -3 && n != -1) {
            // The early return leaves lastBadHtml as it was, so a code of -2 keeps the earlier
            // value.
            return;
        }
        this.owner.lastBadHtml = s;
    }
}
