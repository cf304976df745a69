/*
 * Receives the outcome of a ShoutcastInfoTask for one audio item: a result is passed to
 * displayTrackInfo with that item.
 */
package com.mivorio.dev295341.app289476;

final class Radio235803$15 implements ShoutcastInfoTask.ResultListener
{

    final Radio235803 radio;
    final AudioItem audioItem;

    @Override
    public final void onResult(ShoutcastInfo info)
    {
        radio.displayTrackInfo(audioItem, info);
    }

    @Override
    public final void onError(String html, int code)
    {
        // Only codes -1 and -3 keep the returned html in lastBadTrackInfoHtml; every other code is
        // ignored.
        switch(code)
        {
        case -1: 
        case -3: 
            radio.lastBadTrackInfoHtml = html;
            return;
        }
    }

    Radio235803$15(Radio235803 radio, AudioItem item)
    {
        this.radio = radio;
        audioItem = item;
    }
}
