/*
 * AudioCacheMap calls it from setStatus only when the status differs from the stored one.
 */
package com.privorio.sarya.sawas;

/**
 * Told when the status of an URL in the cache changes.
 */
public interface CacheListener {
	void onStatusChange(String fromUrl, DownloadStatus status);
}
