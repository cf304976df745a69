/*
 * A Runnable for when the track's metadata could not be read. It fills Radio133910's track-info
 * fields with only the item's title and description, blanks artist, album, year and shoutcast,
 * refreshes the views and shows dialog 2 in place of dialog 3.
 */
package com.mivorio.dev295341.app289476;

final class TrackInfoErrorRunnable implements Runnable {
    final Radio133910 radio;
    final AudioItem item;

    TrackInfoErrorRunnable(Radio133910 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.dismissTrackInfoDialog();
        this.radio.prepareTrackInfoDialog();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.updateTrackInfoViews();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
