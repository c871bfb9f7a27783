/*
 * Bridges a ShoutcastInfoFetcher result for one AudioItem back into Audio427066, where loaded info
 * goes through access$3300 together with the item.
 */
package com.mivorio.dev695461.app856365;

final class Audio427066LoadCallback implements ShoutcastInfoFetcher.LoadCallback
{
    final Audio427066 activity;

    final AudioItem item;

    Audio427066LoadCallback(Audio427066 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(ShoutcastInfo info)
    {
        Audio427066.access$3300(activity, item, info);
    }

    @Override
    public final void onError(String bad, int httpResponseCode)
    {
        // Only codes -3 and -1 keep the failing string in lastBadHtml; every other code is
        // ignored.
        if (httpResponseCode == -3 || httpResponseCode == -1)
        {
            activity.lastBadHtml = bad;
        }
    }
}
