/*
 * Keeps the whole cache in one HashMap and serializes it one way for both the saved file and the
 * parcel, so AudioCacheSaver, AudioCacheLoader and the broadcast extras share one format. Getters
 * never add an entry; known is the single place entries are created, and every setter and read go
 * through it. Only setStatus compares the old and new values and notifies.
 */
package com.privorio.sarya.sawas;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A CacheStore over URL to CacheItem. A setter on an URL that is not known adds its entry. The
 * listener is told when a status changes; it is not parcelled.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
	static final AudioCacheMap EMPTY = new AudioCacheMap();

	private final HashMap<String, CacheItem> items = new HashMap<>();
	private CacheListener listener;

	/**
	 * Returns the stored item, adding a default one first, so a setter always changes the item
	 * held in the map.
	 */
	private CacheItem known(String fromUrl) {
		CacheItem item = items.get(fromUrl);
		if ( item == null ) {
			item = CacheItem.empty();
			items.put(fromUrl, item);
		}
		return item;
	}

	@Override
	public CacheItem getItem(String fromUrl) {
		// An unknown URL gets a fresh default item that is not stored, so changing that item has
		// no effect on the map.
		CacheItem item = items.get(fromUrl);
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public void setStatus(String fromUrl, DownloadStatus status) {
		CacheItem item = known(fromUrl);
		DownloadStatus old = item.status;
		item.status = status;
		// Notifies only on a real change: setting READY on an item that is already READY calls
		// nothing.
		if ( old != status && listener != null ) listener.onStatusChange(fromUrl, status);
	}

	@Override
	public boolean contains(String fromUrl) {
		return items.containsKey(fromUrl);
	}

	@Override
	public boolean hasFile(String fromUrl) {
		return getItem(fromUrl).downloaded;
	}

	@Override
	public DownloadStatus getStatus(String fromUrl) {
		return getItem(fromUrl).status;
	}

	@Override
	public String getPath(String fromUrl) {
		return getItem(fromUrl).path;
	}

	@Override
	public String getFileName(String fromUrl) {
		// An entry with the default empty path gives an empty name.
		return new File(getPath(fromUrl)).getName();
	}

	@Override
	public String getFolder() {
		return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
	}

	@Override
	public void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public String generatePath(String fromUrl) {
		// The URL is not used. Every call gives a new random name under getFolder, and nothing is
		// recorded until setPath is called.
		return new File(getFolder(), UUID.randomUUID().toString()).getPath();
	}

	@Override
	public void setPath(String fromUrl, String path) {
		known(fromUrl).path = path;
	}

	@Override
	public void setDownloaded(String fromUrl, boolean downloaded) {
		known(fromUrl).downloaded = downloaded;
	}

	@Override
	public void setPosition(String fromUrl, int position) {
		known(fromUrl).position = position;
	}

	@Override
	public void setItem(String fromUrl, int position, DownloadStatus status) {
		setPosition(fromUrl, position);
		setStatus(fromUrl, status);
	}

	@Override
	public String toString() {
		return items.toString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes every entry, field by field, as read reads it back. This is the cache file's form and
	 * the parcel's.
	 */
	void write(DataOutputStream out) throws IOException {
		// The field order here must match read exactly. writeUTF throws for a string over 65535
		// encoded bytes, and the status is stored by enum name, so renaming a DownloadStatus
		// constant makes earlier files unreadable.
		out.writeInt(items.size());
		for ( Map.Entry<String, CacheItem> entry : items.entrySet() ) {
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.path);
			out.writeBoolean(item.downloaded);
			out.writeUTF(item.status.name());
			out.writeInt(item.position);
		}
	}

	/**
	 * Reads a whole stream that write wrote. Throws when it holds anything else: an unknown status
	 * name, too few bytes or bytes left over.
	 */
	static AudioCacheMap read(DataInputStream in) throws IOException {
		AudioCacheMap map = new AudioCacheMap();
		// A count of zero or below gives an empty map. A URL that appears twice ends with the
		// fields of its last copy.
		for ( int n = in.readInt(); n > 0; n-- ) {
			CacheItem item = map.known(in.readUTF());
			item.path = in.readUTF();
			item.downloaded = in.readBoolean();
			item.status = DownloadStatus.valueOf(in.readUTF());
			item.position = in.readInt();
		}
		if ( in.read() != -1 ) throw new IOException("bytes left over after the cache");
		return map;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			write(new DataOutputStream(bytes));
		} catch (IOException e) {
			// a byte array does not fail to take bytes
			throw new IllegalStateException(e);
		}
		dest.writeByteArray(bytes.toByteArray());
	}

	public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			try {
				// A byte array that read rejects surfaces as IllegalArgumentException to whoever
				// unparcels the extra.
				return read(new DataInputStream(new ByteArrayInputStream(in.createByteArray())));
			} catch (IOException e) {
				throw new IllegalArgumentException(e);
			}
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
