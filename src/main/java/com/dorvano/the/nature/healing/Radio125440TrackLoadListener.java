/*
 * Routes StreamInfoTask results for one AudioItem to Radio125440: ShoutcastInfo goes to
 * loadTrackInfo, and error text is kept in lastBadHtml for codes -3 and -1 only.
 */
package com.dorvano.the.nature.healing;

final class Radio125440TrackLoadListener implements StreamInfoTask.TrackLoadListener {
    final Radio125440 radio;
    final AudioItem item;

    Radio125440TrackLoadListener(Radio125440 context, AudioItem item) {
        super();
        this.radio = context;
        this.item = item;
    }

    @Override public final void onShoutcastInfo(ShoutcastInfo info) {
        radio.loadTrackInfo(item, info);
    }

    @Override public final void onError(String bad, int statusCode) {
        if (statusCode == -3 || statusCode == -1) radio.lastBadHtml = bad;
    }
}
