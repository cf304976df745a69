/*
 * Removes dialog 3 from Radio235805 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev295341.app289476;

import android.widget.Toast;

final class Radio235805$18 implements Runnable {
    final Radio235805 radio;
    
    Radio235805$18(final Radio235805 radio) {
        this.radio = radio;
    }
    
    @Override
    public final void run() {
        Radio235805$18.this.radio.removeDialog(3);
        Toast.makeText(Radio235805$18.this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
