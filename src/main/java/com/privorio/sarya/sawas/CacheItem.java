/*
 * A plain mutable record that AudioCacheMap changes in place. A new one has an empty path, no
 * file, NONE and position zero.
 */
package com.privorio.sarya.sawas;

/**
 * One entry of the cache. The path may be empty while the downloaded flag is set.
 */
public class CacheItem {
	public String path = "";
	public boolean downloaded;
	public DownloadStatus status = DownloadStatus.NONE;
	public int position;

	public static CacheItem empty() {
		return new CacheItem();
	}

	@Override
	public String toString() {
		return "path=" + path + " downloaded=" + downloaded + " status=" + status + " position=" + position;
	}
}
