package com.mivorio.dev295341.app289476;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashMap;

/**
 * Reads the cache map from the app's private file FILENAME and broadcasts LOADED with it (an
 * empty map when the file does not exist yet), or ERROR when the file cannot be read.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.mivorio.dev295341.app289476.extra.FILENAME");
		AudioCacheMap map = new AudioCacheMap();
		Intent result = new Intent("com.mivorio.dev295341.app289476.AudioCacheLoader.broadcast.LOADED");
		try (ObjectInputStream in = new ObjectInputStream(openFileInput(filename))) {
			map.items = (HashMap<String, CacheItem>) in.readObject();
		} catch (FileNotFoundException e) {
			// Nothing saved yet: an empty cache.
		} catch (IOException | ClassNotFoundException e) {
			e.printStackTrace();
			result.setAction("com.mivorio.dev295341.app289476.AudioCacheLoader.broadcast.ERROR");
		}
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.mivorio.dev295341.app289476.extra.FILENAME", filename);
		result.putExtra("com.mivorio.dev295341.app289476.extra.AUDIO_CACHE", map);
		sendBroadcast(result);
	}
}
