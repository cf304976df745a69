/*
 * Listens for the result of a remote track-info request: a result opens the track-info dialog, and
 * some error codes store the returned HTML on the radio.
 */
package com.mivorio.dev295341.app289476;

final class Radio133896$15
    implements RemoteTrackInfoTask.ResultListener
{
  final Radio133896 radio;
  final AudioItem track;

  Radio133896$15(Radio133896 radio, AudioItem track)
  {
    this.radio = radio;
    this.track = track;
  }

  @Override
  public final void onResult(ShoutcastInfo info)
  {
    Radio133896.showTrackInfoDialog(radio, track, info);
  }

  @Override
  public final void onError(String html, int httpStatusCode)
  {
    // Only codes -1 and -3 store the HTML; every other code is ignored.
    switch (httpStatusCode) {
    case -1:
    case -3:
      radio.lastBadTrackInfoHtml = html;
    }
  }
}
