package com.mivorio.dev295341.app289476;

final class Radio133917$17 implements Runnable {
	/** The audio item we request the track info for. */
	final AudioItem item;
	/** The radio */
	final Radio133917 radio;


	Radio133917$17(Radio133917 owner, AudioItem audioItem) {
		radio = owner;
		item = audioItem;
	}

	@Override
	public void run() {
		// 3: track info progress dialog
		radio.removeDialog(3);
		radio.dismissTrackInfoProgress();
		radio.prepareTrackInfoDialog();

		// Used when the metadata can't be read: only the title and description are shown, and the
		// other fields are blanked.
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true; 
		// 2: track info dialog
		radio.showDialog(2);
		// This label keeps the fallback apart from the MediaMetadata path.
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
