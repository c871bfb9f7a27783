/*
 * Closes dialog 3 on Audio427074 and shows dialog 2 for an item with only its title and
 * description.
 */
package com.mivorio.dev695461.app856365;

final class Audio427074ShowRunnable
    implements Runnable
{

    Audio427074ShowRunnable(Audio427074 audio427074, AudioItem audioitem)
    {
        outer = audio427074;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // access$5300 and access$5500 both run before any field is written, and access$5100 runs
        // only after all of them are set.
        Audio427074.access$5300(outer);
        Audio427074.access$5500(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio427074.access$5100(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audio427074 outer;
    final AudioItem item;
}
