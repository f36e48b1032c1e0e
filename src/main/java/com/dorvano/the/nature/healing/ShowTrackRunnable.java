/*
 * Swaps dialog 3 for dialog 2 and fills the activity's track fields from the item's title and
 * description after clearing pending track info and resetting scroll.
 */
package com.dorvano.the.nature.healing;

final class ShowTrackRunnable implements Runnable {

    final Radio125251 radio;
    final AudioItem item;

    ShowTrackRunnable(Radio125251 activity, AudioItem audioItem) {
        radio = activity;
        item = audioItem;
    }

    @Override
    public final void run() {

        radio.removeDialog(3);
        Radio125251.clearPendingTrackInfo(radio);
        Radio125251.removeTrackInfoDialog(radio);
        radio.trackTitle = item.title;
        // Fields the item doesn't supply are blanked so earlier values don't carry into dialog 2.
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        Radio125251.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
