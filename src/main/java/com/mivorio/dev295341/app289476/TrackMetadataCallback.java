/*
 * Handles metadata read for a track: removes dialog 3, takes title and description from the item
 * and artist, album and year from the metadata, then marks track info as showing and opens dialog
 * 2 with an analytics event.
 */
package com.mivorio.dev295341.app289476;

final class TrackMetadataCallback implements MetadataCallback {
	final Radio235801 radio;
	final AudioItem item;
	TrackMetadataCallback(Radio235801 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
    @Override
    public final void onMetadata(TrackMetadata track_metadata) {
        radio.removeDialog(3);
	    Radio235801.access$5000(radio);
        radio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with those three fields set to empty strings.
        if (track_metadata != null) {
            radio.trackInfoArtist = track_metadata.artist;
            radio.trackInfoAlbum = track_metadata.album;
            radio.trackInfoYear = track_metadata.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio235801.access$4800(radio);
        radio.showingTrackInfo = true;
        Radio235801.access$5200(radio);
        radio.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
