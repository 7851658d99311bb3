/*
 * Lets a bound client reach its service object without the binder keeping it alive.
 */
package com.callador.kicaumania;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder returned by the app's bound services. It holds the service weakly, so a client must
 * expect serviceReference.get() to yield null once the service is gone.
 */
public class ServiceBinder<S> extends Binder {
    public final WeakReference<S> serviceReference;

    public ServiceBinder(S service) {
        serviceReference = new WeakReference<>(service);
    }
}
