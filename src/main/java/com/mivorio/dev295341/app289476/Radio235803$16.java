/*
 * Fills the radio's track-info fields when media metadata arrives for one audio item and then
 * shows dialog 2. Title and description come from the item, while artist, album and year come from
 * the metadata, or are blank when it is null. The Shoutcast field is always cleared, and an
 * analytics event is logged.
 */
package com.mivorio.dev295341.app289476;

final class Radio235803$16
    implements MetadataCallback
{

    final Radio235803 radio;
    final AudioItem audioItem;

    @Override
    public final void onMetadata(MediaMetadata metadata)
    {
        radio.removeDialog(3);
        radio.cancelTrackInfo();
        radio.trackInfoTitle = audioItem.title;
        if (metadata != null)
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
        radio.trackInfoDescription = audioItem.description;
        radio.setupTrackInfoText();
        radio.showingTrackInfo = true;
        // Runs after the text fields are set and showingTrackInfo is true, just before the dialog
        // is shown.
        radio.setupTrackInfoStream();
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }

    Radio235803$16(Radio235803 radio, AudioItem item)
    {
        this.radio = radio;
        audioItem = item;
    }
}
