/*
 * Receives remote track-info results: parsed Shoutcast info goes on to showTrackInfo.
 */
package com.mivorio.dev295341.app289476;

final class TrackInfoResultListener implements
		RemoteTrackInfoTask.ResultListener {
	
	final Radio133906 radio;
	final AudioItem item;

	TrackInfoResultListener(Radio133906 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(ShoutcastInfo shoutcastInfo) {
		this.radio.showTrackInfo(this.item, shoutcastInfo);
	}

	@Override
	public final void onResponse(String trackInfoHtml, int responseCode) {
		// Only codes -3 and -1 store the raw HTML; any other code discards it.
		if (responseCode == -3
				|| responseCode == -1) {
			// Keep the server response when it is not usable track info
			this.radio.lastBadTrackInfoHtml = trackInfoHtml;
		}
	}
}
