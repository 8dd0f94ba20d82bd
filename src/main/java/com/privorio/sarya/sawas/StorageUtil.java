/*
 * Checks the state of the external storage on which AudioCacheMap.getFolder builds its folder. A
 * read-only mount gives false.
 */
package com.privorio.sarya.sawas;

import android.os.Environment;

public final class StorageUtil {
	private StorageUtil() {
	}

	/**
	 * True when external storage is mounted for reading and writing.
	 */
	public static boolean isAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
