package com.jalsalix.ardila.offline.galerindro.inc;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Shared part of AssetMetadataTask and FileMetadataTask: reads title, album, artist and year with
 * MediaMetadataRetriever from the source the subclass sets, then answers the listener.
 */
abstract class MetadataTask<Params> extends TrackInfoTask<Params> {
    private final MetadataListener listener;
    private String title;
    private String album;
    private String artist;
    private String year;

    MetadataTask(MetadataListener listener) {
        this.listener = listener;
    }

    /** Points the retriever at the task's one parameter. */
    abstract void setDataSource(MediaMetadataRetriever retriever, Params source) throws IOException;

    @SafeVarargs
    @Override
    protected final Boolean doInBackground(Params... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setDataSource(retriever, params[0]);
            title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            return Boolean.TRUE;
        } catch (IOException | RuntimeException e) {
            // setDataSource throws IllegalArgumentException (or another RuntimeException) for a
            // source it cannot open or decode.
            e.printStackTrace();
            return Boolean.FALSE;
        } finally {
            try {
                retriever.release();
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean loaded) {
        if (loaded) {
            listener.onMetadataLoaded(title, album, artist, year);
        } else {
            listener.onMetadataError();
        }
    }
}
