/*
 * Fallback used when a track's metadata cannot be read. It closes dialog 3 and clears the pending
 * lookup. It then fills the track-info fields with only the item's title and description, resets
 * scrolling, opens dialog 2 and logs the error case.
 */
package com.mivorio.dev295341.app289476;

final class RadioTrackInfoErrorTask implements Runnable {
    final Radio235804 radio;
    final AudioItem item;

    RadioTrackInfoErrorTask(Radio235804 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.logDetail("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
