/*
 * Copies the item's title and description, plus artist, album and year from the metadata, into
 * Radio133906, and then shows dialog 2.
 */
package com.mivorio.dev295341.app289476;

final class TrackInfoMetadataCallback implements MetadataCallback {

	final Radio133906 radio;
	final AudioItem item;

	TrackInfoMetadataCallback(Radio133906 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadata(MediaMetadata mediaMetadata) {
		radio.removeDialog(3);
		radio.getTrackInfoWakeLock();
		radio.trackInfoTitle = item.title;
		// Null metadata still opens the dialog, with those three fields blanked.
		if (mediaMetadata != null) {
			radio.trackInfoArtist = mediaMetadata.artist;
			radio.trackInfoAlbum = mediaMetadata.album;
			radio.trackInfoYear = mediaMetadata.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.loadTrackInfoTexts();
		radio.showingTrackInfo = true;
		// The wake lock is released only after every field is set and the texts are loaded.
		radio.releaseTrackInfoWakeLock();
		radio.showDialog(2);
		Analytics.trackEvent("Radio",
				"Show Track Info", "MediaMetadata");
	}

}
