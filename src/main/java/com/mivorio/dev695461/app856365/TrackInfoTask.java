package com.mivorio.dev695461.app856365;

import android.os.AsyncTask;

/**
 * The common type of the track-info tasks (RemoteInfoTask, AssetInfoTask, StreamInfoTask), so a
 * screen keeps one field for whichever of them runs and cancels it with cancel(true). Each task
 * calls its callback on the main thread, from onPostExecute, and not at all once cancelled.
 *
 * <p>Screens also start a task through that raw field (070: execute(url)), which hands it an
 * Object[] rather than a String[]. So doInBackground is declared here, where P erases to Object
 * and no array cast is made, and passes the first parameter to readInfo.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R>
{
    @Override
    @SafeVarargs
    protected final R doInBackground(P... params)
    {
        return readInfo(params[0]);
    }

    /** Runs on the background thread; the result goes to onPostExecute. */
    abstract R readInfo(P source);
}
