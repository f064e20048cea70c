package com.mellazo.anasid.afasy;

import android.app.Service;
import android.os.Binder;

/** The binder AudioService and AudioCacheService hand out: it gives the bound service itself. */
final class ServiceBinder extends Binder {

	private final Service service;

	ServiceBinder(Service service) {
		this.service = service;
	}

	/**
	 * Callers cast the result to the service class they bound, e.g. AudioService.
	 */
	Service getService() {
		return service;
	}
}
