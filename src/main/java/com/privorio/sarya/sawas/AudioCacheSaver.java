/*
 * Serializes with AudioCacheMap.write in the form AudioCacheLoader reads. It echoes FILENAME, even
 * when null, so AudioCacheSaverReceiver can match the result to savingFile.
 */
package com.privorio.sarya.sawas;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap in AUDIO_CACHE to FILENAME in the app's private files, then
 * broadcasts SAVED, or ERROR when it cannot. Each start is handled in turn off the main thread;
 * the service stops itself when no start is left.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String file = intent.getStringExtra("com.privorio.sarya.sawas.extra.FILENAME");
		AudioCacheMap map = intent.getParcelableExtra("com.privorio.sarya.sawas.extra.AUDIO_CACHE");
		String result = "ERROR";
		// A missing name or map ends in ERROR without opening any file.
		if ( file != null && map != null ) {
			result = "SAVED";
			// MODE_PRIVATE replaces any file already stored under this name.
			try ( DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(file, MODE_PRIVATE))) ) {
				map.write(out);
			} catch (IOException e) {
				result = "ERROR";
			}
		}
		// The suffix is SAVED or ERROR, the two actions the receiver tests for.
		Intent broadcast = new Intent("com.privorio.sarya.sawas.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.privorio.sarya.sawas.extra.FILENAME", file);
		sendBroadcast(broadcast);
	}
}
