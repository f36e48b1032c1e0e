/*
 * Runnable that shows Radio125450's track-info dialog for one AudioItem with no lookup result,
 * using only the item's title and description.
 */
package com.dorvano.the.nature.healing;

final class Radio125450ShowTrackInfoRunnable implements Runnable {
    final Radio125450 radio;
    final AudioItem item;

    Radio125450ShowTrackInfoRunnable(Radio125450 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio125450.clearPendingTrackInfo(radio);
        // The old track-info dialog goes before the fields are rewritten; the callback variant
        // removes it afterwards.
        Radio125450.removeTrackInfoDialog(radio);
        radio.trackInfoTitle = item.title;

        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio125450.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
