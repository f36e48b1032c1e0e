/*
 * Callback that receives the looked-up TrackInfo for one AudioItem and opens dialog 2 with it.
 * Dialog 3 and the pending lookup are cleared first. Then the title and description come from the
 * item and artist, album and year from the info, and the old dialog 2 is dropped before
 * showDialog(2).
 */
package com.dorvano.the.nature.healing;

final class Radio125325TrackInfoCallback implements TrackInfoCallback {
    final Radio125325 radio;
    final AudioItem item;

    Radio125325TrackInfoCallback(Radio125325 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        radio.removeDialog(3);
        Radio125325.clearPendingTrackInfo(radio);
        radio.trackInfoTitle = item.title;
        // With a null info, artist, album and year become empty strings, so the dialog shows only
        // the item's own title and description.
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio125325.resetTrackInfoScroll(radio);
        // The flag is set before removeTrackInfoDialog and showDialog, which may read it.
        radio.showingTrackInfo = true;
        Radio125325.removeTrackInfoDialog(radio);
        radio.showDialog(2);
    }
}
