/*
 * AudioCacheMap is the implementation shown. Its setters add an unknown URL, its getters answer
 * with defaults without adding one, and only setStatus reports to the listener.
 */
package com.privorio.sarya.sawas;

/**
 * The audio cache: URL to file on storage, downloaded flag, status and play position.
 */
public interface CacheStore {
	CacheItem getItem(String fromUrl);
	void setStatus(String fromUrl, DownloadStatus status);
	boolean contains(String fromUrl);
	boolean hasFile(String fromUrl);
	DownloadStatus getStatus(String fromUrl);
	String getPath(String fromUrl);
	String getFileName(String fromUrl);
	String getFolder();
	void setListener(CacheListener listener);
	/**
	 * Returns a path but does not store it; setPath records it.
	 */
	String generatePath(String fromUrl);
	void setPath(String fromUrl, String path);
	void setDownloaded(String fromUrl, boolean downloaded);
	void setPosition(String fromUrl, int position);
	void setItem(String fromUrl, int position, DownloadStatus status);
}
