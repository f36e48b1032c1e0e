/*
 * Sends a stream's Shoutcast info for one item to radio.showTrackInfo; on error with i of -3 or -1
 * it stores s in lastCheckedUrl, and any other i changes nothing.
 */
package com.dorvano.the.nature.healing;

final class Radio125241TrackLoadListener implements StreamInfoTask.TrackLoadListener {
    Radio125241TrackLoadListener(Radio125241 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
        radio.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onError(String s, int i) {
        if (i == -3 || i == -1) {
            radio.lastCheckedUrl = s;
        }
    }

    final Radio125241 radio;
    final AudioItem item;
}
