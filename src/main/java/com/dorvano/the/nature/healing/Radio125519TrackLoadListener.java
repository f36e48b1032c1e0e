/*
 * Relays a stream info lookup for one item to a Radio125519: results go to showTrackInfo, and on
 * codes -3 or -1 the first argument is stored in lastLoadedUrl.
 */
package com.dorvano.the.nature.healing;

final class Radio125519TrackLoadListener implements StreamInfoTask.TrackLoadListener {
    
    private final Radio125519 radio;
    private final AudioItem item;

    Radio125519TrackLoadListener(final Radio125519 act, final AudioItem argItem) {
        radio = act;
        item = argItem;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo meta) {
        radio.showTrackInfo(item, meta);
    }

    @Override
    public final void onError(String resource, int errorID) {

        if(errorID == -3
                || errorID == -1) {

            radio.lastLoadedUrl = resource;
        }
    }
}
