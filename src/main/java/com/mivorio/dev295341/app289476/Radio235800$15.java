/*
 * Forwards a remote track info result to the radio for display, and on a failure with status -3 or
 * -1 keeps the returned HTML in radio.lastBadHtml.
 */
package com.mivorio.dev295341.app289476;

// Receives the result of a remote track info request.
final class Radio235800$15 implements RemoteTrackInfoTask.ResultListener {
	
	final Radio235800 radio;
	final AudioItem item;
	
	Radio235800$15(Radio235800 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onResult(ShoutcastInfo info) {
		radio.updateTrackInfo(item, info);
	}
	
	@Override
	public final void onFailure(String html, int status) {
		if (status == -3 || status == -1)
			radio.lastBadHtml = html;
	}
}
