/*
 * Receives a ShoutcastInfoTask result for one audio item: on success it hands the info and the
 * item to showTrackInfo, and on an error it keeps the message only for codes -3 and -1.
 */
package com.mivorio.dev295341.app289476;

final class Radio235802$15 implements ShoutcastInfoTask.ResultListener {
    final Radio235802 radio;
    final AudioItem item;
    
    Radio235802$15(Radio235802 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastinfo)
    {
        radio.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        if(i == -3 || i == -1)
            radio.lastBadTrackInfoHtml = s;
    }
}
