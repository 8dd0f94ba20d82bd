/*
 * Turns FileDownloader's per-URL results into cache updates and the service's own AudioCache
 * broadcasts. Every branch first requires a non-empty FROM_URI that the current cache contains, so
 * a URL never set on the cache, or one belonging to a cache replaced by a load, is ignored. Status
 * changes go through setStatus, which notifies the cache's listener only when the value changes.
 */
package com.privorio.sarya.sawas;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Updates only URLs the cache already knows about. Results for URLs that are not in the cache are
 * dropped without a status change or broadcast.
 */
public class FileDownloaderReceiver extends BroadcastReceiver {
    public FileDownloaderReceiver(AudioCacheService service) {
		this.service = service;
	}

	final AudioCacheService service;
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.privorio.sarya.sawas.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            String fromUrl = intent.getStringExtra("com.privorio.sarya.sawas.extra.FROM_URI");
            if ( fromUrl != null && fromUrl.length() > 0 && service.cache.contains(fromUrl) ) {
                
            	String toPath = intent.getStringExtra("com.privorio.sarya.sawas.extra.TO_PATH");
                // Sets both the downloaded flag and the status. Delete and re-download logic check
                // the flag through hasFile.
                service.cache.setDownloaded(fromUrl, true);
                // Runs after setDownloaded, so hasFile is already true when setStatus notifies
                // listeners.
                service.cache.setStatus(fromUrl, DownloadStatus.DOWNLOADED);
                // Only the DOWNLOADED intent from FileDownloader carries AUTOPLAY; it reads as
                // false when absent.
                boolean autoplay = intent.getBooleanExtra("com.privorio.sarya.sawas.extra.AUTOPLAY", false);
                
                service.broadcastDownloaded(fromUrl, toPath, autoplay);
            }
        }
        // These are separate ifs, but an intent has a single action, so at most one branch runs.
        if ("com.privorio.sarya.sawas.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            String fromUrl = intent.getStringExtra("com.privorio.sarya.sawas.extra.FROM_URI");
            if ( fromUrl != null && fromUrl.length() > 0 && service.cache.contains(fromUrl) ) {
                
            	// FileDownloader sets TO_PATH on DOWNLOADING as well, so listeners learn the
            	// target path before the bytes arrive.
            	String toPath = intent.getStringExtra("com.privorio.sarya.sawas.extra.TO_PATH");
                
                // For example, QUEUED to DOWNLOADING gives one listener call, and a repeated
                // DOWNLOADING gives none.
                service.cache.setStatus(fromUrl, DownloadStatus.DOWNLOADING);
                
                service.broadcastDownloading(fromUrl, toPath);
            }
        }
        // A cancelled download changes only the stored status. No AudioCache broadcast is sent for
        // it.
        if ("com.privorio.sarya.sawas.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String fromUrl = intent.getStringExtra("com.privorio.sarya.sawas.extra.FROM_URI");
            if ( fromUrl != null && fromUrl.length() > 0 && service.cache.contains(fromUrl) ) {
                
            	// The downloaded flag is left as it was; FileDownloader has already removed the
            	// partial file.
            	service.cache.setStatus(fromUrl, DownloadStatus.CANCELLED);
            }
        }
        if ("com.privorio.sarya.sawas.FileDownloader.broadcast.ERROR".equals(action)) {
            String fromUrl = intent.getStringExtra("com.privorio.sarya.sawas.extra.FROM_URI");
            if ( fromUrl != null && fromUrl.length() > 0 && service.cache.contains(fromUrl) ) {
                
            	// As with CANCELLED, the downloaded flag is not changed.
            	service.cache.setStatus(fromUrl, DownloadStatus.ERROR);
            	
            	// A non-empty message is passed on as the FILE extra of the AudioCache ERROR
            	// broadcast. Without a message, FILE is empty.
            	String errorMessage = intent.getStringExtra("com.privorio.sarya.sawas.extra.ERROR_MESSAGE");
                if ( errorMessage != null && errorMessage.length() > 0 ) {
                	service.broadcastErrorFile(errorMessage);
                } else {
                	service.broadcastError();
                }
            }
        }
    }

}
