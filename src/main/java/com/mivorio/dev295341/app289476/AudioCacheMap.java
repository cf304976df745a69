/*
 * Holds the audio cache as a map from track URI to CacheItem and is the CacheLoader that downloads
 * report to. It is parcelled with only its map, so the listener does not travel. Setters go
 * through obtain, which creates an entry on first use. Getters fall back to a fresh empty item, so
 * an unknown URI reads as not downloaded, in state NONE and with an empty path.
 */
package com.mivorio.dev295341.app289476;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import com.mivorio.dev295341.app289476.CacheItem.CacheState;

import java.io.File;
import java.util.HashMap;

/**
 * The cache entries by URI. Setting a value on an unknown URI adds its entry. A change of state is
 * reported to the listener.
 */
public class AudioCacheMap implements CacheLoader, Parcelable {
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * Package-private because AudioCacheLoader assigns it after deserializing and AudioCacheSaver
	 * writes it directly.
	 */
	HashMap<String, CacheItem> items = new HashMap<>();
	private StatusListener listener;

	public AudioCacheMap() {
	}

	private CacheItem obtain(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	@Override
	public CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		// The empty item is not stored, so writing to it leaves the map unchanged.
		return item != null ? item : CacheItem.empty();
	}

	/** The app's folder on external storage, where downloads are kept. */
	@Override
	public String getCachePath() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.mivorio.dev295341.app289476/cache/audio").getPath();
	}

	@Override
	public void setListener(StatusListener listener) {
		this.listener = listener;
	}

	@Override
	public void setProgress(String uri, int progress) {
		obtain(uri).progress = progress;
	}

	@Override
	public void setItemState(String uri, int progress, CacheState status) {
		// Progress is stored before the status, so a listener notified by setStatus already sees
		// the new progress.
		setProgress(uri, progress);
		setStatus(uri, status);
	}

	@Override
	public void setStatus(String uri, CacheState status) {
		CacheItem item = obtain(uri);
		// The listener fires only on a real change; setting the same state again is silent.
		if (item.state != status) {
			item.state = status;
			if (listener != null)
				listener.onStatusChange(uri, status);
		}
	}

	@Override
	public void setPath(String uri, String path) {
		obtain(uri).path = path;
	}

	@Override
	public void setDownloaded(String uri, boolean downloaded) {
		obtain(uri).downloaded = downloaded;
	}

	@Override
	public boolean containsItem(String uri) {
		return items.containsKey(uri);
	}

	@Override
	public boolean hasFile(String uri) {
		return getItem(uri).downloaded;
	}

	@Override
	public CacheState getStatus(String uri) {
		return getItem(uri).state;
	}

	@Override
	public String getFilePath(String uri) {
		return getItem(uri).path;
	}

	/** The cache file name for a URI: its hash and the URI's extension. */
	@Override
	public String getLocalName(String uri) {
		String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
		// The hash is printed as eight hex digits, zero-padded, and a negative hash shows its
		// two's-complement bits. For example, a hash of -1 with a URI ending in .mp3 gives
		// "ffffffff.mp3"; with no extension, no dot is added.
		return String.format("%08x", uri.hashCode()) + (extension.length() > 0 ? "." + extension : "");
	}

	@Override
	public String generateFilePath(String uri) {
		return new File(getCachePath(), getLocalName(uri)).getPath();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only the HashMap is written. CacheItem is Serializable, so the whole map goes in one
		// value.
		dest.writeSerializable(items);
	}

	@SuppressWarnings("unchecked")
	public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap map = new AudioCacheMap();
			// Reads back the single serialized map that writeToParcel wrote.
			map.items = (HashMap<String, CacheItem>) in.readSerializable();
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
