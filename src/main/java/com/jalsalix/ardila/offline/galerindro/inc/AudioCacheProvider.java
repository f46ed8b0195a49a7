package com.jalsalix.ardila.offline.galerindro.inc;

import android.app.PendingIntent;

/** What the audio cache offers its clients (implemented by AudioCacheService). */
public interface AudioCacheProvider {

    /** Told of every status set on a cache record. */
    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.Status status);
    }

    boolean download(String fromUri);

    boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent playIntent);

    boolean deleteCache(String fromUri);

    CacheItem getItem(String fromUri);

    boolean isTracked(String fromUri);

    boolean isCached(String fromUri);

    void setMarked(String fromUri, boolean value);

    void setProgress(String fromUri, int value);

    void setStatus(String fromUri, CacheItem.Status value);

    String getCachePath(String fromUri);
}
