/*
 * Removes dialog 3 and shows a long toast saying that track info could not be retrieved.
 */
package com.mivorio.dev295341.app289476;

import android.widget.Toast;

final class Radio235800$18 implements Runnable {
	
	final Radio235800 radio;
	
	Radio235800$18(Radio235800 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
