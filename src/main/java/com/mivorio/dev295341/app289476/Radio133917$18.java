/*
 * Closes dialog 3 and shows a long toast with the unable-to-get-track-info message, using the
 * radio as context.
 */
package com.mivorio.dev295341.app289476;

import android.widget.Toast;

final class Radio133917$18 implements Runnable {
	/** The radio */
	final Radio133917 radio;

	Radio133917$18(Radio133917 owner) {
		radio = owner;
	}

	@Override
	public void run() {
		// 3: track info progress dialog
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
