/*
 * Finishes a load on the service's side. A match against loadingFile installs the map, sends the
 * service's LOADED broadcast and only then clears the loading flags. On ERROR or CANCELLED the
 * current cache and loadedFile stay as they were, and only the flags are cleared.
 */
package com.privorio.sarya.sawas;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Acts only on results for service.loadingFile. Results for any other or stale file are ignored,
 * and so is a missing name.
 */
public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    public AudioCacheLoaderReceiver(AudioCacheService service) {
		this.service = service;
	}

	final AudioCacheService service;
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.privorio.sarya.sawas.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        	String file = intent.getStringExtra("com.privorio.sarya.sawas.extra.FILENAME");
        	if ( file != null && file.equals(service.loadingFile) ) {
        		// loadedFile changes only on success, so it keeps naming the file the current
        		// cache came from.
        		service.loadedFile = file;
        		// Replaces the whole cache with the map carried in the broadcast. The listener is
        		// set again below because the new map comes without one.
        		service.cache = (AudioCacheMap)intent.getParcelableExtra("com.privorio.sarya.sawas.extra.AUDIO_CACHE");
        		// Clearing a queued load of this same file stops AudioCacheSaverReceiver from
        		// loading it a second time once a save ends.
        		if ( file.equals(service.pendingLoad) ) service.pendingLoad = "";
        		service.cache.setListener(new CacheLoadCallback(this));
        		
        		// Sent before loading and loadingFile are reset, so the service still shows this
        		// load as running while the broadcast is sent.
        		service.broadcastLoaded(file);
        		
        		service.loading = false;
        		service.loadingFile = "";
        	}
        } else if ("com.privorio.sarya.sawas.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        	String file = intent.getStringExtra("com.privorio.sarya.sawas.extra.FILENAME");
        	if ( file != null && file.equals(service.loadingFile) ) {
        		
        		service.broadcastCancelled(file);
        		
        		service.loading = false;
        		service.loadingFile = "";
        	}
        } else if ("com.privorio.sarya.sawas.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        	String file = intent.getStringExtra("com.privorio.sarya.sawas.extra.FILENAME");
        	if ( file != null && file.equals(service.loadingFile) ) {
        		
        		service.broadcastError();
        		
        		service.loading = false;
        		service.loadingFile = "";
        	}
        }
    }

}
