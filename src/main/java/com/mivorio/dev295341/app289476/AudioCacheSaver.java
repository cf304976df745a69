/*
 * Writes a parcelled AudioCacheMap's entries, by Java serialization, to a private app file. It is
 * the counterpart of AudioCacheLoader. The outcome goes out as a DEFAULT-category broadcast that
 * carries the file name.
 */
package com.mivorio.dev295341.app289476;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the AUDIO_CACHE map to the app's private file FILENAME and broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.mivorio.dev295341.app289476.extra.FILENAME");
		AudioCacheMap map = intent.getParcelableExtra("com.mivorio.dev295341.app289476.extra.AUDIO_CACHE");
		String action = "com.mivorio.dev295341.app289476.AudioCacheSaver.broadcast.SAVED";
		try (ObjectOutputStream out = new ObjectOutputStream(openFileOutput(filename, MODE_PRIVATE))) {
			// Writes only the HashMap, the form AudioCacheLoader casts back when reading.
			out.writeObject(map.items);
		} catch (IOException e) {
			e.printStackTrace();
			// A failed write turns SAVED into ERROR. The result broadcast is sent either way.
			action = "com.mivorio.dev295341.app289476.AudioCacheSaver.broadcast.ERROR";
		}
		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.mivorio.dev295341.app289476.extra.FILENAME", filename);
		sendBroadcast(result);
	}
}
