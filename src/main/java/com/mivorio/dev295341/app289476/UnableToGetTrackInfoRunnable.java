/*
 * A Runnable that removes dialog 3 and shows a toast saying track info is unavailable; duration 1
 * is Toast.LENGTH_LONG.
 */
package com.mivorio.dev295341.app289476;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
    final Radio133910 radio;

    UnableToGetTrackInfoRunnable(Radio133910 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
