/*
 * Ends a save that the service started. On a match it reports the outcome through the service,
 * clears saving and savingFile, and then starts the load queued in pendingLoad; this is how a
 * cache switch puts the save before the load. A null or empty pendingLoad means nothing is queued.
 */
package com.privorio.sarya.sawas;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Acts only on results for service.savingFile. A queued load starts after any outcome, so a
 * cancelled or failed save still lets the switch go ahead.
 */
public class AudioCacheSaverReceiver extends BroadcastReceiver {
    public AudioCacheSaverReceiver(AudioCacheService service) {
		this.service = service;
	}

	final AudioCacheService service;
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.privorio.sarya.sawas.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        	String file = intent.getStringExtra("com.privorio.sarya.sawas.extra.FILENAME");
        	// A result for any name other than savingFile, such as an earlier save, changes
        	// nothing.
        	if ( file != null && file.equals(service.savingFile) ) {
        		
        		service.broadcastSaved(file);
        		
        		// The saving flags are cleared before loadCache runs, so the service no longer
        		// counts as saving when the queued load starts.
        		service.saving = false;
        		service.savingFile = "";
        		
	        	if ( service.pendingLoad != null && service.pendingLoad.length() > 0 ) {
	        		service.loadCache(service.pendingLoad);
	        		// Cleared even when loadCache skipped the file because it was already loading.
	        		// This keeps the same load from running again.
	        		service.pendingLoad = "";
	        	}
        	}
        } else if ("com.privorio.sarya.sawas.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        	String file = intent.getStringExtra("com.privorio.sarya.sawas.extra.FILENAME");
        	if ( file != null && file.equals(service.savingFile) ) {
        		
        		service.broadcastCancelled(file);
        		
        		service.saving = false;
        		service.savingFile = "";
        		
        		if ( service.pendingLoad != null && service.pendingLoad.length() > 0 ) {
	        		service.loadCache(service.pendingLoad);
	        		// Cleared after the call for the same reason as in the SAVED branch.
	        		service.pendingLoad = "";
        		}
        	}
        } else if ("com.privorio.sarya.sawas.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        	String file = intent.getStringExtra("com.privorio.sarya.sawas.extra.FILENAME");
        	if ( file != null && file.equals(service.savingFile) ) {
        		
        		// Unlike SAVED and CANCELLED, this broadcast carries no file name.
        		service.broadcastError();
        		
        		service.saving = false;
        		service.savingFile = "";
        		
        		if ( service.pendingLoad != null && service.pendingLoad.length() > 0 ) {
	        		service.loadCache(service.pendingLoad);
	        		service.pendingLoad = "";
        		}
        	}
        }
    }
}
