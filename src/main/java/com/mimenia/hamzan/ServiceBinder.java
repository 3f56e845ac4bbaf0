/*
 * Wraps a service object in a Binder, so a caller bound in the same process can call the service
 * directly.
 */
package com.mimenia.hamzan;

import android.os.Binder;

/**
 * Hands a bound caller in this process the service that returned it from onBind.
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
