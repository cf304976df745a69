/*
 * A metadata callback that fills Radio133910's track-info fields and shows dialog 2 in place of
 * dialog 3. The title and description always come from the item, while artist, album and year come
 * from the metadata.
 */
package com.mivorio.dev295341.app289476;

final class TrackInfoMetadataCallback implements MetadataCallback {
    final Radio133910 radio;
    final AudioItem item;

    TrackInfoMetadataCallback(Radio133910 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        this.radio.removeDialog(3);
        this.radio.dismissTrackInfoDialog();
        this.radio.trackInfoTitle = this.item.title;
        if(metadata != null) {
            this.radio.trackInfoArtist = metadata.artist;
            this.radio.trackInfoAlbum = metadata.album;
            this.radio.trackInfoYear = metadata.year;
            // The shoutcast field is blanked in both branches.
            this.radio.trackInfoShoutcast = "";
            this.radio.trackInfoDescription = this.item.description;
        }
        else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
            this.radio.trackInfoShoutcast = "";
            this.radio.trackInfoDescription = this.item.description;
        }

        this.radio.updateTrackInfoViews();
        this.radio.showingTrackInfo = true;
        this.radio.prepareTrackInfoDialog();
        this.radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
