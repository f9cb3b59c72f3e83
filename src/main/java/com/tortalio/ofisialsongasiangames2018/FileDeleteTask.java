/*
 * Runs File.delete on the first given path on a background thread, then hands its result to the
 * callback on the main thread.
 */
package com.tortalio.ofisialsongasiangames2018;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    private final FileDeleteCallback callback;

    FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onResult(success);
    }
}
