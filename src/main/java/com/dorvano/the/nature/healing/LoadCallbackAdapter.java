/*
 * Forwards a stream-info task's results for one AudioItem to the Radio125251 activity: Shoutcast
 * info goes to showTrackInfo with that item, and some errors store the info URL in the activity's
 * lastHtml field.
 */
package com.dorvano.the.nature.healing;

final class LoadCallbackAdapter implements StreamInfoTask.TrackLoadListener {

    final Radio125251 radio;
    final AudioItem item;

    LoadCallbackAdapter(Radio125251 activity, AudioItem audioItem) {

        radio = activity;
        item = audioItem;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {

        radio.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onError(String infoUrl, int errorType) {

        // Only error types -3 and -1 keep the URL
        switch (errorType) {

            case -3:
            case -1:
                radio.lastHtml = infoUrl;
                break;
        }
    }
}
