/*
 * Only paths[0] is used. File.delete returns false when nothing was removed, including when the
 * file is missing.
 */
package com.privorio.sarya.sawas;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread and hands the outcome to its callback on
 * the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	private final DeleteCallback callback;

	@Override
	protected Boolean doInBackground(String... paths) {
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		// The Boolean from doInBackground is unboxed here for the callback.
		callback.onDeleteFinished(deleted);
	}
}
