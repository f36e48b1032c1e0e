/*
 * Replaces the getting-track-info dialog with the track info dialog for one item, using only its
 * title and description; artist, album, year and Shoutcast text are set to the empty string.
 */
package com.dorvano.the.nature.healing;

final class Radio125241ShowTrackInfoRunnable implements Runnable {
    Radio125241ShowTrackInfoRunnable(Radio125241 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        radio.removeDialog(Radio125241.DIALOG_GETTING_TRACK_INFO);
        Radio125241.clearPendingTrackInfo(radio);
        // The old track info dialog is removed before the fields change, so the showDialog call at
        // the end builds a new one.
        Radio125241.removeTrackInfoDialog(radio);
        radio.trackInfoTitle = item.title;

        final String s = "";
        radio.trackInfoArtist = s;
        radio.trackInfoAlbum = s;
        radio.trackInfoYear = s;
        radio.trackInfoShoutcast = s;
        radio.trackInfoDescription = item.description;

        Radio125241.resetTrackInfoScroll(radio);

        radio.showingTrackInfo = true;

        radio.showDialog(Radio125241.DIALOG_TRACK_INFO);
    }

    final Radio125241 radio;
    final AudioItem item;
}
