package com.mivorio.dev295341.app289476;

final class Radio133917$16 implements MetadataCallback {
	/** The radio */
	final Radio133917 radio;
	/** The audio item we request the track info for. */
	final AudioItem item;

	Radio133917$16(Radio133917 owner, AudioItem audioItem) {
		radio = owner;
		item = audioItem;
	}

	@Override
	public void onMetadata(MediaMetadata metadata) {
		// 3: track info progress dialog
		radio.removeDialog(3);
		radio.dismissTrackInfoProgress();

		radio.trackInfoTitle = item.title;

    	// Display meta data values if we have them
		if (metadata != null) {
			radio.trackInfoArtist = metadata.artist;
			radio.trackInfoAlbum = metadata.album;
			radio.trackInfoYear = metadata.year;
		} else { 
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		// Views are filled before showingTrackInfo is set and dialog 2 is shown, so the dialog
		// opens with the current values.
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true; 
		radio.prepareTrackInfoDialog();
		// 2: track info dialog
		radio.showDialog(2);
		// The label marks that the info came from MediaMetadata.
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
