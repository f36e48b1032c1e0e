/*
 * Runnable that opens dialog 2 for one item with only its own title and description. It removes
 * dialog 3 and clears the pending lookup, fills the fields, resets the scroll offset and sets
 * showingTrackInfo before calling showDialog(2).
 */
package com.dorvano.the.nature.healing;

final class Radio125325ShowTrackInfoRunnable implements Runnable {
    final Radio125325 radio;
    final AudioItem item;

    Radio125325ShowTrackInfoRunnable(Radio125325 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio125325.clearPendingTrackInfo(radio);
        // In this order removeTrackInfoDialog runs before the fields and the flag are updated, unlike in
        // Radio125325TrackInfoCallback.
        Radio125325.removeTrackInfoDialog(radio);
        radio.trackInfoTitle = item.title;
        // Artist, album, year and Shoutcast are set to empty strings rather than left as they
        // were, so no earlier track's data appears.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio125325.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
