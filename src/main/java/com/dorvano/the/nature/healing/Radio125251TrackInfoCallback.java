/*
 * Shows a lookup result for one item in dialog 2: the item's title and description, the result's
 * artist, album and year, or empty strings for a null result, and an empty Shoutcast text.
 */
package com.dorvano.the.nature.healing;

final class Radio125251TrackInfoCallback implements TrackInfoCallback {

    final Radio125251 radio;
    final AudioItem item;

    Radio125251TrackInfoCallback(Radio125251 activity, AudioItem audioItem) {

        radio = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        radio.removeDialog(3);
        Radio125251.clearPendingTrackInfo(radio);
        radio.trackTitle = item.title;
        if (trackInfo != null) {

            radio.trackArtist = trackInfo.artist;
            radio.trackAlbum = trackInfo.album;
            radio.trackYear = trackInfo.year;
        } else {

            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
        }

        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        Radio125251.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        // Dialog 2 is removed only after all fields are set, just before it is shown, so it is
        // created afresh from them.
        Radio125251.removeTrackInfoDialog(radio);
        radio.showDialog(2);
    }
}
