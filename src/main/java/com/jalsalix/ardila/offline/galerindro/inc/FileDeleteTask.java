package com.jalsalix.ardila.offline.galerindro.inc;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the given paths off the main thread and tells its listener, on the main thread, whether all went. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface Listener {
        void onComplete(boolean result);
    }

    private final Listener listener;

    public FileDeleteTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean result = true;
        for (String path : paths) {
            if (!new File(path).delete()) {
                result = false;
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        listener.onComplete(result);
    }
}
