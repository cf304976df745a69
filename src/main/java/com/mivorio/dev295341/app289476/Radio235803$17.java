/*
 * Shows the track-info dialog for one audio item when its metadata could not be read. Only the
 * item's title and description are filled in; artist, album, year and Shoutcast are blanked.
 * Unlike the metadata callback, it sets up the stream before filling in the text.
 */
package com.mivorio.dev295341.app289476;

final class Radio235803$17
    implements Runnable
{

    final Radio235803 radio;
    final AudioItem audioItem;

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.cancelTrackInfo();
        radio.setupTrackInfoStream();
        radio.trackInfoTitle = audioItem.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = audioItem.description;
        radio.setupTrackInfoText();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    Radio235803$17(Radio235803 radio, AudioItem item)
    {
        this.radio = radio;
        audioItem = item;
    }
}
