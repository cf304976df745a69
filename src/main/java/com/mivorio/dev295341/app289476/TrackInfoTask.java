package com.mivorio.dev295341.app289476;

import android.os.AsyncTask;

/**
 * Base of the track-info lookups. The listener gets exactly one callback per run, on the UI
 * thread, and none after cancel.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

	public interface Listener {
		/** The live stream's Shoutcast status. */
		default void onTrackInfo(ShoutcastInfo info) {
		}

		/** A live lookup that failed. */
		default void onTrackInfoFailed() {
			onTrackInfo(ShoutcastInfo.empty());
		}

		/** A file's tags; null when the file could not be read. */
		default void onMetadata(TrackMetadata metadata) {
			onTrackInfo(null);
		}
	}

	protected final Listener listener;

	protected TrackInfoTask(Listener listener) {
		this.listener = listener;
	}
}
