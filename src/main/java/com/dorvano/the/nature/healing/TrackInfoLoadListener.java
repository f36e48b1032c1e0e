/*
 * Fills the radio's track-info fields when a TrackInfo arrives for an item, then replaces dialog 3
 * with dialog 2. The title and description always come from the item.
 */
package com.dorvano.the.nature.healing;

final class TrackInfoLoadListener implements TrackInfoListener {

    final Radio254133 radio;
    final AudioItem item;

    TrackInfoLoadListener(Radio254133 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.clearTrackInfoState();
        radio.trackInfoTitle = item.title;
        // A null TrackInfo still opens the dialog, with artist, album and year left blank.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        }
        else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        // Unlike in ShowTrackInfoRunnable, the dialog is prepared here after the views are
        // refreshed.
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }

}
