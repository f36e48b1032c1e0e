/*
 * Lookup callback for Radio125450 that fills the trackInfo fields for one AudioItem and reopens
 * dialog 2. Title and description come from the item, and artist, album and year come from the
 * TrackInfo when it is non-null.
 */
package com.dorvano.the.nature.healing;

final class Radio125450TrackInfoCallback implements TrackInfoCallback {
    final Radio125450 radio;
    final AudioItem item;

    Radio125450TrackInfoCallback(Radio125450 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio125450.clearPendingTrackInfo(radio);
        radio.trackInfoTitle = item.title;
        // With a null result, the three fields become empty strings and the dialog still opens.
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
        Radio125450.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        Radio125450.removeTrackInfoDialog(radio);
        radio.showDialog(2);
    }
}
