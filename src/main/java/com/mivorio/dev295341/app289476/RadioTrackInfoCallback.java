/*
 * Handles the metadata result of a track-info lookup on the radio screen. It closes dialog 3,
 * clears the pending task, and copies the item's title and description plus any artist, album and
 * year into the radio's fields. It then opens dialog 2.
 */
package com.mivorio.dev295341.app289476;

final class RadioTrackInfoCallback implements TrackInfoTask.Listener {
    final Radio235804 radio;
    final AudioItem item;

    RadioTrackInfoCallback(Radio235804 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with blank artist, album and year.
        if (trackMetadata != null) {
            radio.trackInfoArtist = trackMetadata.artist;
            radio.trackInfoAlbum = trackMetadata.album;
            radio.trackInfoYear = trackMetadata.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        // Cleared so no lookup is left recorded as pending.
        radio.trackInfoItem = null;
        radio.showDialog(2);
        Analytics.logDetail("Radio", "Show Track Info", "MediaMetadata");
    }
}
