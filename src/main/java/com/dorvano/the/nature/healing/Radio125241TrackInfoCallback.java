/*
 * Turns a lookup result for one item into the track info dialog: the item gives title and
 * description, the result gives artist, album and year, and a null result leaves those three
 * empty.
 */
package com.dorvano.the.nature.healing;

final class Radio125241TrackInfoCallback implements TrackInfoCallback {
    Radio125241TrackInfoCallback(Radio125241 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(Radio125241.DIALOG_GETTING_TRACK_INFO);
        Radio125241.clearPendingTrackInfo(radio);

        radio.trackInfoTitle = item.title;

        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            final String s = "";
            radio.trackInfoArtist = s;
            radio.trackInfoAlbum = s;
            radio.trackInfoYear = s;
        }

        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        Radio125241.resetTrackInfoScroll(radio);

        radio.showingTrackInfo = true;

        // The old track info dialog is removed after the fields and scroll are reset, right before
        // DIALOG_TRACK_INFO is shown again, so it is created from the new values.
        Radio125241.removeTrackInfoDialog(radio);

        radio.showDialog(Radio125241.DIALOG_TRACK_INFO);
    }

    final Radio125241 radio;
    final AudioItem item;
}
