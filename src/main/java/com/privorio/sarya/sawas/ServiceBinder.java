/*
 * getService returns the instance given at construction, so a bound client calls the service's
 * methods directly.
 */
package com.privorio.sarya.sawas;

import android.os.Binder;

/**
 * What onBind returns: a bound client gets the service from it.
 */
public class ServiceBinder extends Binder {
	public ServiceBinder(AudioCacheService service) {
		this.service = service;
	}

	private final AudioCacheService service;

	public AudioCacheService getService() {
		return service;
	}
}
