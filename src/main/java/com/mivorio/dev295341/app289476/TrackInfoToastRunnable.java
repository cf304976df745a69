package com.mivorio.dev295341.app289476;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying track info could not be fetched, using radio as
 * the Context.
 */
final class TrackInfoToastRunnable implements Runnable {
	final Radio133906 radio;

	TrackInfoToastRunnable(Radio133906 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
