/*
 * Lets a client in the same process cast the binder and call the service object directly.
 */
package com.melrolio.DrMylesMunroeMessages;

import android.os.Binder;

/**
 * Hands a bound client the service instance itself, for clients in the same process.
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
