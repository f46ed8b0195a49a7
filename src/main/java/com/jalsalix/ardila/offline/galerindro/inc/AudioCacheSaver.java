/*
 * Saves the map that AudioCacheService has registered under the FILENAME extra to the private file
 * of that name. The save runs on the worker thread, and one local broadcast reports the outcome
 * and echoes the filename. A name with no registered map is reported as an error.
 */
package com.jalsalix.ardila.offline.galerindro.inc;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/** Foreground service that saves the map registered under FILENAME to that file in private storage. */
public class AudioCacheSaver extends AudioCacheJob {

    static final String EXTRA_FILENAME = "com.jalsalix.ardila.offline.galerindro.inc.extra.FILENAME";

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName(), true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        String broadcast;
        AudioCacheMap map = AudioCacheService.getMap(filename);
        if (map == null) {
            broadcast = AudioCacheService.BROADCAST_AudioCacheSaver_ERROR;
        } else if (cancelled) {
            broadcast = AudioCacheService.BROADCAST_AudioCacheSaver_CANCELLED;
        } else {
            try {
                map.save(this, filename);
                broadcast = AudioCacheService.BROADCAST_AudioCacheSaver_SAVED;
            } catch (IOException e) {
                broadcast = AudioCacheService.BROADCAST_AudioCacheSaver_ERROR;
            }
        }
        Intent result = new Intent(broadcast);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
