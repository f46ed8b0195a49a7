package com.jalsalix.ardila.offline.galerindro.inc;

import android.os.Environment;

/** Tells whether the external storage that holds the audio cache can be written. */
public final class StorageHelper {

    private StorageHelper() {
    }

    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
