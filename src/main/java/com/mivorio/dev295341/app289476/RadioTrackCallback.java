package com.mivorio.dev295341.app289476;

/**
 * Forwards fetched stream info to the Radio235804 instance for the captured item.
 */
final class RadioTrackCallback implements TrackInfoTask.Listener {
    final Radio235804 radio;
    final AudioItem item;

    RadioTrackCallback(Radio235804 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(ShoutcastInfo info) {
        radio.showTrackInfo(item, info);
    }

    @Override
    public final void onTrackInfoFailed() {
        // The failing address is kept, so the next request for it skips the lookup.
        radio.lastBadTrackHtml = item.uri;
        radio.showTrackInfo(item, ShoutcastInfo.empty());
    }
}
