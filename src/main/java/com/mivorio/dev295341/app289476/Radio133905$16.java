/*
 * Fills Radio133905's track-info fields from one item's metadata, sets them ready and replaces
 * dialog 3 with dialog 2.
 */
package com.mivorio.dev295341.app289476;

final class Radio133905$16 implements MetadataCallback {
	final Radio133905 radio;
	final AudioItem item;

	Radio133905$16(Radio133905 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void onMetadata(MediaMetadata imm) {
		radio.removeDialog(3);
		Radio133905.access$5000(radio);
		radio.trackInfoTitle = item.title;

        // A null metadata result still shows the dialog, with artist, album and genre set to empty
        // strings, not left from an earlier item.
        if (imm != null) {
            radio.trackInfoArtist = imm.artist;
            radio.trackInfoAlbum = imm.album;
            radio.trackInfoGenre = imm.genre;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoGenre = "";
        }
        radio.trackInfoComment = "";

        radio.trackInfoFile = item.file;
        Radio133905.access$4800(radio);
        // The ready flag is set only after every field has been written.
        radio.trackInfoReady = true;
        Radio133905.access$5200(radio);

        radio.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
