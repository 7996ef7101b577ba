/*
 * Deletes one file on an AsyncTask background thread and passes the boolean result to a listener
 * on the main thread.
 */
package com.privilor.sherifmostafaquran.mustaphacherif;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and hands the result to its listener on the main thread.
 */
@SuppressWarnings("deprecation")
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface Listener {
        void onFileDeleted(boolean deleted);
    }

    private final Listener listener;

    public FileDeleteTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only paths[0] is used; the result is false when the file was missing or could not be
        // removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // Runs on the main thread; the listener given to the constructor must not be null.
        listener.onFileDeleted(deleted);
    }
}
