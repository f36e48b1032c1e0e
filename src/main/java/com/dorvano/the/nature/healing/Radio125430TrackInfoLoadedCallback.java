/*
 * Receives looked-up track info for an item, removes dialog 3 and pending track-info state, fills
 * the radio's track-info fields, resets their scroll and opens dialog 2.
 */
package com.dorvano.the.nature.healing;

final class Radio125430TrackInfoLoadedCallback implements TrackInfoCallback {

    final Radio125430 radio;
    final AudioItem item;

    Radio125430TrackInfoLoadedCallback(Radio125430 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        radio.removeDialog(3);
        Radio125430.clearPendingTrackInfo(radio);
        radio.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year set to empty strings
        // rather than null.
        if (null != info) {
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
        Radio125430.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        Radio125430.removeTrackInfoDialog(radio);
        radio.showDialog(2);
    }
}
