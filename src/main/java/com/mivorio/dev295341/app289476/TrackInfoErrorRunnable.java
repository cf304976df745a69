/*
 * Fills the track-info fields of Radio133906 from the item alone when reading richer data failed,
 * then shows dialog 2 and logs the failure to Analytics.
 */
package com.mivorio.dev295341.app289476;

final class TrackInfoErrorRunnable implements Runnable {

	final Radio133906 radio;
	final AudioItem item;
	
	TrackInfoErrorRunnable(Radio133906 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		this.radio.getTrackInfoWakeLock();
		this.radio.releaseTrackInfoWakeLock();
		this.radio.trackInfoTitle = item.title;
		// Blank values overwrite any artist, album, year or Shoutcast text left from an earlier
		// track.
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = item.description;
		this.radio.loadTrackInfoTexts();
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
		Analytics.trackEvent("Radio",
				"Show Track Info", "Error (AssetFileDescriptor)");
	}

}
