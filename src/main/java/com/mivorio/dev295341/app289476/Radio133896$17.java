/*
 * Runnable that shows the track-info dialog with only the track's title and description, blanking
 * artist, album, year and Shoutcast text, and logs an analytics event.
 */
package com.mivorio.dev295341.app289476;

final class Radio133896$17
    implements Runnable
{
  final Radio133896 radio;
  final AudioItem track;

  Radio133896$17(Radio133896 radio, AudioItem track)
  {
    this.radio = radio;
    this.track = track;
  }

  @Override
  public final void run()
  {
    radio.removeDialog(R.id.dialog_track_info_progress);
    Radio133896.clearTrackInfo(radio);
    // Here resetTrackInfoState runs before the fields are assigned, unlike the metadata callback,
    // which calls it after updating the views.
    Radio133896.resetTrackInfoState(radio);
    radio.trackInfoTitle = track.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = track.description;
    Radio133896.updateTrackInfoViews(radio);
    radio.showingTrackInfo = true;
    radio.showDialog(R.id.dialog_track_info);
    Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
