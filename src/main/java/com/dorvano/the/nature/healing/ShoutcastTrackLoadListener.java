package com.dorvano.the.nature.healing;

// Receives the result of loading shoutcast information for a track item.
/* package */ final class ShoutcastTrackLoadListener implements StreamInfoTask.TrackLoadListener {
    final Radio125421 radio;
    final AudioItem item;
    /* package */ ShoutcastTrackLoadListener(Radio125421 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    // Show the track info for the item with the loaded shoutcast info.
    @Override
    public final void onShoutcastInfo(ShoutcastInfo trackInfo) {
        // Called by StreamInfoTask with the loaded info; the display itself is done by the radio.
        radio.showTrackInfo(item, trackInfo);
    }

    // Keep the retrieved html string for errors -3 and -1.
    @Override
    public final void onError(String html, int error) {
        // Only errors -3 and -1 keep the page text; other error codes leave lastHtml unchanged.
        if(error == -3 || error == -1) {
            radio.lastHtml = html;
        }
    }
}
