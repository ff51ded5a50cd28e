/*
 * Removes one file off the main thread and then reports the outcome back on the main thread
 * through a DeleteResultCallback.
 */
package com.mivorio.dev86290.app235905;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path in the background and hands the result to the callback.
 */
final class DeleteTask extends AsyncTask<String, Void, Boolean> {
    final DeleteResultCallback callback;

    DeleteTask(DeleteResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; File.delete returns false if the file is missing or could
        // not be removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onDeleteResult(result);
    }
}
