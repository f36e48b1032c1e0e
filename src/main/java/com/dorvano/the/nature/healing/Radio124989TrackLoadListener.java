/*
 * Hands a stream's Shoutcast info for one item to the screen's showTrackInfo, and keeps an error's
 * body only for codes -3 and -1.
 */
package com.dorvano.the.nature.healing;

final class Radio124989TrackLoadListener implements com.dorvano.the.nature.healing.StreamInfoTask.TrackLoadListener
{
    
    final Radio124989 radio;
    final AudioItem item;
    
    Radio124989TrackLoadListener(final Radio124989 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onShoutcastInfo(final ShoutcastInfo info)
    {
        radio.showTrackInfo(this.item, info);
    }
    
    @Override
    public final void onError(String body, int code)
    {
        // Any other code is dropped and lastBadHtml keeps its value.
        if (code != -3 && code != -1)
        {
            return;
        }
        radio.lastBadHtml = body;
    }
}
