/*
 * Fills the radio's track info fields from the item and, when present, the metadata, setting
 * artist, album and year to empty strings otherwise. It then builds and shows the track info
 * dialog and logs an analytics event.
 */
package com.mivorio.dev295341.app289476;

// Called when media metadata for a file is available.  It may be null.
final class Radio235800$16 implements MetadataCallback {
	
	final Radio235800 radio;
	final AudioItem item;
	
	Radio235800$16(Radio235800 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(TrackMetadata result) {
		radio.removeDialog(3);
		radio.hideProgressDialog();
		radio.trackInfoTitle = item.title;
		if (result != null) {
			radio.trackInfoArtist = result.artist;
			radio.trackInfoAlbum = result.album;
			radio.trackInfoYear = result.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// The Shoutcast field is always blanked on this path, whatever the metadata holds.
		radio.trackInfoShoutcast  = "";
		radio.trackInfoDescription = item.description;
		radio.createTrackInfoDialog();
		radio.showingTrackInfo = true;
		radio.dismissProgressDialog();
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
