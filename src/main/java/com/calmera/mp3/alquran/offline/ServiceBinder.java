/*
 * A client in the same process casts the IBinder it receives to ServiceBinder and calls getService
 * to reach the service object directly.
 */
package com.calmera.mp3.alquran.offline;

import android.os.Binder;

/**
 * The Binder a service returns from onBind, handing a client in this process the service itself.
 */
public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
