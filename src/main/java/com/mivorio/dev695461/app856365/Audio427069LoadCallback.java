/*
 * Passes a RemoteInfoTask result for one AudioItem to Audio427069, which receives the info through
 * showTrackInfo together with that item.
 */
package com.mivorio.dev695461.app856365;

final class Audio427069LoadCallback
        implements RemoteInfoTask.LoadCallback {

    Audio427069LoadCallback(Audio427069 audio427069, AudioItem audioitem) {
        owner = audio427069;
        item = audioitem;
    }

    @Override
    public void onShoutcastInfo(ShoutcastInfo shoutcastinfo) {
        owner.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public void onError(String html, int i) {
        // Codes -3 and -1 keep the string in lastBadHtml; other codes leave the owner untouched.
        switch (i) {
            case -3:
            case -1:
                owner.lastBadHtml = html;
                break;
        }
    }

    final AudioItem item;
    final Audio427069 owner;
}
