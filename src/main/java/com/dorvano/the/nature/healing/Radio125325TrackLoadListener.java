/*
 * Listener for a stream lookup on one item. A result is handed to the radio's showTrackInfo; for
 * error codes -3 and -1 the html is kept in lastBadHtml.
 */
package com.dorvano.the.nature.healing;

final class Radio125325TrackLoadListener implements StreamInfoTask.TrackLoadListener {
    final Radio125325 radio;
    final AudioItem item;

    Radio125325TrackLoadListener(Radio125325 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
        radio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int errorCode) {
        switch (errorCode) {
            case -3:
            case -1:
                radio.lastBadHtml = html;
                return;

            // Codes -4, -2 and any other value return without storing anything.
            case -4:
            case -2:
            default:
                return;
        }
    }
}
