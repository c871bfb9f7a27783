/*
 * Takes the Shoutcast fetch result for one audio item. Loaded info goes with the item to
 * Audio427068 through access$3300, and error text is kept in shoutcastError only for codes -3 and
 * -1.
 */
package com.mivorio.dev695461.app856365;

final class Audio427068LoadCallback implements ShoutcastInfoFetcher.ItemListener
{
	final Audio427068 activity;

	final AudioItem item;

	Audio427068LoadCallback(Audio427068 audio427068, AudioItem audioitem)
	{
		activity = audio427068;
		item = audioitem;
	}

	@Override
	final public void onInfoLoaded(ShoutcastInfo info)
	{
		Audio427068.access$3300(activity, item, info);
	}

	@Override
	final public void onError(String error, int iRetval)
	{
		// Only error codes -3 and -1 store the message. Any other code leaves shoutcastError
		// unchanged.
		if (iRetval != -3)
		{
			if (iRetval == -1)
			{
				activity.shoutcastError = error;
			}
		}
		else
			activity.shoutcastError = error;
	}
}
