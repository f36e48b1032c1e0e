/*
 * Forwards StreamInfoTask results for one AudioItem to Radio125450: ShoutcastInfo goes to
 * showTrackInfo, and error text goes to lastHtml.
 */
package com.dorvano.the.nature.healing;

final class Radio125450TrackLoadListener implements StreamInfoTask.TrackLoadListener {
    final Radio125450 radio;
    final AudioItem item;

    Radio125450TrackLoadListener(Radio125450 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
        radio.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onError(String optionalMessage, int trackInfoError) {
        // Only -1 and -3 store the message; any other code, for example 0, leaves lastHtml as it
        // was.
        switch (trackInfoError) {
            case -1:
            case -3:
                radio.lastHtml = optionalMessage;
                break;
        }
    }
}
