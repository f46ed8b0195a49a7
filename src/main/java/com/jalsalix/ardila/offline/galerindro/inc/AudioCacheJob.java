package com.jalsalix.ardila.offline.galerindro.inc;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

/**
 * Base of the services that load, save and update cache map files, one job at a time on a worker
 * thread. A job still running when the service is destroyed counts as cancelled.
 */
abstract class AudioCacheJob extends IntentService {

    // Set when the service is destroyed while a job runs: its file or result is then left alone.
    volatile boolean cancelled;

    // Set for the services started with startForegroundService
    private final boolean foreground;

    AudioCacheJob(String name, boolean foreground) {
        super(name);
        this.foreground = foreground;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (foreground) {
            // Started with startForegroundService, so it must enter the foreground at once.
            startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                    .setContentTitle(getString(R.string.audio_cache_notification_saving))
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .setOngoing(true)
                    .build());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
