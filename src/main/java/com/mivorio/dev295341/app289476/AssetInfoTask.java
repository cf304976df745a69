/*
 * Reads the tags of an asset audio file off the main thread and hands the result to the listener.
 * The result is null when the file is not readable media.
 */
package com.mivorio.dev295341.app289476;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset audio file. The descriptor is closed afterwards.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackMetadata> {

	public AssetInfoTask(TrackInfoTask.Listener listener) {
		super(listener);
	}

	@Override
	protected TrackMetadata doInBackground(AssetFileDescriptor... params) {
		AssetFileDescriptor afd = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// An asset can sit inside the packed APK, so the retriever needs the start offset and
			// the length, not just the descriptor.
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return TrackMetadata.read(retriever);
		} catch (RuntimeException e) {
			// Not a readable media file.
			return null;
		} finally {
			// Release and close run on every path, including the null result. An IOException from
			// close is only printed.
			try {
				retriever.release();
				afd.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		// The metadata may be null, so listeners must handle that case.
		listener.onMetadata(metadata);
	}
}
