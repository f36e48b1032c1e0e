/*
 * Passes StreamInfoTask results for one AudioItem to Radio125460: ShoutcastInfo goes to
 * showTrackInfo, and error text goes to lastBadHtml.
 */
package com.dorvano.the.nature.healing;

final class Radio125460TrackLoadListener implements StreamInfoTask.TrackLoadListener {

    final Radio125460 radio;
    final AudioItem audioItem;

    Radio125460TrackLoadListener(Radio125460 radio, AudioItem curTrackItem) {
        this.radio = radio;
        audioItem = curTrackItem;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
        radio.showTrackInfo(audioItem, shoutcastInfo);
    }

    @Override
    public final void onError(String json, int status) {
        // Only -3 and -1 store the text; other codes leave lastBadHtml unchanged.
        switch (status) {
            case -3:
            case -1:
                radio.lastBadHtml = json;
                break;
        }
    }
}
