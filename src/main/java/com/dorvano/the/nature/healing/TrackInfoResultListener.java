package com.dorvano.the.nature.healing;

/**
 * An object notified of the result of loading metadata about the
 * files being played.
 */
final class TrackInfoResultListener implements StreamInfoTask.TrackLoadListener {

    final Radio125430 radio;
    final AudioItem item;

    TrackInfoResultListener(Radio125430 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String url, int responseCode) {
        // Responses -3 and -1 record the URL as lastBadHtml. All other codes are ignored.
        switch (responseCode) {
            case -3:
            case -1:
                radio.lastBadHtml = url;
            default:
        }
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
        // Track info is shown only once the metadata has loaded.
        radio.showTrackInfo(item, info);
    }
}
