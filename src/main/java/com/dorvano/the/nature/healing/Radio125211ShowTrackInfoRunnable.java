/*
 * Fills owner's track info fields from the item alone, title and description with the other fields
 * empty, and shows dialog 2.
 */
package com.dorvano.the.nature.healing;

final class Radio125211ShowTrackInfoRunnable implements Runnable {
    final Radio125211 owner;
    final AudioItem item;

    Radio125211ShowTrackInfoRunnable(Radio125211 radio125211, AudioItem audioItem) {
        owner = radio125211;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Radio125211.clearPendingTrackInfo(owner);
        // Dialog 2 is removed before the fields change, so showDialog(2) at the end creates it
        // anew.
        Radio125211.removeTrackInfoDialog(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio125211.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
