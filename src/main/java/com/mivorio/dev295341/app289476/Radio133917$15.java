/*
 * Hands the stream info result for one audio item to the radio for display, and on status codes -3
 * or -1 stores the returned HTML in lastInvalidHtml; other codes are ignored.
 */
package com.mivorio.dev295341.app289476;

final class Radio133917$15 implements StreamInfoTask.ResultListener {
	/** The audio item requested. */
	final AudioItem item;
	/** The radio */
	final Radio133917 radio;

	Radio133917$15(Radio133917 owner, AudioItem audioItem) {
		radio = owner;
		item = audioItem;
	}

	@Override
	public void onResult(DownloadResult result) {
		radio.showTrackInfo(item, result);
	}

	@Override
	public void onStatus(String html, int ret) {
		switch (ret) {
		case - 3:
		case - 1:
			radio.lastInvalidHtml = html;
			break;
		}
	}
}
