/*
 * Hands the status of an item's live stream to Radio125540.showTrackInfo. On an error it records
 * the stream URL in lastBadHtml, but only for codes -1 and -3.
 */
package com.dorvano.the.nature.healing;

final class Radio125540TrackLoadListener implements StreamInfoTask.TrackLoadListener
{
    final Radio125540 outer;
    final AudioItem item;

    Radio125540TrackLoadListener(Radio125540 radio, AudioItem item)
    {
        this.outer = radio;
        this.item = item;
    }

    @Override
    public final void onError(String result, int code)
    {
        // Codes -1 and -3 mean the server did answer about this stream; -2, -4 and any other code
        // change nothing.
        if (code == -3)
        {
            this.outer.lastBadHtml = result;
            return;
        }
        if (code == -1)
        {
            this.outer.lastBadHtml = result;
            return;
        }
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info)
    {
        // After any failure this still runs, with ShoutcastInfo.empty(), because StreamInfoTask
        // calls it after onError.
        this.outer.showTrackInfo(this.item, info);
    }
}
