/*
 * Shows the track-info dialog for one AudioItem using only its title and description, clearing the
 * artist, album, year and shoutcast fields, and logs an analytics event labelled as an asset file
 * descriptor error. Unlike the metadata path, refreshTrackInfoLayout runs before the fields are
 * filled and before showingTrackInfo becomes true.
 */
package com.mivorio.dev295341.app289476;

final class Radio235805$17 implements Runnable {
    final Radio235805 radio;
    final AudioItem item;
    
    Radio235805$17(final Radio235805 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        Radio235805$17.this.radio.removeDialog(3);
        Radio235805$17.this.radio.stopRefreshSpinner();
        Radio235805$17.this.radio.refreshTrackInfoLayout();
        Radio235805$17.this.radio.trackInfoTitle = item.title;
        Radio235805$17.this.radio.trackInfoArtist = "";
        Radio235805$17.this.radio.trackInfoAlbum = "";
        Radio235805$17.this.radio.trackInfoYear = "";
        Radio235805$17.this.radio.trackInfoShoutcast = "";
        Radio235805$17.this.radio.trackInfoDescription = item.description;
        Radio235805$17.this.radio.updateTrackInfoText();
        Radio235805$17.this.radio.showingTrackInfo = true;
        Radio235805$17.this.radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
