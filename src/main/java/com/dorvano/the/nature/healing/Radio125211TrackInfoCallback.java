/*
 * Shows a lookup result for one item in dialog 2: title and description from the item, artist,
 * album and year from the result, or empty strings when the result is null, and an empty Shoutcast
 * text.
 */
package com.dorvano.the.nature.healing;

final class Radio125211TrackInfoCallback implements TrackInfoCallback {
    final Radio125211 owner;
    final AudioItem item;

    Radio125211TrackInfoCallback(Radio125211 radio125211, AudioItem audioItem) {
        owner = radio125211;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Radio125211.clearPendingTrackInfo(owner);
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio125211.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        // Dialog 2 is removed only once every field is set, right before showDialog(2) creates it
        // again.
        Radio125211.removeTrackInfoDialog(owner);
        owner.showDialog(2);
    }
}
