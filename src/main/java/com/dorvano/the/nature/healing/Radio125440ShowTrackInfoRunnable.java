/*
 * Runnable that opens Radio125440's track-info dialog for one AudioItem without lookup data. Title
 * and description come from the item, and the other four trackInfo fields are blanked.
 */
package com.dorvano.the.nature.healing;

final class Radio125440ShowTrackInfoRunnable implements Runnable {

    final Radio125440 radio;
    final AudioItem item;

    Radio125440ShowTrackInfoRunnable(Radio125440 context, AudioItem item) {
        this.radio = context;
        this.item = item;
    }

    @Override
    public final void run() {

        radio.removeDialog(3);
        Radio125440.clearPendingTrackInfo(radio);

        // Removed before the fields change here, while the TrackInfoCallback removes it after
        // them; showDialog(2) follows either way.
        Radio125440.removeTrackInfoDialog(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";

        radio.trackInfoDescription = item.description;

        Radio125440.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
