package com.mellazo.anasid.afasy;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a cached file in the background and tells the callback the outcome on the main thread.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    private final ItemDeleteCallback callback;

    FileDeleteTask(final ItemDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        // Only the first path is used. delete() is also false when the file is already gone, which
        // reports a failure.
        return Boolean.valueOf(new File(paths[0]).delete());
    }

    @Override
    protected void onPostExecute(final Boolean deleted) {
        // Runs on the main thread, after doInBackground.
        callback.onDeleted(deleted.booleanValue());
    }
}
