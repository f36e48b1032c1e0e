/*
 * Receives an asset or file info result for one item, started by Radio125500.prepareTrackInfo, and
 * swaps progress dialog 3 for info dialog 2. Title and description come from the item, artist,
 * album and year from the result.
 */
package com.dorvano.the.nature.healing;

final class Radio125500TrackInfoCallback implements   TrackInfoCallback {
    final  AudioItem currentSong;
    final  Radio125500 radio;
    Radio125500TrackInfoCallback(Radio125500 radio, AudioItem currentSong) {
        this.radio = radio;
        this.currentSong = currentSong;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio125500.clearPendingTrackInfo(radio);
        radio.trackInfoTitle = currentSong.title;
        // A null result still shows the dialog, with those three sections hidden.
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
        radio.trackInfoDescription = currentSong.description;
        Radio125500.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        Radio125500.removeTrackInfoDialog(radio);
        radio.showDialog(2);
    }
}
