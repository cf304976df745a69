/*
 * Runnable that removes dialog 3 and shows dialog 2 with only the item's title and description,
 * leaving artist, album, year and shoutcast empty. Unlike the metadata callback, it stops loading
 * before filling the fields, and it logs an analytics event labelled as an AssetFileDescriptor
 * error.
 */
package com.mivorio.dev295341.app289476;

final class Radio235802$17 implements Runnable{
	final Radio235802 radio;
    final AudioItem item;
    
	Radio235802$17(Radio235802 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.stopTrackInfoLoading();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoFields();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
	
}
