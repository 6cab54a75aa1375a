/*
 * Deletes one file through an AsyncTask. The caller executes it with the path as its only
 * argument, doInBackground runs File.delete off the main thread, and onPostExecute hands the
 * result to the Callback given to the constructor.
 */
package com.obtavex.terlengkap.novia;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given path off the main thread, then tells its callback, on the main thread,
 * whether the file was deleted.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
    public interface Callback {
        void onFinished(boolean actuallyDeleted);
    }

    private final Callback callback;

    public DeleteFileTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only paths[0] is used. File.delete returns false instead of throwing when nothing is at
        // the path or the path is a directory that isn't empty.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onFinished(deleted);
    }
}
