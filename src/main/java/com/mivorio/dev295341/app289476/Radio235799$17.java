/*
 * Runnable that closes dialog 3 and fills the radio's track info with only the item's title and
 * description, with every other field blanked, before showing dialog 2.
 */
package com.mivorio.dev295341.app289476;

final class Radio235799$17 implements Runnable {
	
	final Radio235799 radio;
	final AudioItem item;
	
	Radio235799$17(Radio235799 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio235799.access$5000(radio);
		Radio235799.access$5200(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio235799.access$4800(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		// The event label records that the info was shown without metadata, after an
		// AssetFileDescriptor error.
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
