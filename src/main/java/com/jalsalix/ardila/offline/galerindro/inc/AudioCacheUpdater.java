/*
 * Handles only SET_DOWNLOADED intents. It takes the map for the AUDIO_CACHE_FILENAME file,
 * registering one read from storage or a new empty one when none is registered. It then marks the
 * KEY record as cached and DOWNLOADED under the file name from PATH, and saves the whole map back.
 * One local broadcast reports saved, cancelled or error and echoes every request extra, including
 * the autoplay flag and PendingIntent, so the receiver can start the playback it asked for.
 */
package com.jalsalix.ardila.offline.galerindro.inc;

import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Foreground service that records a finished download in the other cache file it was tagged with (AUDIO_CACHE_FILENAME). */
public class AudioCacheUpdater extends AudioCacheJob {

    static final String ACTION_SET_DOWNLOADED = "com.jalsalix.ardila.offline.galerindro.inc.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.jalsalix.ardila.offline.galerindro.inc.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "com.jalsalix.ardila.offline.galerindro.inc.extra.KEY";
    static final String EXTRA_PATH = "com.jalsalix.ardila.offline.galerindro.inc.extra.PATH";
    static final String EXTRA_AUTOPLAY = "com.jalsalix.ardila.offline.galerindro.inc.extra.AUTOPLAY";
    static final String EXTRA_AUTOPLAY_INTENT = "com.jalsalix.ardila.offline.galerindro.inc.extra.AUTOPLAY_INTENT";

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName(), true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions return without any broadcast.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        final String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        final String key = intent.getStringExtra(EXTRA_KEY);
        final String path = intent.getStringExtra(EXTRA_PATH);
        String broadcast;
        try {
            AudioCacheMap map = AudioCacheService.getMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
                AudioCacheService.registerMap(filename, map);
            }
            if (cancelled) {
                broadcast = AudioCacheService.BROADCAST_AudioCacheUpdater_CANCELLED;
            } else {
                // Only the last path segment is stored, e.g. "/x/cache/song-1.mp3" gives
                // "song-1.mp3"; getCachePath later joins it to the cache directory.
                map.setFilename(key, path.substring(path.lastIndexOf('/') + 1));
                map.setCached(key, true);
                // setStatus also calls the map's statusListener, if one is set, on this worker
                // thread.
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                // The save happens here even while the map is registered, so the file holds the
                // download before the broadcast goes out.
                map.save(this, filename);
                broadcast = AudioCacheService.BROADCAST_AudioCacheUpdater_SAVED;
            }
        } catch (IOException e) {
            broadcast = AudioCacheService.BROADCAST_AudioCacheUpdater_ERROR;
        }
        Intent result = new Intent(broadcast);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
        result.putExtra(EXTRA_KEY, key);
        result.putExtra(EXTRA_PATH, path);
        result.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
        result.putExtra(EXTRA_AUTOPLAY_INTENT, (PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
