package com.mivorio.dev695461.app856365;

/**
 * Receives the result of a tag task (AssetInfoTask, StreamInfoTask) on the main thread.
 */
public interface TrackInfoCallback
{
    void onTrackInfo(TrackInfo info);
}
