/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.mivorio.dev295341.app289476;

import android.widget.Toast;

final class Radio235799$18 implements Runnable {
	
	final Radio235799 radio;
	
	Radio235799$18(Radio235799 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
