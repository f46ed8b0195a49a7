package com.jalsalix.ardila.offline.galerindro.inc;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/** Foreground service that saves the map registered under FILENAME to that file in private storage. */
public class AudioCacheSaver extends IntentService {

    static final String EXTRA_FILENAME = "com.jalsalix.ardila.offline.galerindro.inc.extra.FILENAME";

    // Set when the service is destroyed while a save runs: the file is then left as it was.
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it must enter the foreground at once.
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_cache_notification_saving))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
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
