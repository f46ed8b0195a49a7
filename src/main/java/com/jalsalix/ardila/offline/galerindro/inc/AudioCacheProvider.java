package com.jalsalix.ardila.offline.galerindro.inc;

/** What the audio cache offers its clients (implemented by AudioCacheService). */
public interface AudioCacheProvider {

    /** Told of every status set on a cache record. */
    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.Status status);
    }
}
