/*
 * Closes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.mivorio.dev295341.app289476;

import android.widget.Toast;

final class RadioTrackInfoToastTask implements Runnable {
    final Radio235804 radio;

    RadioTrackInfoToastTask(Radio235804 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
