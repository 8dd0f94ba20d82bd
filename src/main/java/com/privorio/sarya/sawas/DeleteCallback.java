/*
 * Built for one URL and path and handed to FileDeleteTask, which calls onDeleteFinished on the
 * main thread with the result of File.delete.
 */
package com.privorio.sarya.sawas;

/**
 * A deleted file leaves its entry not downloaded and READY, as deleteCachedFile does for a file
 * that is already gone. The service's own methods allow for a destroyed service.
 */
public class DeleteCallback {
	public DeleteCallback(AudioCacheService service, String fromUrl, String path) {
		this.service = service;
		this.fromUrl = fromUrl;
		this.path = path;
	}

	private final AudioCacheService service;
	private final String fromUrl;
	private final String path;

	void onDeleteFinished(boolean deleted) {
		if ( deleted ) {
			// The flag is cleared before setStatus, which may notify listeners.
			service.setDownloaded(fromUrl, false);
			service.setStatus(fromUrl, DownloadStatus.READY);
			service.broadcastDeleted(fromUrl, path);
		} else {
			// On failure the entry keeps its downloaded flag and its status.
			service.broadcastErrorMessage(path, "the file could not be deleted");
		}
	}
}
