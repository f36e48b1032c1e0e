/*
 * Completes a track-info lookup for one AudioItem on Radio125460. It closes dialog 3, clears the
 * pending lookup, copies title and description from the item and artist, album and year from the
 * result, then reopens dialog 2.
 */
package com.dorvano.the.nature.healing;

final class Radio125460TrackInfoCallback implements TrackInfoCallback {

    final Radio125460 radio;
    final AudioItem audioItem;

    Radio125460TrackInfoCallback(Radio125460 radio, AudioItem curTrackItem) {
        this.radio = radio;
        audioItem = curTrackItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio125460.clearPendingTrackInfo(radio);
        radio.trackInfoTitle = audioItem.title;
        // A null TrackInfo still opens the dialog, and the three lookup fields are set to empty
        // strings rather than left from the previous track.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = audioItem.description;
        Radio125460.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        Radio125460.removeTrackInfoDialog(radio);
        radio.showDialog(2);
    }
}
