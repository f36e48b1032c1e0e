package com.dorvano.the.nature.healing;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound service to its clients in this process. Only a weak reference is kept, so a client
 * may get null once the service is gone.
 */
public class ServiceBinder<S> extends Binder {
    /**
     * Read with get(), which returns null once the service has been collected; callers must check
     * for that.
     */
    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        serviceRef = new WeakReference<>(service);
    }
}
