package com.mivorio.dev295341.app289476;

/** Passes stream info results for a track on to the radio activity. */
final class TrackInfoResultListener implements StreamInfoTask.ResultListener {
	final Radio235801 radio;
	final AudioItem item;
	TrackInfoResultListener(Radio235801 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	/**
	 * Passes the item along so the activity knows which track the result belongs to.
	 */
	@Override
	public final void onResult(DownloadResult result) {
		Radio235801.access$2900(radio, item, result);
	}
	@Override
	public final void onError(String html, int response_code) {
		// only codes -3 and -1 keep the text
		switch (response_code) {
		case -3:
		case -1:
			// Overwrites any earlier text, so only the latest such error is kept.
			radio.lastBadHtml = html;
			break;
		default:
			break;
		}
	}
}
