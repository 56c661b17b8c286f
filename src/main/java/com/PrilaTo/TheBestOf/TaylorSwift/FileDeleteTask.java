/*
 * Deletes the given paths on a background thread, then hands a single result to the callback in
 * onPostExecute.
 */
package com.PrilaTo.TheBestOf.TaylorSwift;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files in the background and tells its callback whether all of them are gone. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface Callback {
        void onResult(boolean deleted);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            File file = new File(path);
            // A file that is already gone counts as deleted. One failed delete makes the result
            // false, but the loop still tries the rest. An empty list of paths gives true.
            deleted &= !file.exists() || file.delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onResult(deleted);
    }
}
