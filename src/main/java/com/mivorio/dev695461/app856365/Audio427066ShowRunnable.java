/*
 * Closes dialog 3 and shows dialog 2 for the item with just its title and description, blanking
 * the other fields.
 */
package com.mivorio.dev695461.app856365;

final class Audio427066ShowRunnable implements Runnable
{
    final Audio427066 activity;

    final AudioItem item;

    Audio427066ShowRunnable(Audio427066 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);

        // Both access$5300 and access$5500 run before the fields are set, whereas the
        // TrackInfoCallback runs access$5500 only after showingTrackInfo is set.
        Audio427066.access$5300(activity);
        Audio427066.access$5500(activity);

        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        Audio427066.access$5100(activity);

        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
