/*
 * Shows the track-info dialog with only the item's title and file, and clears artist, genre, album
 * and comment.
 */
package com.mivorio.dev295341.app289476;

final class Radio133905$17 implements Runnable {
	final Radio133905 radio;
	final AudioItem item;

	Radio133905$17(Radio133905 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void run() {
        radio.removeDialog(3);
        Radio133905.access$5000(radio);
        Radio133905.access$5200(radio);
        
        radio.trackInfoTitle = item.title;

        radio.trackInfoArtist = "";
        radio.trackInfoGenre = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoComment = "";

        radio.trackInfoFile = item.file;
        Radio133905.access$4800(radio);
        radio.trackInfoReady = true;
        radio.showDialog(2);
        // This label separates this path from the metadata path, which logs "MediaMetadata".
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
