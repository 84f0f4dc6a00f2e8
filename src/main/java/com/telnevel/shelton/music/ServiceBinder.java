/*
 * A client that holds on to the binder keeps only a weak reference, so the binder alone does not
 * keep the service object reachable.
 */
package com.telnevel.shelton.music;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a bound service hands out. It holds the service weakly, so serviceRef.get() may
 * return null once the service is gone.
 */
public class ServiceBinder<S> extends Binder {
    final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        serviceRef = new WeakReference<>(service);
    }
}
