/*
 * Runs as an Android service that keeps an audio download cache and implements CacheStore by
 * forwarding each call to an in-memory AudioCacheMap held in the cache field. Work arrives through
 * start intents handled in onStartCommand or through calls on the object returned by onBind.
 * Loading and saving the map, downloading files and deleting them are each handed to another
 * service or task, and their results come back as broadcasts to the receivers registered in
 * onCreate. The service reports progress by sending its own AudioCache broadcasts. Once onDestroy
 * nulls the map, every CacheStore query returns a fixed default instead.
 */
package com.privorio.sarya.sawas;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore {
	private static final String ACTION_START = "com.privorio.sarya.sawas.AudioCache.action.START";
	private static final String ACTION_LOAD_CACHE = "com.privorio.sarya.sawas.AudioCache.action.LOAD_CACHE";
	private static final String ACTION_DOWNLOAD = "com.privorio.sarya.sawas.AudioCache.action.DOWNLOAD";
	private static final String ACTION_DELETE = "com.privorio.sarya.sawas.AudioCache.action.DELETE";
	private static final String ACTION_SET_ITEM = "com.privorio.sarya.sawas.AudioCache.action.SET_ITEM";
	private static final String ACTION_SAVE_CACHE = "com.privorio.sarya.sawas.AudioCache.action.SAVE_CACHE";

	/**
	 * Created with the service object; onCreate keeps this instance unless it is null or the
	 * shared AudioCacheMap.EMPTY, so the listener is always attached to a real map.
	 */
	CacheStore cache = new AudioCacheMap();
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	
	/**
	 * Set when a load or save is started here and cleared by onCreate and onDestroy; the file
	 * fields record which file the running operation is using.
	 */
	boolean loading;
	String loadingFile;
	
	boolean saving;
	String savingFile;
	
	/**
	 * loadedFile is the cache file the map currently matches, and an empty string means none is
	 * loaded yet. pendingLoad holds a file requested while another one was loaded, and it is
	 * cleared once that file's load starts.
	 */
	String loadedFile = "";
	String pendingLoad = "";
	
	private final Handler handler = new Handler();

	/**
	 * Each CacheStore method below forwards to the map while it exists. After onDestroy sets cache
	 * to null, queries return CacheItem.empty(), false, NONE or "", and setters do nothing.
	 */
	@Override
	public final CacheItem getItem(String fromUrl) {
		CacheItem result;
		if ( cache != null ) result = cache.getItem(fromUrl);
		else result = CacheItem.empty();
		return result;
	}

	@Override
	public final void setStatus(String fromUrl, DownloadStatus status) {
		if ( cache != null ) cache.setStatus(fromUrl, status);
	}

	@Override
	public final boolean contains(String fromUrl) {
		boolean result = false;
		if ( cache != null ) result = cache.contains(fromUrl);
		return result;
	}

	@Override
	public final boolean hasFile(String fromUrl) {
		boolean result = false;
		if ( cache != null ) result = cache.hasFile(fromUrl);
		return result;
	}

	@Override
	public final DownloadStatus getStatus(String fromUrl) {
		DownloadStatus result = DownloadStatus.NONE;
		if ( cache != null ) result = cache.getStatus(fromUrl);
		return result;
	}

	@Override
	public final String getPath(String fromUrl) {
		String result = "";
		if ( cache != null ) result = cache.getPath(fromUrl);
		return result;
	}

	@Override
	public final String getFileName(String fromUrl) {
		String result = "";
		if ( cache != null ) result = cache.getFileName(fromUrl);
		return result;
	}

	@Override
	public final String getFolder() {
		String result = "";
		if ( cache != null ) result = cache.getFolder();
		return result;
	}

	CacheListener listener;
	
	/**
	 * Kept on the service itself; the map gets its own ServiceCacheListener in onCreate, so this
	 * value is not passed on to it.
	 */
	@Override
	public final void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public final String generatePath(String fromUrl) {
		String result = "";
		if ( cache != null ) result = cache.generatePath(fromUrl);
		return result;
	}

	@Override
	public final void setPath(String fromUrl, String path) {
		if ( cache != null ) cache.setPath(fromUrl, path);
	}

	@Override
	public final void setDownloaded(String fromUrl, boolean downloaded) {
		if ( cache != null ) cache.setDownloaded(fromUrl, downloaded);
	}

	@Override
	public final void setPosition(String fromUrl, int position) {
		if ( cache != null ) cache.setPosition(fromUrl, position);
	}

	@Override
	public final void setItem(String fromUrl, int position, DownloadStatus status) {
		if ( cache != null ) cache.setItem(fromUrl, position, status);
	}
    
    /**
     * Starts AudioCacheSaver with the whole map as an extra. The cast selects the putExtra
     * overload for the concrete map, so cache must hold an AudioCacheMap or this throws
     * ClassCastException. A request for the file already stored in savingFile is ignored, and
     * savingFile is cleared only by onCreate and onDestroy in this class.
     */
    private void saveCache(String file) {
    	if ( file != null && file.length() > 0 && cache != null && !file.equals(savingFile) ) {
    		Intent intent = new Intent(this, AudioCacheSaver.class);
    		intent.putExtra("com.privorio.sarya.sawas.extra.AUDIO_CACHE", (AudioCacheMap)cache);
    		intent.putExtra("com.privorio.sarya.sawas.extra.FILENAME", file);
    		saving = true;
    		savingFile = file;
    		startService(intent);
    	}
    }
    
    /**
     * Starts AudioCacheLoader for the file; the loaded map arrives later through the loader
     * receiver. A repeat request for loadingFile is dropped. When the file started is the pending
     * one, pendingLoad is cleared so it is not loaded a second time.
     */
    final void loadCache(String file) {
    	if ( file != null && file.length() > 0 && cache != null && !file.equals(loadingFile) ) {
    		Intent intent = new Intent(this, AudioCacheLoader.class);
    		intent.putExtra("com.privorio.sarya.sawas.extra.FILENAME", file);
    		loading = true;
    		loadingFile = file;
    		startService(intent);
    		if ( file.equals(pendingLoad) ) pendingLoad = "";
    	}
    }
    
    /**
     * With nothing loaded, the file is loaded at once. If the same file is already loaded, any
     * pending request is dropped. Example: with loadedFile "a.dat", asking for "b.dat" sets
     * pendingLoad to "b.dat" and starts saving "a.dat" instead of loading.
     */
    public final void requestCacheLoad(String file) {
    	if ( file != null && file.length() > 0 ) {
    		if ( loadedFile == null || loadedFile.length() == 0 ) {
    			loadCache(file);
    		} else {
    			if ( !file.equals(loadedFile) ) {
    				// save the current cache first, the requested one is loaded once saving finishes
    				pendingLoad = file;
    				saveCache(loadedFile);
    			} else {
    				pendingLoad = "";
    			}
    		}
    	}
    }

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
	    // The intent is read without a null check; START_NOT_STICKY below means the system does
	    // not restart the service with a null intent after killing it.
	    final String action = intent.getAction();
	
	    // START and SET_ITEM do nothing here, but delivering them still creates the service, which
	    // runs onCreate and registers the receivers.
	    if( action.equals(ACTION_START) ) {
	    	// noop
	    } else if ( action.equals(ACTION_SAVE_CACHE) ) {
	    	String file = intent.getStringExtra("com.privorio.sarya.sawas.extra.FILENAME");
	    	// A missing or empty FILENAME extra falls back to the fixed default cache file name;
	    	// the load branch below does the same.
	    	if ( file == null || file.length() == 0 ) file = "com.privorio.sarya.sawas_cache.dat";
        	saveCache(file);
        } else if ( action.equals(ACTION_LOAD_CACHE) ) {
        	String file = intent.getStringExtra("com.privorio.sarya.sawas.extra.FILENAME");
        	if ( file == null || file.length() == 0 ) file = "com.privorio.sarya.sawas_cache.dat";
        	loadCache(file);
        } else if ( action.equals(ACTION_SET_ITEM) ) {
        	// noop
        } else if ( action.equals(ACTION_DOWNLOAD) ) {
        	final String fromUrl = intent.getStringExtra("com.privorio.sarya.sawas.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.privorio.sarya.sawas.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.privorio.sarya.sawas.extra.AUTOPLAY", false);
            downloadFile(fromUrl, overwrite, autoplay);
    	} else if ( action.equals(ACTION_DELETE) ) {
    		final String fromUrl = intent.getStringExtra("com.privorio.sarya.sawas.extra.FROM_URI");
            deleteCachedFile(fromUrl);
        }

		return START_NOT_STICKY;
	}
	
	/**
	 * Returns true when the file is already cached or the download was queued. Returns false for a
	 * null cache, a null or empty URL, or unavailable storage.
	 */
	public final boolean downloadFile(final String fromUrl, final boolean overwrite, final boolean autoplay) {
		boolean result = true;
		if ( cache != null && fromUrl != null && fromUrl.length() > 0 ) {
			boolean proceed = true;
			// A cache entry whose file is gone from disk does not count; the code falls through
			// and downloads it again. Example: hasFile true but f.exists() false gives proceed
			// true.
			if ( !overwrite && cache.hasFile(fromUrl) ) {
				String path = cache.getPath(fromUrl);
				File f = new File( path );
				if ( f.exists() ) {
					proceed = false;
					cache.setStatus(fromUrl, DownloadStatus.READY);
					
					Intent intent = new Intent();
			        intent.setAction("com.privorio.sarya.sawas.AudioCache.broadcast.ALREADY_IN_CACHE");
			        intent.addCategory(Intent.CATEGORY_DEFAULT);
			        intent.putExtra("com.privorio.sarya.sawas.extra.FROM_URI", fromUrl);
			        intent.putExtra("com.privorio.sarya.sawas.extra.TO_PATH", path);
			        intent.putExtra("com.privorio.sarya.sawas.extra.AUTOPLAY", autoplay);
			        sendBroadcast(intent);
				}
			}
			
			if ( proceed ) {
				if (StorageUtil.isAvailable()) {
					// The status is set to QUEUED before the downloader starts, and the folder is
					// created first so the generated path can be written. The path is stored in
					// the map and read back for TO_PATH, so the downloader and later lookups use
					// the same value.
					cache.setStatus(fromUrl, DownloadStatus.QUEUED);
					File folder = new File(cache.getFolder());
					folder.mkdirs();
					String path = cache.generatePath(fromUrl);
					cache.setPath(fromUrl, path);
					Intent intent = new Intent(this, FileDownloader.class);
					intent.putExtra("com.privorio.sarya.sawas.extra.FROM_URI", fromUrl);
					intent.putExtra("com.privorio.sarya.sawas.extra.TO_PATH", cache.getPath(fromUrl));
					intent.putExtra("com.privorio.sarya.sawas.extra.ACCEPT_HEADER", "audio/*");
					intent.putExtra("com.privorio.sarya.sawas.extra.AUTOPLAY", autoplay);
					intent.putExtra("com.privorio.sarya.sawas.extra.OVERWRITE", false);
					ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
					// Lists text/html as a MIME type the downloader should not accept for this
					// audio request.
					unacceptableMimeTypes.add("text/html");
					intent.putStringArrayListExtra("com.privorio.sarya.sawas.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
					startService(intent);
				} else {
					result = false;
				}
			}
		} else {
			result = false;
		}
		return result;
	}
	
	/**
	 * Returns false when storage is unavailable or no file is recorded for the URL. An empty
	 * stored path still returns true without doing anything.
	 */
	public final boolean deleteCachedFile(final String fromUrl) {
		boolean result = true;
		if ( cache != null && fromUrl != null && fromUrl.length() > 0 && StorageUtil.isAvailable() && cache.hasFile(fromUrl) ) {
			String path = cache.getPath(fromUrl);
			if ( path != null && path.length() > 0 ) {
				File f = new File( path );
				if ( f.exists() ) {
					// The file is deleted asynchronously, and DeleteCallback receives the URL and
					// path to update the cache afterwards. If the file is already missing, the
					// entry is marked not downloaded and READY right away.
					FileDeleteTask task = new FileDeleteTask(new DeleteCallback(this, fromUrl, path));
					task.execute(path);
				} else {
					cache.setDownloaded(fromUrl, false);
					cache.setStatus(fromUrl, DownloadStatus.READY);
				}
			}
		} else {
			result = false;
		}
		return result;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new ServiceBinder that wraps this service.
		return new ServiceBinder(this);
	}
	
	/**
	 * Android 13 (API 33) and later take an export flag here. RECEIVER_NOT_EXPORTED keeps
	 * broadcasts from other apps away from these receivers, while older versions use the
	 * two-argument call.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
	    // Returning true makes Android call onRebind, not onBind, when clients bind again after
	    // all have unbound.
	    return true;
	}
	
	@Override
	public void onCreate() {
	    // EMPTY is compared by identity, so only that shared instance is swapped for a fresh map.
	    if( cache == null || AudioCacheMap.EMPTY == cache ) cache = new AudioCacheMap();
	    cache.setListener(new ServiceCacheListener(this));
	    
	    // Each receiver is created only when its field is null, which prevents registering it
	    // twice. The saver and loader flags are reset together with their receiver.
	    if( downloaderReceiver == null ) {
		    IntentFilter filter = new IntentFilter("com.privorio.sarya.sawas.FileDownloader.broadcast.DOWNLOADED");
		    filter.addAction("com.privorio.sarya.sawas.FileDownloader.broadcast.DOWNLOADING");
		    filter.addAction("com.privorio.sarya.sawas.FileDownloader.broadcast.CANCELLED");
		    filter.addAction("com.privorio.sarya.sawas.FileDownloader.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    downloaderReceiver = new FileDownloaderReceiver(this);
		    registerAppReceiver(downloaderReceiver, filter);
	    }
	    
	    if( saverReceiver == null ) {
		    IntentFilter filter = new IntentFilter("com.privorio.sarya.sawas.AudioCacheSaver.broadcast.SAVED");
		    filter.addAction("com.privorio.sarya.sawas.AudioCacheSaver.broadcast.CANCELLED");
		    filter.addAction("com.privorio.sarya.sawas.AudioCacheSaver.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    saverReceiver = new AudioCacheSaverReceiver(this);
		    registerAppReceiver(saverReceiver, filter);
		    saving = false;
		    savingFile = "";
	    }
	    
	    if( loaderReceiver == null ) {
		    IntentFilter filter = new IntentFilter("com.privorio.sarya.sawas.AudioCacheLoader.broadcast.LOADED");
		    filter.addAction("com.privorio.sarya.sawas.AudioCacheLoader.broadcast.CANCELLED");
		    filter.addAction("com.privorio.sarya.sawas.AudioCacheLoader.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    loaderReceiver = new AudioCacheLoaderReceiver(this);
		    registerAppReceiver(loaderReceiver, filter);
		    loading = false;
		    loadingFile = "";
	    }
	}
	
	@Override
	public void onDestroy() {
	    if( downloaderReceiver != null ) {
	    	unregisterReceiver(downloaderReceiver);
	    	downloaderReceiver = null;
	    }
	    if( saverReceiver != null ) {
	    	unregisterReceiver(saverReceiver);
	    	saverReceiver = null;
	    	saving = false;
	    	savingFile = "";
	    }
	    if( loaderReceiver != null ) {
	    	unregisterReceiver(loaderReceiver);
	    	loaderReceiver = null;
	    	loading = false;
	    	loadingFile = "";
	    }
	    
	    // The save runs after the flags above are cleared, so an empty savingFile cannot block it.
	    // It must also run before cache is set to null, because saveCache does nothing without a
	    // map. An empty loadedFile skips the save.
	    saveCache(loadedFile);
	    if( cache != null ) cache.setListener(null);
	    cache = null;
	}
	
	/**
	 * Only a DOWNLOADING entry sends CANCEL to FileDownloader. QUEUED and any other status leave
	 * the entry unchanged.
	 */
	public final void cancelDownload(String fromUrl) {
		if ( cache != null && fromUrl != null && fromUrl.length() > 0 ) {
			DownloadStatus status = cache.getStatus(fromUrl);
			if ( status != DownloadStatus.QUEUED ) {
				if ( status == DownloadStatus.DOWNLOADING) {
					// ask the downloader service to cancel the running download
					Intent intent = new Intent("com.privorio.sarya.sawas.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
					intent.putExtra("com.privorio.sarya.sawas.extra.FROM_URI", fromUrl);
					startService(intent);
				}
			}
		}
	}
	
	/**
	 * The status travels as the enum constant's name string, so a receiver can turn it back with
	 * DownloadStatus.valueOf.
	 */
	final void broadcastStatusChange(String file, DownloadStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.privorio.sarya.sawas.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.privorio.sarya.sawas.extra.STATUS", status.name());
        intent.putExtra("com.privorio.sarya.sawas.extra.FILE", file);
        sendBroadcast(intent);
    }
	
	/**
	 * The three error broadcasts share one action and differ only in extras. broadcastErrorMessage
	 * adds ERROR_MESSAGE, and broadcastError sends an empty FILE when no file applies.
	 */
	final void broadcastErrorFile(String file) {
        Intent intent = new Intent();
        intent.setAction("com.privorio.sarya.sawas.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.privorio.sarya.sawas.extra.FILE", file);
        sendBroadcast(intent);
    }
	
	final void broadcastErrorMessage(String file, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.privorio.sarya.sawas.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.privorio.sarya.sawas.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.privorio.sarya.sawas.extra.FILE", file);
        sendBroadcast(intent);
    }
	
	final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.privorio.sarya.sawas.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.privorio.sarya.sawas.extra.FILE", "");
        sendBroadcast(intent);
    }
	
	/**
	 * SAVED, LOADED and CANCELLED carry the cache file name under FILENAME, while the download
	 * broadcasts below use FROM_URI and TO_PATH.
	 */
	final void broadcastSaved(String file) {
        Intent intent = new Intent();
        intent.setAction("com.privorio.sarya.sawas.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.privorio.sarya.sawas.extra.FILENAME", file);
        sendBroadcast(intent);
    }
	
	final void broadcastLoaded(String file) {
        Intent intent = new Intent();
        intent.setAction("com.privorio.sarya.sawas.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.privorio.sarya.sawas.extra.FILENAME", file);
        sendBroadcast(intent);
    }
	
	final void broadcastCancelled(String file) {
        Intent intent = new Intent();
        intent.setAction("com.privorio.sarya.sawas.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.privorio.sarya.sawas.extra.FILENAME", file);
        sendBroadcast(intent);
    }
	
	/**
	 * AUTOPLAY is passed on from the original download request so a receiver can decide whether to
	 * start playback.
	 */
	final void broadcastDownloaded(String fromUrl, String toPath, boolean autoplay) {
        Intent intent = new Intent();
        intent.setAction("com.privorio.sarya.sawas.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.privorio.sarya.sawas.extra.FROM_URI", fromUrl);
        intent.putExtra("com.privorio.sarya.sawas.extra.TO_PATH", toPath);
        intent.putExtra("com.privorio.sarya.sawas.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }
	
	final void broadcastDownloading(String fromUrl, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.privorio.sarya.sawas.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.privorio.sarya.sawas.extra.FROM_URI", fromUrl);
        intent.putExtra("com.privorio.sarya.sawas.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }
	
	final void broadcastDeleted(String fromUrl, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.privorio.sarya.sawas.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.privorio.sarya.sawas.extra.FROM_URI", fromUrl);
        intent.putExtra("com.privorio.sarya.sawas.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }
	
}
