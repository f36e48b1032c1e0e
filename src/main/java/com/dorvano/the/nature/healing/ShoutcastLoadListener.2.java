/*
 * Handles a Shoutcast lookup for one AudioItem: a ShoutcastInfo goes to the radio's showTrackInfo,
 * and the raw HTML is kept in lastHtml only for statuses -3 and -1.
 */
package com.dorvano.the.nature.healing;

final class ShoutcastLoadListener implements ResultListener {

    final Radio254133 radio;
    final AudioItem item;

    ShoutcastLoadListener(Radio254133 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        radio.showTrackInfo(item, info);
    }

    @Override
    public final void onResult(String html, int status) {
        if (status == -3 || status == -1)
            radio.lastHtml = html;
    }

}
