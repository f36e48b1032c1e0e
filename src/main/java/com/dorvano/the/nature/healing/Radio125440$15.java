package com.dorvano.the.nature.healing;

final class Radio125440$15 implements StreamInfoTask.TrackLoadListener {
    final Radio125440 radio;
    final AudioItem item;

    Radio125440$15(Radio125440 context, AudioItem item) {
        super();
        this.radio = context;
        this.item = item;
    }

    @Override public final void onInfoLoaded(ShoutcastInfo info) {
        Radio125440.access$3100(radio, item, info);
    }

    /**
     * The failing content is kept only for status codes -3 and -1. Other failures are ignored.
     */
    @Override public final void onLoadFailed(String bad, int statusCode) {
        if (statusCode == -3 || statusCode == -1) radio.lastBadHtml = bad;
    }
}
