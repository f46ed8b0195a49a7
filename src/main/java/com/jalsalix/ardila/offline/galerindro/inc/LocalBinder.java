package com.jalsalix.ardila.offline.galerindro.inc;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to a bound client in this process. The client takes the service from serviceRef,
 * which does not keep the service alive once it is destroyed.
 */
public class LocalBinder extends Binder {
    final WeakReference<Object> serviceRef;

    public LocalBinder(Object service) {
        this.serviceRef = new WeakReference<Object>(service);
    }
}
