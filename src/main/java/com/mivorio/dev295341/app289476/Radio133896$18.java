/*
 * Runnable that closes the track-info progress dialog and shows a long toast saying the track info
 * could not be obtained.
 */
package com.mivorio.dev295341.app289476;

import android.widget.Toast;

final class Radio133896$18
    implements Runnable
{
  final Radio133896 radio;

  Radio133896$18(Radio133896 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
    radio.removeDialog(R.id.dialog_track_info_progress);
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
