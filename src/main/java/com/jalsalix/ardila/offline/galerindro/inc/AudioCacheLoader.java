/*
 * Reads the cache map file named by the FILENAME extra on the IntentService worker thread and
 * registers it with AudioCacheService, unless the service was destroyed meanwhile. It then sends
 * one local broadcast naming the outcome: loaded, cancelled, file not found or error. The
 * broadcast echoes the FILENAME and MERGE_AND_DELETE extras so a receiver can match it to its
 * request; this service only passes the merge flag along.
 */
package com.jalsalix.ardila.offline.galerindro.inc;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Loads a cache map file from private storage, registers it with AudioCacheService and reports how it went. */
public class AudioCacheLoader extends AudioCacheJob {

    static final String EXTRA_FILENAME = "com.jalsalix.ardila.offline.galerindro.inc.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "com.jalsalix.ardila.offline.galerindro.inc.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName(), false);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        String broadcast;
        try {
            AudioCacheMap map = AudioCacheMap.load(this, filename);
            // The load can outlast onDestroy, so a map read after cancellation is dropped rather
            // than registered.
            if (cancelled) {
                broadcast = AudioCacheService.BROADCAST_AudioCacheLoader_CANCELLED;
            } else {
                AudioCacheService.registerMap(filename, map);
                broadcast = AudioCacheService.BROADCAST_AudioCacheLoader_LOADED;
            }
        } catch (FileNotFoundException e) {
            broadcast = AudioCacheService.BROADCAST_AudioCacheLoader_FILE_NOT_FOUND;
        } catch (IOException e) {
            broadcast = AudioCacheService.BROADCAST_AudioCacheLoader_ERROR;
        }
        Intent result = new Intent(broadcast);
        // Every category of an intent must appear in a receiver's filter, so receivers of this
        // result must list CATEGORY_DEFAULT.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
