/*
 * Removes dialog 3 and shows a long toast, since duration 1 is Toast.LENGTH_LONG, saying track
 * info is unavailable.
 */
package com.mivorio.dev295341.app289476;

import android.widget.Toast;

final class Radio235803$18
    implements Runnable
{

    final Radio235803 radio;

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }

    Radio235803$18(Radio235803 radio)
    {
        this.radio = radio;
    }
}
