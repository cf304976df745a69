/*
 * Fills the radio activity's track info fields from the item alone, blanking artist, album, year
 * and shoutcast text, then marks track info as showing, opens dialog 2 and logs an analytics
 * event.
 */
package com.mivorio.dev295341.app289476;

/** Shows the track's title and description when its metadata could not be read.
 */
final class TrackInfoErrorRunnable implements Runnable {
	final Radio235801 radio;
	final AudioItem item;
	TrackInfoErrorRunnable(Radio235801 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio235801.access$5000(radio);
		Radio235801.access$5200(radio);
		radio.trackInfoTitle = item.title;
		// Empty strings, not null, overwrite whatever values an earlier track left in these
		// fields.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio235801.access$4800(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
