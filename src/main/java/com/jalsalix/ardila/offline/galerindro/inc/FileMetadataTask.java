/*
 * Picks MediaMetadataRetriever's network or file source for MetadataTask, depending on the
 * string's scheme.
 */
package com.jalsalix.ardila.offline.galerindro.inc;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads a track's metadata from an http(s) URL or a local file path. */
public class FileMetadataTask extends MetadataTask<String> {

    public FileMetadataTask(MetadataListener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String urlOrPath) {
        String lower = urlOrPath.toLowerCase(java.util.Locale.US);
        if (lower.startsWith("http://") || lower.startsWith("https://")) {
            retriever.setDataSource(urlOrPath, new HashMap<String, String>());
        } else {
            retriever.setDataSource(urlOrPath);
        }
    }
}
