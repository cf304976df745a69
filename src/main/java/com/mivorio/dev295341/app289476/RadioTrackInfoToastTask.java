package com.mivorio.dev295341.app289476;

import android.widget.Toast;

final class RadioTrackInfoToastTask implements Runnable {
    final Radio235804 this$0;

    RadioTrackInfoToastTask(Radio235804 radio) {
        this$0 = radio;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
