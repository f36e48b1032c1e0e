/*
 * Runnable that opens Radio125460's track-info dialog for the AudioItem given as curTrackItem. It
 * uses only the item's title and description and blanks artist, album, year and shoutcast.
 */
package com.dorvano.the.nature.healing;

final class Radio125460ShowTrackInfoRunnable implements Runnable {

    final Radio125460 radio;
    final AudioItem audioItem;

    Radio125460ShowTrackInfoRunnable(Radio125460 radio, AudioItem curTrackItem) {
        this.radio = radio;
        audioItem = curTrackItem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio125460.clearPendingTrackInfo(radio);
        // Runs before the fields are set, unlike in the callback variant, where it follows them.
        Radio125460.removeTrackInfoDialog(radio);
        radio.trackInfoTitle = audioItem.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = audioItem.description;
        Radio125460.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
