package com.jalsalix.ardila.offline.galerindro.inc;

/**
 * A cache job the screen may hold while its cache service is connected; it is dropped when the
 * service disconnects.
 */
class CacheTask {
}
