/*
 * Takes an asset or file info result for one item and shows it in a Radio125519's info dialog,
 * following Radio125500TrackInfoCallback step for step but setting trackInfoShowing as its flag.
 */
package com.dorvano.the.nature.healing;

final class Radio125519TrackInfoCallback implements TrackInfoCallback {

    private final Radio125519 radio;
    private final AudioItem item;

    Radio125519TrackInfoCallback(final Radio125519 act, final AudioItem argAudioItem) {
        radio = act;
        item = argAudioItem;
        }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        radio.removeDialog(3);

        Radio125519.clearPendingTrackInfo(radio);

        radio.trackInfoTitle = item.title;

        // A null result still leads to showDialog(2), with artist, album and year set to empty
        // strings.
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

        Radio125519.resetTrackInfoScroll(radio);

        radio.trackInfoShowing = true;

        Radio125519.removeTrackInfoDialog(radio);

        radio.showDialog(2);
    }

}
