/*
 * Runs one load per started intent. It resolves the name against the app's private files, reads
 * the map with AudioCacheMap.read and answers with a single broadcast that
 * AudioCacheLoaderReceiver matches by FILENAME. The same intent object carries either outcome;
 * only its action changes.
 */
package com.privorio.sarya.sawas;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads FILENAME from the app's private files, as AudioCacheSaver wrote it, and broadcasts LOADED
 * with the map in AUDIO_CACHE. A file that does not exist yet loads as a new empty map; one that
 * cannot be read as a cache gives ERROR. Each start is handled in turn off the main thread.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String file = intent.getStringExtra("com.privorio.sarya.sawas.extra.FILENAME");
		// Starts as ERROR and becomes LOADED only after the read returns, so any throw leaves the
		// error action in place.
		Intent broadcast = new Intent("com.privorio.sarya.sawas.AudioCacheLoader.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.privorio.sarya.sawas.extra.FILENAME", file);
		try {
			AudioCacheMap map = new AudioCacheMap();
			File stored = getFileStreamPath(file);
			if ( stored.exists() ) {
				try ( DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(stored))) ) {
					// DownloadStatus.valueOf throws IllegalArgumentException on an unknown status
					// name, which is why RuntimeException is caught along with IOException.
					map = AudioCacheMap.read(in);
				}
			}
			broadcast.setAction("com.privorio.sarya.sawas.AudioCacheLoader.broadcast.LOADED");
			broadcast.putExtra("com.privorio.sarya.sawas.extra.AUDIO_CACHE", map);
		} catch (IOException | RuntimeException e) {
			// reported as ERROR
		}
		sendBroadcast(broadcast);
	}
}
