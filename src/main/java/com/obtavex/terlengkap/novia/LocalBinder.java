/*
 * Gives a client bound in the same process direct access to a service. The client casts the
 * IBinder it receives to LocalBinder and calls getService, as the test does with
 * AudioCacheService.
 */
package com.obtavex.terlengkap.novia;

import android.os.Binder;

/**
 * The Binder that a service of this app returns from onBind: it hands bound clients the service.
 */
public class LocalBinder<T> extends Binder {
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
