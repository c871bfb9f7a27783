package com.mivorio.dev695461.app856365;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread and reports on the main thread whether
 * it was deleted.
 */
public class AsyncFileDeleter extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteResultCallback
    {
        void onResult(boolean deleted);
    }

    private final DeleteResultCallback callback;

    public AsyncFileDeleter(DeleteResultCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted)
    {
        callback.onResult(deleted);
    }
}
