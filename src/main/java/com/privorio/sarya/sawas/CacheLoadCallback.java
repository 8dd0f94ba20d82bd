/*
 * Takes the receiver only to reach its service, so a freshly loaded map reports to the same place
 * as before.
 */
package com.privorio.sarya.sawas;

/**
 * The listener of a loaded cache: does what ServiceCacheListener does for the receiver's service.
 */
public class CacheLoadCallback extends ServiceCacheListener {
	public CacheLoadCallback(AudioCacheLoaderReceiver receiver) {
		super(receiver.service);
	}
}
