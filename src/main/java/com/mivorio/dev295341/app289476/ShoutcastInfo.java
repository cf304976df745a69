/*
 * Immutable snapshot of one Shoutcast status (listener counts, bitrate and song title), plus one
 * shared all-zero instance that TrackInfoTask.Listener.onTrackInfoFailed hands on.
 */
package com.mivorio.dev295341.app289476;

/**
 * A station's Shoutcast v1 status (the 7.html page).
 */
public class ShoutcastInfo {
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

	public final int online;
	public final int currentListeners;
	public final int uniqueListeners;
	public final int peakListeners;
	public final int maxListeners;
	public final int bitrate;
	private final String songTitle;

	/**
	 * Takes currentListeners before online, unlike the field order, so arguments must follow this
	 * parameter list.
	 */
	ShoutcastInfo(int currentListeners, int online, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.online = online;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		// Null becomes empty, so getSongTitle never returns null.
		this.songTitle = songTitle != null ? songTitle : "";
	}

	/** The one shared empty result; callers compare with ==. */
	public static ShoutcastInfo empty() {
		return EMPTY;
	}

	public String getSongTitle() {
		return songTitle;
	}
}
