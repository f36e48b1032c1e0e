package com.dorvano.the.nature.healing;

/**
 * Track load callback for one audio item; on success passes the stream info to the activity for
 * that item.
 */
final class Radio125500TrackLoadListener implements  StreamInfoTask.TrackLoadListener {
    final  AudioItem item;
    final  Radio125500 this$0;

    Radio125500TrackLoadListener(Radio125500 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        item = audioItem;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutCastInfo)
    { this$0.showTrackInfo(item, shoutCastInfo); }

    @Override
    public final void onError(String jsonStatus,  int resultCode) {
        // Only result codes -3 and -1 keep the returned text; other failures are ignored.
        if ((-3   == resultCode) ||
            (-1 == resultCode))
        {
            this$0.lastBad7Html = jsonStatus;
            return;
        }
    }
}
