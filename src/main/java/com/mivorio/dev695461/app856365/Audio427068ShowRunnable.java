/*
 * Shows dialog 2 on Audio427068 for an item with only its title and description, after closing
 * dialog 3.
 */
package com.mivorio.dev695461.app856365;

final class Audio427068ShowRunnable implements Runnable
{
	final Audio427068 activity;

	final AudioItem item;

	Audio427068ShowRunnable(Audio427068 audio427068, AudioItem audioitem)
	{
		activity = audio427068;
		item = audioitem;
	}

	@Override
	final public void run()
	{
		activity.removeDialog(3);
		Audio427068.access$5300(activity);
		Audio427068.access$5500(activity);
		// Artist, album, genre and comment are cleared so that none of them remains from the
		// previously shown item.
		activity.infoTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoGenre = "";
		activity.infoComment = "";
		activity.infoDescription = item.description;
		Audio427068.access$5100(activity);
		activity.showTrackInfo = true;
		activity.showDialog(2);
	}
}
