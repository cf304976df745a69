/*
 * Callback for loaded track metadata that removes dialog 3, resets the track-info fields and fills
 * them from the item and the metadata, then refreshes the fields, marks the info as showing, stops
 * loading, shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev295341.app289476;

final class Radio235802$16 implements MetadataCallback {
    final Radio235802 radio;
    final AudioItem item;
    
    Radio235802$16(Radio235802 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata)
    {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year left as empty strings.
        if(metadata != null)
        {
            radio.trackInfoArtist = metadata.artist;
            radio.trackInfoAlbum = metadata.album;
            radio.trackInfoYear = metadata.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoFields();
        radio.showingTrackInfo = true;
        radio.stopTrackInfoLoading();
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
