/*
 * Binds one AudioItem to Audio427074 as a playlist item listener, so each result is handled for
 * the item captured at construction.
 */
package com.mivorio.dev695461.app856365;

final class Audio427074LoadCallback
    implements PlaylistCallbacks.ItemListener
{

    Audio427074LoadCallback(Audio427074 audio427074, AudioItem audioitem)
    {
        outer = audio427074;
        item = audioitem;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo)
    {
        // The item is the one stored in the constructor, not one looked up when the info arrives.
        Audio427074.access$3300(outer, item, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 store the text in lastBadHtml. Every other code is ignored.
        switch(i)
        {
        case -3: 
        case -1: 
            // A later matching error overwrites the text kept from an earlier one.
            outer.lastBadHtml = s;
            break;
        }
    }

    final Audio427074 outer;
    final AudioItem item;
}
