package com.dorvano.the.nature.healing;

// Shows the track info dialog with the retrieved track info, or with empty values if there is none.
/* package */ final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Radio125421 radio;
    final AudioItem item;
    /* package */ TrackInfoLoadedCallback(Radio125421 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    // Display track info by setting values in text views and showing dialog.
    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        // Dialog 3 is dismissed before dialog 2 is shown, so both are never up together.
        radio.removeDialog(3);
        radio.resetTrackInfoState();
        radio.trackInfoTitle = item.title;
        // A null info gives blank artist, album and year rather than values left over from an
        // earlier track.
        if(info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else{
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Shoutcast text is always cleared here because this path carries no stream info.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        // Prepared after the views are refreshed so the dialog picks up the new values.
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
