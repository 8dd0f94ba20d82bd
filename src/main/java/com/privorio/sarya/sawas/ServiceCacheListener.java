/*
 * CacheLoadCallback extends this class, so each loaded map reports changes the same way.
 */
package com.privorio.sarya.sawas;

/**
 * Broadcasts each status change of the service's cache and hands it on to the listener that a
 * bound client set with AudioCacheService.setListener.
 */
public class ServiceCacheListener implements CacheListener {
	public ServiceCacheListener(AudioCacheService service) {
		this.service = service;
	}

	final AudioCacheService service;

	@Override
	public void onStatusChange(String fromUrl, DownloadStatus status) {
		service.broadcastStatusChange(fromUrl, status);
		// The broadcast goes out even when no client listener is set.
		if ( service.listener != null ) service.listener.onStatusChange(fromUrl, status);
	}
}
