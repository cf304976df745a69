/*
 * Callback that fills the radio's track-info fields from track metadata and the track's own title
 * and description, replaces the progress dialog with the track-info dialog, and logs an analytics
 * event.
 */
package com.mivorio.dev295341.app289476;

final class Radio133896$16
    implements MetadataCallback
{
  final Radio133896 radio;
  final AudioItem track;

  Radio133896$16(Radio133896 radio, AudioItem track)
  {
    this.radio = radio;
    this.track = track;
  }

  @Override
  public final void onMetadata(TrackMetadata metadata)
  {
    radio.removeDialog(R.id.dialog_track_info_progress);
    Radio133896.clearTrackInfo(radio);
    radio.trackInfoTitle = track.title;
    // Null metadata gives empty artist, album and year, so the dialog shows blanks for those
    // fields.
    if (metadata != null) {
      radio.trackInfoArtist = metadata.artist;
      radio.trackInfoAlbum = metadata.album;
      radio.trackInfoYear = metadata.year;
    } else {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = track.description;
    // The views are filled before showDialog, so the dialog opens with this track's values;
    // resetTrackInfoState runs after the fields are set here.
    Radio133896.updateTrackInfoViews(radio);
    radio.showingTrackInfo = true;
    Radio133896.resetTrackInfoState(radio);
    radio.showDialog(R.id.dialog_track_info);
    Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
  }
}
