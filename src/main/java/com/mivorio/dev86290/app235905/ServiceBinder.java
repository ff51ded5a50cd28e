/*
 * Binder that carries a service reference, so that a client in the same process can reach the
 * service directly through getService.
 */
package com.mivorio.dev86290.app235905;

import android.app.Service;
import android.os.Binder;

/**
 * Hands a bound client the service itself; the client casts it to the service it bound.
 */
public final class ServiceBinder extends Binder {

    private final Service service;

    public ServiceBinder(Service service) {
        this.service = service;
    }

    public Service getService() {
        return service;
    }
}
