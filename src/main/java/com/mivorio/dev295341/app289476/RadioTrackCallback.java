package com.mivorio.dev295341.app289476;

/**
 * Forwards fetched stream info to the Radio235804 instance for the captured item.
 */
final class RadioTrackCallback implements TrackInfoTask.Listener {
    final Radio235804 this$0;
    final AudioItem val$a;

    RadioTrackCallback(Radio235804 radio, AudioItem item) {
        this$0 = radio;
        val$a = item;
    }

    @Override
    public final void onTrackInfo(ShoutcastInfo shoutcastinfo) {
        this$0.showTrackInfo(val$a, shoutcastinfo);
    }

    @Override
    public final void onTrackInfoFailed() {
        // The failing address is kept, so the next request for it skips the lookup.
        this$0.lastBadTrackHtml = val$a.uri;
        this$0.showTrackInfo(val$a, ShoutcastInfo.empty());
    }
}
