package com.jalsalix.ardila.offline.galerindro.inc;

/**
 * The binder a service returns from onBind, typed by the service it hands out.
 */
public class ServiceBinder<T> extends LocalBinder {
    public ServiceBinder(T service) {
        super(service);
    }
}
