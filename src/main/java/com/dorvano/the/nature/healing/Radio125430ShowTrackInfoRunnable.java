/*
 * Fills the radio's track-info fields from the item alone, keeping its title and description and
 * blanking artist, album, year and the shoutcast text. Before that it removes dialog 3 and any
 * pending or shown track-info dialog. Then it flags the info as showing and opens dialog 2.
 */
package com.dorvano.the.nature.healing;

final class Radio125430ShowTrackInfoRunnable implements Runnable {

    final Radio125430 radio;
    final AudioItem item;

    Radio125430ShowTrackInfoRunnable(Radio125430 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio125430.clearPendingTrackInfo(radio);
        Radio125430.removeTrackInfoDialog(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio125430.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
