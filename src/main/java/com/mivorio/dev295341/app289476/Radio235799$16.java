/*
 * When metadata has loaded, closes dialog 3, fills the radio's track-info fields from the item and
 * the metadata, then shows dialog 2 and logs an analytics event naming MediaMetadata as the
 * source.
 */
package com.mivorio.dev295341.app289476;

final class Radio235799$16 implements MetadataCallback {
	
	final Radio235799 radio;
	final AudioItem item;
	
	Radio235799$16(Radio235799 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		radio.removeDialog(3);
		Radio235799.access$5000(radio);
		radio.trackInfoTitle = item.title;
		// Null metadata blanks artist, album and year so values from an earlier track are not
		// shown.
		if ( metadata != null) {
			radio.trackInfoArtist = metadata.artist;
			radio.trackInfoAlbum = metadata.album;
			radio.trackInfoYear = metadata.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast= "";
		radio.trackInfoDescription = item.description;
		Radio235799.access$4800(radio);
		radio.showingTrackInfo = true;
		Radio235799.access$5200(radio);
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
