package com.jalsalix.ardila.offline.galerindro.inc;

import android.os.AsyncTask;

/**
 * Base of the screen's track info lookups: a background task the screen keeps in one field and
 * stops with cancel(true). doInBackground answers whether the lookup succeeded; each task keeps
 * what it read and hands it to its listener in onPostExecute, on the main thread.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, Boolean> {

    /** Answers of AssetMetadataTask and FileMetadataTask, on the main thread. */
    public interface MetadataListener {
        void onMetadataLoaded(String title, String album, String artist, String year);

        void onMetadataError();
    }
}
