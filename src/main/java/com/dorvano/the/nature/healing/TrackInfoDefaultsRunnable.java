/*
 * Fills the track info fields from the item alone, with its title and description and every other
 * field blank, then refreshes the views and shows dialog 2.
 */
package com.dorvano.the.nature.healing;

// Shows the track info dialog with only the item's own title and description.
/* package */ final class TrackInfoDefaultsRunnable implements Runnable {
    final Radio125421 radio;
    final AudioItem item;
    /* package */ TrackInfoDefaultsRunnable(Radio125421 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.resetTrackInfoState();
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are set to empty strings, so no values from an earlier
        // item stay in the dialog.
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
