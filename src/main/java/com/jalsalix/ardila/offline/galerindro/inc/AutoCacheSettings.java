package com.jalsalix.ardila.offline.galerindro.inc;

/**
 * Whether queued cache items are downloaded on their own when the playlist's cache state is
 * checked. Off unless turned on.
 */
final class AutoCacheSettings {
    static volatile boolean enabled;

    private AutoCacheSettings() {
    }

    static boolean isEnabled() {
        return enabled;
    }
}
