/*
 * Keeps one Download per URL in a map used only on the main thread. onStartCommand adds or cancels
 * entries, each Download's thread fetches over HttpURLConnection and broadcasts its own results,
 * and finished, posted back to the main thread, drops the entry and stops the service once the map
 * is empty. A cancel acts from the main thread while the download thread may still be running, so
 * both sides check the volatile cancelled flag. Result intents always carry FROM_URI.
 */
package com.privorio.sarya.sawas;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Downloads FROM_URI to TO_PATH, each URL on a thread of its own, and broadcasts DOWNLOADING once
 * the server has answered acceptably, then DOWNLOADED, or ERROR with ERROR_MESSAGE. The CANCEL
 * action stops the running download of FROM_URI at once and broadcasts CANCELLED. A download that
 * does not end in DOWNLOADED leaves no file. The service stops itself when no download is left.
 */
public class FileDownloader extends Service {
	/**
	 * Any action other than this one starts a download.
	 */
	private static final String ACTION_CANCEL = "com.privorio.sarya.sawas.FileDownloader.action.CANCEL";

	/**
	 * Running downloads by URL. Touched on the main thread only.
	 */
	private final HashMap<String, Download> downloads = new HashMap<>();
	private final Handler handler = new Handler(Looper.getMainLooper());

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String fromUrl = intent.getStringExtra("com.privorio.sarya.sawas.extra.FROM_URI");
		// A missing or empty URL is ignored, but the service still stops if nothing is running.
		if ( fromUrl != null && fromUrl.length() > 0 ) {
			if ( ACTION_CANCEL.equals(intent.getAction()) ) {
				// Removing the entry here means this Download's later finished call leaves the map
				// alone. Cancelling an unknown URL does nothing.
				Download download = downloads.remove(fromUrl);
				if ( download != null ) download.cancel();
			} else {
				Download download = new Download(intent, fromUrl);
				// A second start for a URL that is still running replaces its entry while the
				// first thread keeps going; both threads send results.
				downloads.put(fromUrl, download);
				new Thread(download).start();
			}
		}
		// START_NOT_STICKY means the service is not restarted after the system kills it.
		if ( downloads.isEmpty() ) stopSelf();
		return START_NOT_STICKY;
	}

	private void finished(Download download) {
		// Compares identity so that an older Download for the same URL, replaced by a later start,
		// does not remove the newer entry.
		if ( downloads.get(download.fromUrl) == download ) downloads.remove(download.fromUrl);
		if ( downloads.isEmpty() ) stopSelf();
	}

	private class Download implements Runnable {
		final String fromUrl;
		final String toPath;
		final String accept;
		final boolean autoplay;
		final ArrayList<String> unacceptableMimeTypes;
		/**
		 * Volatile because cancel writes it on the main thread while run reads it on the download
		 * thread.
		 */
		volatile boolean cancelled;

		Download(Intent intent, String fromUrl) {
			this.fromUrl = fromUrl;
			toPath = intent.getStringExtra("com.privorio.sarya.sawas.extra.TO_PATH");
			accept = intent.getStringExtra("com.privorio.sarya.sawas.extra.ACCEPT_HEADER");
			autoplay = intent.getBooleanExtra("com.privorio.sarya.sawas.extra.AUTOPLAY", false);
			unacceptableMimeTypes = intent.getStringArrayListExtra("com.privorio.sarya.sawas.extra.UNACCEPTABLE_MIME_TYPES");
		}

		/**
		 * Runs on the main thread and does not wait for the download's thread, which may be blocked
		 * in a read: that thread stops at its next read and sends nothing more.
		 */
		void cancel() {
			cancelled = true;
			// If the thread opens its FileOutputStream after this delete, the check after the copy
			// deletes the file again.
			new File(toPath).delete();
			send("CANCELLED", null);
		}

		@Override
		public void run() {
			File file = new File(toPath);
			String message = null;
			HttpURLConnection connection = null;
			try {
				connection = (HttpURLConnection) new URL(fromUrl).openConnection();
				if ( accept != null ) connection.setRequestProperty("Accept", accept);
				int code = connection.getResponseCode();
				String type = connection.getContentType();
				// The status code divided by 100 must be 2. For example, 200 and 206 pass, while
				// 404 gives 4 and throws "HTTP 404".
				if ( code / 100 != 2 ) throw new IOException("HTTP " + code);
				// Compares the media type without parameters, lowercased: "audio/MPEG; charset=x"
				// becomes "audio/mpeg". List entries therefore match only in that form. A missing
				// content type passes.
				if ( type != null && unacceptableMimeTypes != null
						&& unacceptableMimeTypes.contains(type.split(";")[0].trim().toLowerCase()) ) {
					throw new IOException("unacceptable type " + type);
				}
				// Skipped after a cancel, because cancel has already sent CANCELLED.
				if ( !cancelled ) send("DOWNLOADING", null);
				try ( InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file) ) {
					byte[] buffer = new byte[8192];
					// cancelled is checked before each read, so a cancel takes effect only once a
					// blocked read returns.
					for ( int n; !cancelled && (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
				}
			} catch (IOException e) {
				// Falls back to toString so that ERROR always carries a non-null message.
				message = e.getMessage() != null ? e.getMessage() : e.toString();
			} finally {
				// Runs on every path, including after a cancel or a throw.
				if ( connection != null ) connection.disconnect();
			}
			// Removes a partial file on error. On a cancel it also removes a file the thread
			// created after cancel had already deleted it.
			if ( cancelled || message != null ) file.delete();
			// No result after a cancel, since cancel already sent CANCELLED.
			if ( !cancelled ) send(message == null ? "DOWNLOADED" : "ERROR", message);
			// finished changes the downloads map, so it is posted to the main thread.
			handler.post(() -> finished(this));
		}

		private void send(String name, String message) {
			Intent intent = new Intent("com.privorio.sarya.sawas.FileDownloader.broadcast." + name);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.privorio.sarya.sawas.extra.FROM_URI", fromUrl);
			if ( message != null ) {
				intent.putExtra("com.privorio.sarya.sawas.extra.ERROR_MESSAGE", message);
			} else if ( !name.equals("CANCELLED") ) {
				intent.putExtra("com.privorio.sarya.sawas.extra.TO_PATH", toPath);
			}
			if ( name.equals("DOWNLOADED") ) intent.putExtra("com.privorio.sarya.sawas.extra.AUTOPLAY", autoplay);
			sendBroadcast(intent);
		}
	}
}
