/*
 * Handles a finished track-info lookup for one AudioItem on Radio125440. It writes the item's
 * title and description, plus artist, album and year from the result, into radio's trackInfo
 * fields, then reopens dialog 2.
 */
package com.dorvano.the.nature.healing;

final class Radio125440TrackInfoCallback implements TrackInfoCallback {

    final Radio125440 radio;
    final AudioItem item;

    Radio125440TrackInfoCallback(Radio125440 context, AudioItem item) {
        radio = context;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);

        Radio125440.clearPendingTrackInfo(radio);
        radio.trackInfoTitle = item.title;

        // With a null result, those three fields are set to empty strings, so nothing from a
        // previous track survives.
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
        radio.trackInfoDescription = item.description;

        Radio125440.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        Radio125440.removeTrackInfoDialog(radio);
        radio.showDialog(2);
    }
}
