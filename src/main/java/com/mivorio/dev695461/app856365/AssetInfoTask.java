package com.mivorio.dev695461.app856365;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the tags of a packaged asset, opened by the screen with AssetManager.openFd: the ID3v2
 * tag at its start, else the ID3v1 tag at its end. The callback gets a FAILED TrackInfo when
 * nothing was read; the descriptor is closed when the task is done with it.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo>
{
    private final TrackInfoCallback callback;

    public AssetInfoTask(TrackInfoCallback callback)
    {
        this.callback = callback;
    }

    @Override
    TrackInfo readInfo(AssetFileDescriptor file)
    {
        try
        {
            // The stream starts at the asset's offset in the package and closes the descriptor.
            InputStream in = file.createInputStream();
            try
            {
                return TagReader.read(in, file.getLength());
            }
            finally
            {
                in.close();
            }
        }
        catch (IOException e)
        {
            return new TrackInfo();
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info)
    {
        callback.onTrackInfo(info);
    }
}
