package com.mivorio.dev695461.app856365;

/**
 * Forwards a RemoteInfoTask load result, together with the AudioItem it was created for, to the
 * given Audio427075.
 */
final class Audio427075LoadCallback implements RemoteInfoTask.LoadCallback
{
	final Audio427075 audio;
	final AudioItem item;

	Audio427075LoadCallback(Audio427075 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(ShoutcastInfo shoutcastInfo)
	{
		audio.onShoutcastInfoLoaded(item, shoutcastInfo);
	}

	@Override
	public final void onError(String errorMessage, int errorDetail)
	{
		// Only these error codes keep the message.
		if ((errorDetail != -3) && (errorDetail != -1))
		{
			return;
		}
		audio.errorMessage = errorMessage;
	}

}
