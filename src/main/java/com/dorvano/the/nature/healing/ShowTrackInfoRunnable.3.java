/*
 * Shows the track-info dialog using only the item's title and description. It removes dialog 3,
 * resets and prepares the track-info state, blanks the artist, album, year and Shoutcast fields,
 * refreshes the views, and then shows dialog 2.
 */
package com.dorvano.the.nature.healing;

final class ShowTrackInfoRunnable implements Runnable {

    final Radio254133 radio;
    final AudioItem item;

    ShowTrackInfoRunnable(Radio254133 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.clearTrackInfoState();
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

}
