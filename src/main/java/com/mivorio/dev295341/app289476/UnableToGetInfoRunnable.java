/*
 * Removes dialog 3, then shows the unable_to_get_track_info string in a long toast on the radio
 * activity.
 */
package com.mivorio.dev295341.app289476;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
	final Radio235801 radio;
	UnableToGetInfoRunnable(Radio235801 radio) {
		this.radio = radio;
	}
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
