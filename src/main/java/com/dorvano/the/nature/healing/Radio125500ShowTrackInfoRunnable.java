package com.dorvano.the.nature.healing;

/**
 * Shows the track info dialog with only the song's title and description, no lookup data.
 */
final class Radio125500ShowTrackInfoRunnable implements  Runnable {
    final  AudioItem currentSong;

    final  Radio125500 radio;

    Radio125500ShowTrackInfoRunnable(Radio125500 radio, AudioItem audioItem) {
        this.radio = radio;
        currentSong = audioItem;
    }

    @Override
    public final void run() {
        // Posted by prepareTrackInfo when an asset cannot be opened. Dialog 3 is closed first so
        // it does not stay behind dialog 2.
        radio.removeDialog(3);
        Radio125500.clearPendingTrackInfo(radio);
        // The old dialog is dropped before the fields are set here; resetTrackInfoScroll below resets its
        // scroll offset, and showDialog builds it afresh with the new values.
        Radio125500.removeTrackInfoDialog(radio);
        radio.trackInfoTitle = currentSong.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = currentSong.description;
        Radio125500.resetTrackInfoScroll(radio);
        // Must be true before showDialog, because onPrepareDialog fills dialog 2 only while it is
        // set.
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
