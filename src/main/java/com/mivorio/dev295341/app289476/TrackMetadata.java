package com.mivorio.dev295341.app289476;

import android.media.MediaMetadataRetriever;

/**
 * Tags read from an audio file. A missing tag is an empty string.
 */
public class TrackMetadata {
	public String title;
	public String artist;
	public String album;
	public String year;

	/** Reads the tags of the retriever's data source. */
	static TrackMetadata read(MediaMetadataRetriever retriever) {
		TrackMetadata metadata = new TrackMetadata();
		metadata.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
		metadata.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
		metadata.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
		metadata.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
		return metadata;
	}

	private static String tag(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		return value != null ? value : "";
	}
}
