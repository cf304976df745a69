package com.mivorio.dev295341.app289476;

/**
 * Forwards fetched stream info to the Radio235804 instance for the captured item.
 */
final class RadioTrackCallback implements ShoutcastInfoFetcher.ResultListener {
    final Radio235804 this$0;
    final AudioItem val$a;

    RadioTrackCallback(Radio235804 radio, AudioItem item) {
        this$0 = radio;
        val$a = item;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastinfo) {
        Radio235804.access$2900(this$0, val$a, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -1 and -3 keep the error text. Every other code is ignored.
        switch (i) {
            default:
                break;

            case -1:
            case -3:
                this$0.lastBadTrackHtml = s;
                break;
        }
    }
}
