/*
 * Removes one file through AsyncTask and hands the result back to the listener on the main thread.
 */
package com.melrolio.DrMylesMunroeMessages;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file whose path is given to execute() off the main thread, and tells the listener
 * on the main thread whether it was deleted.
 */
class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
    interface Listener {
        void onDeleted(boolean success);
    }

    private final Listener listener;

    DeleteFileTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. File.delete returns false when the file is missing or
        // cannot be removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // With a null listener, the task is a plain background delete.
        if (listener != null) {
            listener.onDeleted(deleted);
        }
    }
}
