/*
 * Listener for a remote track-info lookup on one AudioItem. A result is passed with the radio and
 * item to Radio235799.access$2900.
 */
package com.mivorio.dev295341.app289476;

final class Radio235799$15 implements RemoteTrackInfoTask.ResultListener {
	
	final Radio235799 radio;
	final AudioItem item;
	
	Radio235799$15(Radio235799 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onInfoReceived(ShoutcastInfo shoutcastInfo) {
		Radio235799.access$2900(radio, item, shoutcastInfo);		
	}

	@Override
	public final void onError(String html, int status) {
		// Only statuses -3 and -1 keep the html in radio.lastBadHtml; other errors are ignored.
		switch (status) {
		case -3:
		case -1:
			radio.lastBadHtml = html;
			break;
		}
	}
}
