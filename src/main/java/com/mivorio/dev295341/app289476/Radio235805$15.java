/*
 * Passes the result of a remote track-info lookup for one AudioItem on to Radio235805. A result
 * goes to showTrackInfo, and for error code -3 or -1 the returned text is kept in lastBadHtml.
 */
package com.mivorio.dev295341.app289476;

final class Radio235805$15 implements RemoteTrackInfoTask.ResultListener {
    final Radio235805 radio;
    final AudioItem item;

    Radio235805$15(final Radio235805 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onResult(final ShoutcastInfo sc) {
        Radio235805$15.this.radio.showTrackInfo(item, sc);
    }
    
    @Override
    public final void onError(final String s, final int errorCode) {
        // Any other error code is dropped.
        if (errorCode == -3 || errorCode == -1) {
            Radio235805$15.this.radio.lastBadHtml = s;
        }
    }
}
