/*
 * Binding callbacks for the AudioCacheService. They write the service reference and a bound flag
 * into the AudioService that owns this connection.
 */
package com.mivorio.dev86290.app235905;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class ServiceCacheConnection implements ServiceConnection {
	/**
	 * The AudioService whose cacheService and cacheServiceBound fields these callbacks set.
	 */
	final AudioService service;
	
	ServiceCacheConnection(final AudioService service) {
		this.service = service;
	}
	
	@Override
	public final void onServiceConnected(final ComponentName name, final IBinder binder) {
		// Any binder that is not a ServiceBinder throws ClassCastException here.
		this.service.cacheService = (AudioCacheService) ( (ServiceBinder) binder ).getService();
		// The flag is set after the reference, so it is true only once the reference is in place.
		// The framework calls this method again after a reconnect.
		this.service.cacheServiceBound = true;
	}
	
	@Override
	public final void onServiceDisconnected(final ComponentName name) {
		// After a disconnect cacheService is null, so check cacheServiceBound before using it.
		this.service.cacheServiceBound = false;
		this.service.cacheService = null;
	}
}
