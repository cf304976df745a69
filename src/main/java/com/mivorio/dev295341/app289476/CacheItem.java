package com.mivorio.dev295341.app289476;

import java.io.Serializable;

/**
 * One entry of the audio cache: where its file is, whether it is downloaded, and its state.
 */
public class CacheItem implements Serializable {
	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
	}

	public boolean downloaded;
	public CacheState state = CacheState.NONE;
	public String path = "";
	public int progress;

	public static CacheItem empty() {
		return new CacheItem();
	}
}
