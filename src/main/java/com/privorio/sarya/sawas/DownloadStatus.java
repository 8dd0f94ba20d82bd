/*
 * The cache file stores these values by name, so renaming one makes saved caches fail to load.
 */
package com.privorio.sarya.sawas;

public enum DownloadStatus {
	NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
}
