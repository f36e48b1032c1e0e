/*
 * Relays a stream info lookup for one item to Radio125500: results go to showTrackInfo, and on
 * codes -3 or -1 the first argument goes to lastBad7Html, which isNotLastBadUrl checks.
 */
package com.dorvano.the.nature.healing;

final class Radio125500TrackLoadListener implements  StreamInfoTask.TrackLoadListener {
    final  AudioItem item;
    final  Radio125500 radio;

    Radio125500TrackLoadListener(Radio125500 radio, AudioItem audioItem) {
        this.radio = radio;
        item = audioItem;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutCastInfo)
    { radio.showTrackInfo(item, shoutCastInfo); }

    @Override
    public final void onError(String jsonStatus,  int resultCode) {
        if ((-3   == resultCode) ||
            (-1 == resultCode))
        {
            radio.lastBad7Html = jsonStatus;
            return;
        }
    }
}
