/*
 * Sets a non-live track as the default ringtone, notification or alarm sound on the IntentService
 * worker thread. onHandleIntent checks the item and external storage, then setRingtone chooses the
 * public folder, opens the track from assets, the audio cache or a fresh download, and copies it
 * in through MediaStore. The ERROR action is sent unless every step completes, and a temporary
 * download is always deleted.
 */
package com.mivorio.dev295341.app289476;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Copies a track (an asset of AUDIO_FOLDER, the cached file, or a download of its URL) to the
 * public ringtone, notification or alarm folder, adds it to MediaStore and makes it the default
 * sound of RINGTONE_TYPE. Broadcasts RINGTONE_SET, or ERROR when it cannot.
 */
public class SetRingtoneService extends IntentService {
	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra("com.mivorio.dev295341.app289476.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("com.mivorio.dev295341.app289476.SetRingtoneService.AUDIO_FOLDER");
		// A missing type defaults to a ringtone.
		int type = intent.getIntExtra("com.mivorio.dev295341.app289476.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		// Starts as the failure action and is replaced only after setRingtone returns without
		// throwing.
		String action = "com.mivorio.dev295341.app289476.SetRingtoneService.ERROR";
		// Live streams have no finite file to copy, and the public folders need mounted external
		// storage.
		if (item != null && !item.type.isLiveStream() && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			try {
				setRingtone(item, folder, type);
				action = "com.mivorio.dev295341.app289476.SetRingtoneService.RINGTONE_SET";
			} catch (IOException | SecurityException | IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(result);
	}

	private void setRingtone(AudioItem item, String folder, int type) throws IOException {
		// Any type other than notification or alarm goes to the ringtones folder.
		String directory = Environment.DIRECTORY_RINGTONES;
		if (type == RingtoneManager.TYPE_NOTIFICATION)
			directory = Environment.DIRECTORY_NOTIFICATIONS;
		else if (type == RingtoneManager.TYPE_ALARM)
			directory = Environment.DIRECTORY_ALARMS;
		// An asset keeps its own file name; guessFileName turns a name with no '/' into downloadfile.bin.
		String name = item.isAsset() ? new File(item.uri).getName() : URLUtil.guessFileName(item.uri, null, null);

		// Path of the track's copy in the audio cache; it is used only when the file already
		// exists.
		File cached = new File(new AudioCacheMap().generateFilePath(item.uri));
		File download = null;
		InputStream in;
		if (item.isAsset()) {
			in = getAssets().open((folder == null || folder.length() == 0) ? item.uri : folder + "/" + item.uri);
		}
		else if (cached.exists()) {
			in = new FileInputStream(cached);
		}
		else {
			// The download goes to the app's cache directory under the guessed name and is deleted
			// in the finally block below.
			download = new File(getCacheDir(), name);
			HttpURLConnection connection = HttpDownloader.openConnection(item.uri, "audio/*", null, 30000, 60000);
			HttpDownloader.saveToFile(connection, download, new HttpDownloader.ProgressListener() {
				@Override
				public boolean shouldContinue(long byteCount) {
					// Never stops the transfer; progress is not reported anywhere.
					return true;
				}

				@Override
				public void addBytes(long byteCount) {
				}
			});
			in = new FileInputStream(download);
		}

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		// The MIME type comes from the extension of the chosen file name, for example "track.mp3"
		// gives audio/mpeg.
		values.put(MediaStore.MediaColumns.MIME_TYPE,
				MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		Uri newUri;
		try {
			// From Android Q the row is inserted first and MediaStore gives the location to write
			// to; before Q the file is written to the public folder first and its path is stored
			// in DATA.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// Scoped storage: MediaStore places the file in the public folder and we write it.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				newUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (newUri == null)
					throw new IOException("Unable to add " + name + " to MediaStore");
				copy(in, getContentResolver().openOutputStream(newUri));
			}
			else {
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				dir.mkdirs();
				File file = new File(dir, name);
				copy(in, new FileOutputStream(file));
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				newUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (newUri == null)
					throw new IOException("Unable to add " + file + " to MediaStore");
			}
		} finally {
			// Closes the source in every case, whether the copy succeeded or threw.
			in.close();
			if (download != null)
				download.delete();
		}
		// Runs only after the copy and the MediaStore insert have both succeeded.
		RingtoneManager.setActualDefaultRingtoneUri(this, type, newUri);
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		// Try-with-resources closes the output stream even when a write fails; the input is left
		// open for the caller to close.
		try (OutputStream output = out) {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1)
				output.write(buffer, 0, count);
		}
	}
}
