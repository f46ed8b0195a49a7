package com.jalsalix.ardila.offline.galerindro.inc;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every interval milliseconds on the main thread while running is set. The owner
 * posts tick to start it and removes tick from handler to stop it.
 */
final class Blinker {
    boolean running;
    final Handler handler = new Handler(Looper.getMainLooper());
    final long interval = 500;
    final Runnable tick;

    Blinker(final Runnable action) {
        this.tick = new Runnable() {
            @Override
            public void run() {
                action.run();
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
