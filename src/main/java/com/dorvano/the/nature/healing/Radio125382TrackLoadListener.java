/*
 * Handles the outcome of a StreamInfoTask load for one AudioItem: ShoutcastInfo goes with the item
 * to radio.showTrackInfo, and failure text may be kept in lastBadHtml.
 */
package com.dorvano.the.nature.healing;

final class Radio125382TrackLoadListener implements com.dorvano.the.nature.healing.StreamInfoTask.TrackLoadListener
{
    final com.dorvano.the.nature.healing.Radio125382 radio;
    final com.dorvano.the.nature.healing.AudioItem item;

    Radio125382TrackLoadListener(com.dorvano.the.nature.healing.Radio125382 radio, com.dorvano.the.nature.healing.AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo(com.dorvano.the.nature.healing.ShoutcastInfo info)
    {
        radio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int errorId)
    {
        // Only codes -3 and -1 store html; with any other code, say -2, lastBadHtml keeps its
        // earlier value.
        switch(errorId)
        {
        case -3:
        case -1:
            radio.lastBadHtml = html;
        }
    }

}
