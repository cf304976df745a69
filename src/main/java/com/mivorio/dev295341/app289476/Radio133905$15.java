/*
 * Handles the result of a remote track-info request for one audio item: a result goes to
 * Radio133905 with the item.
 */
package com.mivorio.dev295341.app289476;

final class Radio133905$15 implements RemoteTrackInfoTask.ResultListener {
	final Radio133905 radio;
	final AudioItem item;

	Radio133905$15(Radio133905 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo i) {
	    Radio133905.access$2900(this.radio, this.item, i);
	}

	@Override
	public final void onError(String s, int i) {
		// Only error codes -3 and -1 store the message; other codes are ignored.
		if (i == -3 || i == -1) {
			radio.trackInfoError = s;
		}
	}
}
