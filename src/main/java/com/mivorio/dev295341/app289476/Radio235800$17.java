/*
 * Fallback that closes the progress dialogs and shows the track info dialog with only the item's
 * title and description, leaving every other field blank; its analytics label marks the
 * AssetFileDescriptor error case.
 */
package com.mivorio.dev295341.app289476;

// Shows track info built only from the audio item information.
final class Radio235800$17 implements Runnable {
	
	final Radio235800 radio;
	final AudioItem item;
	
	Radio235800$17(Radio235800 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.hideProgressDialog();
		radio.dismissProgressDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast  = "";
		radio.trackInfoDescription = item.description;
		radio.createTrackInfoDialog();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
