package com.mivorio.dev695461.app856365;

/**
 * Listener for the stream info and status of an audio item.
 */
final class Audio427061LoadCallback implements RemoteInfoTask.LoadCallback {

    final Audio427061 owner;
    final AudioItem item;

    Audio427061LoadCallback(Audio427061 activity, AudioItem item) {
        owner = activity;
        this.item = item;
    }

    /**
     * Hand the received stream info to the activity.
     */
    @Override
    public final void onShoutcastInfo(ShoutcastInfo pInfo) {
        owner.showTrackInfo(item, pInfo);
    }

    @Override
    public final void onError(String url, int status) {
        // Only statuses -1 and -3 record the URL in lastBadHtml; any other status is ignored.
        if (status == -1 || status == -3) {
            owner.lastBadHtml = url;
        }
    }

}
