/*
 * Forwards a stream's Shoutcast info for one item to owner.showTrackInfo; an error records its
 * content in lastBadHtml only for status -3 or -1, and other statuses are ignored.
 */
package com.dorvano.the.nature.healing;

final class Radio125211TrackLoadListener implements StreamInfoTask.TrackLoadListener {
    final Radio125211 owner;
    final AudioItem item;

    Radio125211TrackLoadListener(Radio125211 radio125211, AudioItem audioItem) {
        owner = radio125211;
        item = audioItem;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String content, int statusCode) {
        if (statusCode == -3 || statusCode == -1) {
            owner.lastBadHtml = content;
        }
    }
}
