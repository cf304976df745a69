/*
 * Fills Radio235805's track-info fields for one AudioItem from retrieved metadata and then opens
 * dialog 2. The title and description always come from the item. Artist, album and year come from
 * the metadata, or become empty strings when it is null, and the shoutcast field is always
 * cleared. The fields are set before updateTrackInfoText and before showingTrackInfo is set, and
 * dialog 3 is removed first.
 */
package com.mivorio.dev295341.app289476;

final class Radio235805$16 implements MetadataCallback {
    final Radio235805 radio;
    final AudioItem item;
    
    Radio235805$16(final Radio235805 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onMetadataRetrieved(final TrackMetadata metadata) {
        Radio235805$16.this.radio.removeDialog(3);
        Radio235805$16.this.radio.stopRefreshSpinner();
        Radio235805$16.this.radio.trackInfoTitle = item.title;
        if (metadata != null) {
            Radio235805$16.this.radio.trackInfoArtist = metadata.artist;
            Radio235805$16.this.radio.trackInfoAlbum = metadata.album;
            Radio235805$16.this.radio.trackInfoYear = metadata.year;
        }
        else {
            Radio235805$16.this.radio.trackInfoArtist = "";
            Radio235805$16.this.radio.trackInfoAlbum = "";
            Radio235805$16.this.radio.trackInfoYear = "";
        }
        Radio235805$16.this.radio.trackInfoShoutcast = "";
        Radio235805$16.this.radio.trackInfoDescription = item.description;
        Radio235805$16.this.radio.updateTrackInfoText();
        Radio235805$16.this.radio.showingTrackInfo = true;
        Radio235805$16.this.radio.refreshTrackInfoLayout();
        Radio235805$16.this.radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
