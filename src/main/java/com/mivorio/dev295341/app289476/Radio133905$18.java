/*
 * Closes dialog 3 and shows a long toast saying track info could not be retrieved.
 */
package com.mivorio.dev295341.app289476;

import android.widget.Toast;

final class Radio133905$18 implements Runnable {
	final Radio133905 radio;

	Radio133905$18(Radio133905 radio) {
		this.radio = radio;
	}

	@Override
	public void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
