/*
 * A listener that passes a shoutcast result on to showTrackInfo. On error codes -3 and -1 it falls
 * through to store the HTML on the radio; other codes are ignored.
 */
package com.mivorio.dev295341.app289476;

final class TrackInfoResultListener implements ShoutcastInfoLoader.ResultListener {
    final Radio133910 radio;
    final AudioItem item;

    TrackInfoResultListener(Radio133910 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        this.radio.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String html, int errorCode) {
        switch(errorCode) {
            case -3:
            case -1:
                this.radio.lastBadTrackInfoHtml = html;
            default:
                return;
        }

    }
}
